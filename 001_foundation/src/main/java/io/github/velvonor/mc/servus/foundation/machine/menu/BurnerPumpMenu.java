/*
 * Menu for the burner pump: one filtered machine slot sits above the base class's player
 * inventory. On the server it is built from the block entity's own data. On the client,
 * fromNetwork builds it from the position in the packet.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

public class BurnerPumpMenu extends MachineMenu {
    public BurnerPumpMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine) {
        super(MachineContent.BURNER_PUMP_MENU.get(), containerId, playerInventory, machine);
    }

    private BurnerPumpMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine, ContainerData data) {
        super(MachineContent.BURNER_PUMP_MENU.get(), containerId, playerInventory, machine, data);
    }

    public static BurnerPumpMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Twenty-four data slots cover indices 0 to 23. That makes hasFluid() true, and the fluid,
        // capacity and source-valid slots (20 to 23) reach the screen.
        return new BurnerPumpMenu(containerId, playerInventory, readMachine(playerInventory, buf), clientData(24));
    }

    @Override
    protected void addMachineSlots() {
        addSlot(new MachineSlot(machine, 0, 56, 53));
    }
}
