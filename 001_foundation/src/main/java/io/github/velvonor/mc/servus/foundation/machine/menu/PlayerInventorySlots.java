package io.github.velvonor.mc.servus.foundation.machine.menu;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The player's inventory in a menu: 27 main slots in three rows, then the 9 hotbar slots below. */
public final class PlayerInventorySlots {
    private static final int SLOT_SIZE = 18;
    /** The hotbar sits 4 pixels below the third main row. */
    private static final int HOTBAR_OFFSET = 3 * SLOT_SIZE + 4;

    private PlayerInventorySlots() {
    }

    /** Adds the main slots (inventory indices 9..35) then the hotbar (0..8), top left at x, y. */
    public static void add(Consumer<Slot> addSlot, Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot.accept(new Slot(inventory, 9 + row * 9 + column, x + column * SLOT_SIZE, y + row * SLOT_SIZE));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot.accept(new Slot(inventory, column, x + column * SLOT_SIZE, y + HOTBAR_OFFSET));
        }
    }
}
