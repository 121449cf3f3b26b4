/*
 * Ghost cell of the terminal's order grid: it reads its item through the supplied ItemSlots and is
 * active only while the owning menu's orderOpen flag is true, a flag changed through setOrderOpen.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.logistics.menu.GhostSlot;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.function.Supplier;

class OrderGridSlot extends GhostSlot {
    final StorageTerminalMenu menu;

    OrderGridSlot(StorageTerminalMenu menu, Supplier<ItemSlots> grid, int cell, int x, int y) {
        super(grid, cell, x, y);
        this.menu = menu;
    }

    /**
     * Active only while the menu's order grid is open.
     */
    @Override
    public boolean isActive() {
        return menu.orderOpen;
    }
}
