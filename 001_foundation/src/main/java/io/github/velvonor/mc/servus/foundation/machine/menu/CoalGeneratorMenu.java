/*
 * Menu for the coal generator: a single filtered machine slot, then the player inventory, with
 * progress, fuel and side data synced from the block entity.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

public class CoalGeneratorMenu extends MachineMenu {
    public CoalGeneratorMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine) {
        super(MachineContent.COAL_GENERATOR_MENU.get(), containerId, playerInventory, machine);
    }

    private CoalGeneratorMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine, ContainerData data) {
        super(MachineContent.COAL_GENERATOR_MENU.get(), containerId, playerInventory, machine, data);
    }

    public static CoalGeneratorMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Twenty data slots reach only index 19. So hasFluid() is false and fluid() reads amount 0
        // and returns an empty stack, while restartLevel() still gets its slot.
        return new CoalGeneratorMenu(containerId, playerInventory, readMachine(playerInventory, buf), clientData(20));
    }

    @Override
    protected void addMachineSlots() {
        // Slot 0 of the machine inventory, drawn at 56,53. MachineSlot lets the player place only
        // what the machine accepts for that index.
        addSlot(new MachineSlot(machine, 0, 56, 53));
    }
}
