/*
 * Menu for the electric pump, which has no item slots of its own: just the player inventory plus a
 * data set for energy, fluid and side settings.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

public class ElectricPumpMenu extends MachineMenu {
    public ElectricPumpMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine) {
        super(MachineContent.ELECTRIC_PUMP_MENU.get(), containerId, playerInventory, machine);
    }

    private ElectricPumpMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine, ContainerData data) {
        super(MachineContent.ELECTRIC_PUMP_MENU.get(), containerId, playerInventory, machine, data);
    }

    public static ElectricPumpMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Same 24-slot size as the burner pump, enough for the fluid and source-valid indices up
        // to 23.
        return new ElectricPumpMenu(containerId, playerInventory, readMachine(playerInventory, buf), clientData(24));
    }

    /**
     * Adding nothing leaves machineSlots at zero, so shift-click can only swap stacks between the
     * main inventory and the hotbar.
     */
    @Override
    protected void addMachineSlots() {
    }
}
