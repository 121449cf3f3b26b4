/*
 * Upgrade slots for a lift that accept only speed upgrades, plus a bulk insert that returns
 * whatever did not fit. The shaft removal path uses it to pass a removed segment's upgrades to the
 * segment that inherits them.
 */
package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class LiftUpgradeSlots extends UpgradeSlots {

    public LiftUpgradeSlots(final int slots, final Runnable onChanged) {
        super(slots, onChanged);
    }

    // Only speed upgrades fit.
    @Override
    public boolean isItemValid(final int slot, final ItemStack stack) {
        return stack.is(ServusFoundationItems.SPEED_UPGRADE.get());
    }

    /**
     * Inserts every stack across the slots, returning what didn't fit.
     */
    public List<ItemStack> insertAll(final List<ItemStack> stacks) {
        // Each stack is copied before insertion, so the caller's list and stacks stay unchanged.
        // An empty input gives an empty result.
        final List<ItemStack> left = new ArrayList<>();

        for (ItemStack stack : stacks) {
            ItemStack rest = stack.copy();

            // Slots are tried in order, and the loop stops as soon as the stack is fully placed.
            for (int slot = 0; slot < getSlots() && !rest.isEmpty(); slot++) {
                rest = insertItem(slot, rest, false);
            }

            if (!rest.isEmpty()) left.add(rest);
        }

        return left;
    }
}
