/*
 * A plain item whose only extra behaviour is one translated tooltip line following the base item's
 * lines.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

// the heating element: not an upgrade, no slot takes it
public class HeatingElementItem extends Item {

  public HeatingElementItem(Properties properties) {
    super(properties);
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
      Consumer<Component> tooltip, TooltipFlag flag) {
    super.appendHoverText(stack, context, display, tooltip, flag);
    // The line is a fixed translation key with no arguments, so it reads the same for every stack.
    tooltip.accept(Component.translatable("item.servus_foundation.heating_element.tooltip"));
  }
}
