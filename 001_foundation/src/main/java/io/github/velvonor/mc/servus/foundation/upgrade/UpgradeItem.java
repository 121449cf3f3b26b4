/*
 * A plain item that stores a speed multiplier given at construction and shows a formatted
 * multiplier in its tooltip.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

// a speed upgrade: its multiplier applies in upgrade slots unless a datapack sets another
public class UpgradeItem extends Item {

  /**
   * Set once in the constructor and only read through defaultMultiplier.
   */
  private final double defaultMultiplier;

  public UpgradeItem(double defaultMultiplier, Properties properties) {
    super(properties);
    this.defaultMultiplier = defaultMultiplier;
  }

  public double defaultMultiplier() {
    return defaultMultiplier;
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
      Consumer<Component> tooltip, TooltipFlag flag) {
    super.appendHoverText(stack, context, display, tooltip, flag);
    // The tooltip shows what Upgrades.multiplier reports for this stack, formatted by
    // Upgrades.format, rather than reading the stored field directly.
    tooltip.accept(Component.translatable("tooltip.servus_foundation.upgrade.speed",
      Upgrades.format(Upgrades.multiplier(stack))));
  }
}
