/*
 * Holds upgrade slots that accept only the item from a supplier. It also counts how many slots are
 * occupied.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// upgrade slots that accept a single item type
public class SingleItemUpgradeSlots extends UpgradeSlots {

  private final Supplier<? extends Item> item;

  public SingleItemUpgradeSlots(int slots, Runnable onChanged, Supplier<? extends Item> item) {
    super(slots, onChanged);
    this.item = item;
  }

  @Override
  public boolean isItemValid(int slot, ItemStack stack) {
    // The supplier is only resolved here, when a stack is checked, and not at construction.
    return stack.is(this.item.get());
  }

  // installed upgrades, counted once per non-empty slot
  public int count() {
    // A slot counts once whatever its stack size, so three slots holding 4, 1 and 0 items give 2.
    int count = 0;
    for (int slot = 0; slot < this.getSlots(); slot++) {
      if (!this.getStackInSlot(slot).isEmpty()) {
        count++;
      }
    }
    return count;
  }
}
