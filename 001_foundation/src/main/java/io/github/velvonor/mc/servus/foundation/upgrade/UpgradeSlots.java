package io.github.velvonor.mc.servus.foundation.upgrade;

import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Upgrade slots: one upgrade per slot; the levels multiply. */
public class UpgradeSlots extends ItemSlots {
  private final @Nullable Runnable onChanged;

  /** {@code onChanged} runs after each change; null when nothing listens (client, tests). */
  public UpgradeSlots(int slots, @Nullable Runnable onChanged) {
    super(slots);
    this.onChanged = onChanged;
  }

  @Override
  protected void onContentsChanged(int slot) {
    if (onChanged != null) {
      onChanged.run();
    }
  }

  @Override
  public int getSlotLimit(int slot) {
    return 1;
  }

  @Override
  public boolean isItemValid(int slot, ItemStack stack) {
    return Upgrades.isUpgrade(stack);
  }

  /** The product of the installed upgrades' multipliers; 1.0 when empty. */
  public double multiplier() {
    List<Double> multipliers = new ArrayList<>();
    for (int slot = 0; slot < getSlots(); slot++) {
      ItemStack stack = getStackInSlot(slot);
      if (!stack.isEmpty()) {
        multipliers.add(Upgrades.multiplier(stack));
      }
    }
    return UpgradeMath.multiplier(multipliers);
  }

  /** Empties every slot and returns what was in them. */
  public List<ItemStack> takeAll() {
    List<ItemStack> taken = new ArrayList<>();
    for (int slot = 0; slot < getSlots(); slot++) {
      if (!getStackInSlot(slot).isEmpty()) {
        taken.add(getStackInSlot(slot));
        setStackInSlot(slot, ItemStack.EMPTY);
      }
    }
    return taken;
  }
}
