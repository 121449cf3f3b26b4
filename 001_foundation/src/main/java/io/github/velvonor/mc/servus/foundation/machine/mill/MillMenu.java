/*
 * Menu for the Mill built on MachineMenu, with machine slot 0 as the input and slot 1 as the
 * output. On the server it is built straight from the machine's block entity. On the receiving
 * side, fromNetwork reads which machine was meant from the packet and passes the data holder from
 * clientData() into the private constructor. The shared superclass adds the machine slots through
 * addMachineSlots.
 */
package io.github.velvonor.mc.servus.foundation.machine.mill;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.menu.MachineMenu;
import io.github.velvonor.mc.servus.foundation.machine.menu.MachineSlot;
import io.github.velvonor.mc.servus.foundation.machine.menu.OutputSlot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;

/** The Mill's menu: an input slot and an output slot. */
public class MillMenu extends MachineMenu {

    /** Server side. */
    public MillMenu(final int containerId, final Inventory playerInventory, final MachineBlockEntity machine) {
        // The server constructor passes no ContainerData, so supplying the data is left to
        // MachineMenu.
        super(MachineContent.MILL_MENU.get(), containerId, playerInventory, machine);
    }

    /**
     * Private: it is reached only through fromNetwork, which supplies the data holder.
     */
    private MillMenu(final int containerId, final Inventory playerInventory, final MachineBlockEntity machine,
                     final ContainerData data) {
        super(MachineContent.MILL_MENU.get(), containerId, playerInventory, machine, data);
    }

    /** Receiving side: resolves the machine the packet named. */
    public static MillMenu fromNetwork(final int containerId, final Inventory playerInventory,
                                       final RegistryFriendlyByteBuf buf) {
        // readMachine resolves the machine from the player's inventory and the buffer, and
        // clientData() provides the data holder for this side.
        return new MillMenu(containerId, playerInventory, readMachine(playerInventory, buf), clientData());
    }

    @Override
    protected void addMachineSlots() {
        // Slot indices match the Mill's inventory: 0 is the input the tests fill, and the numbers
        // after it are the slot's x and y on the menu screen.
        addSlot(new MachineSlot(this.machine, 0, 56, 35));
        // Index 1 is the slot the Mill grinds into; it uses OutputSlot rather than MachineSlot.
        addSlot(new OutputSlot(this.machine, 1, 116, 35));
    }
}
