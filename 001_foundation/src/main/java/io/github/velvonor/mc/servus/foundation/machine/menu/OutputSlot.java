/*
 * Menu slot over a machine output: the player can take items from it but never insert into it.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/** A machine output slot the player cannot place into. */
public class OutputSlot extends ResourceHandlerSlot {
    public OutputSlot(MachineBlockEntity machine, int slot, int x, int y) {
        super(machine.inventory(), machine.inventory()::set, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Every stack is refused, whatever the machine itself would accept in this index.
        return false;
    }
}
