/*
 * Machine inventory slot that leaves placement checks to the machine, so the player can insert
 * only what isItemValid allows for that index.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/** A machine slot the player may only fill with items the machine accepts. */
public class MachineSlot extends ResourceHandlerSlot {
    private final MachineBlockEntity machine;
    private final int slot;

    public MachineSlot(MachineBlockEntity machine, int slot, int x, int y) {
        // Reads and writes the machine's inventory handler at this index; the index is kept in a
        // field for the validity check.
        super(machine.inventory(), machine.inventory()::set, slot, x, y);
        this.machine = machine;
        this.slot = slot;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return machine.isItemValid(slot, stack);
    }
}
