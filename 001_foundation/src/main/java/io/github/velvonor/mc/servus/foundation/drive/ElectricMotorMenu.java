/*
 * Provides the container menu for the electric motor, whose only machine slots are its upgrades.
 * The server builds it straight from the block entity. The client builds it in fromNetwork from
 * the machine read out of the open packet, together with client-side container data.
 * addMachineSlots lays the upgrade slots out in a row starting at the UPGRADE_X, UPGRADE_Y screen
 * position.
 */
package io.github.velvonor.mc.servus.foundation.drive;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.menu.MachineMenu;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

public class ElectricMotorMenu extends MachineMenu {

    /**
     * Screen pixel position of the first upgrade slot, with later slots placed 18 pixels to the
     * right.
     */
    public static final int UPGRADE_X = 80;
    public static final int UPGRADE_Y = 35;

    /** Server side, built from the block entity. */
    public ElectricMotorMenu(final int containerId, final Inventory playerInventory,
                             final MachineBlockEntity machine) {
        super(MachineContent.ELECTRIC_MOTOR_MENU.get(), containerId, playerInventory, machine);
    }

    /**
     * Lets fromNetwork pass its own ContainerData instead of the one the public constructor leaves
     * to the base class.
     */
    private ElectricMotorMenu(final int containerId, final Inventory playerInventory,
                              final MachineBlockEntity machine, final ContainerData data) {
        super(MachineContent.ELECTRIC_MOTOR_MENU.get(), containerId, playerInventory, machine, data);
    }

    /** Client side, built from the block position the server wrote into the open packet. */
    public static ElectricMotorMenu fromNetwork(final int containerId, final Inventory playerInventory,
                                                final RegistryFriendlyByteBuf buf) {
        return new ElectricMotorMenu(containerId, playerInventory,
                readMachine(playerInventory, buf), clientData());
    }

    @Override
    protected void addMachineSlots() {
        // The cast needs the menu's machine to be an ElectricMotorBlockEntity, which the block
        // entity's createMenu always supplies.
        final UpgradeSlots upgrades = ((ElectricMotorBlockEntity) machine).upgrades();
        for (int i = 0; i < upgrades.getSlots(); i++) {
            // Slot i sits at x = 80 + 18 * i; with UPGRADE_SLOTS at 1 this is a single slot at
            // (80, 35), written back through upgrades::set.
            addSlot(new ResourceHandlerSlot(upgrades, upgrades::set, i, UPGRADE_X + i * 18, UPGRADE_Y));
        }
    }
}
