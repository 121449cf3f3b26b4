/*
 * Adds a single fixed translated line under the base item's tooltip and otherwise behaves as a
 * plain item.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

// the capacity upgrade: opens rows and tanks in capacity upgrade slots; no speed upgrade
public class CapacityUpgradeItem extends Item {

  public CapacityUpgradeItem(Properties properties) {
    super(properties);
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
      Consumer<Component> tooltip, TooltipFlag flag) {
    super.appendHoverText(stack, context, display, tooltip, flag);
    // The base tooltip runs first, so this line always appears below it.
    tooltip.accept(Component.translatable("item.servus_foundation.capacity_upgrade.tooltip"));
  }
}
