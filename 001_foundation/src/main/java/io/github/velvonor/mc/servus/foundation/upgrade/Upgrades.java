package io.github.velvonor.mc.servus.foundation.upgrade;

import java.math.BigDecimal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Upgrades {

  // items that count as upgrades by tag alone, without implementing UpgradeItem
  public static final TagKey<Item> TAG = TagKey.create(
    Registries.ITEM, Identifier.fromNamespaceAndPath("servus_foundation", "upgrades"));

  private Upgrades() {
  }

  public static boolean isUpgrade(ItemStack stack) {
    // An item counts as an upgrade by implementing UpgradeItem or by carrying the tag.
    return !stack.isEmpty() && (stack.getItem() instanceof UpgradeItem || stack.is(TAG));
  }

  // datapacks first, the items own hook as the fallback
  public static double multiplier(ItemStack stack) {
    if (!isUpgrade(stack)) {
      return 1.0;
    }
    Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
    // A datapack value is returned as is, including 0, and takes precedence over
    // defaultMultiplier.
    Double fromData = UpgradesManager.INSTANCE.multiplier(id);
    if (fromData != null) {
      return fromData;
    }
    return stack.getItem() instanceof UpgradeItem upgrade ? upgrade.defaultMultiplier() : 1.0;
  }

  // two decimals, trailing zeros trimmed: "0.5", "1.33", never "0.50" or "1.0"
  public static String format(double value) {
    // Rounds to hundredths first, so 1.333 becomes "1.33" and 2.0 becomes "2". toPlainString keeps
    // 10 as "10", not in exponent form.
    return BigDecimal.valueOf(Math.round(value * 100) / 100.0)
      .stripTrailingZeros()
      .toPlainString();
  }
}
