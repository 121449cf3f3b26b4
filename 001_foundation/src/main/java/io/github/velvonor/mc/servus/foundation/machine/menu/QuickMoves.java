package io.github.velvonor.mc.servus.foundation.machine.menu;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shift-click helpers for machine menus.
 */
public final class QuickMoves {
    private QuickMoves() {
    }

    /** Clears the slot when its stack was moved out entirely, otherwise marks it changed. */
    public static void settle(Slot slot, ItemStack stack) {
        // A fully moved stack is cleared through setByPlayer. Otherwise setChanged records the
        // reduced count.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
    }
}
