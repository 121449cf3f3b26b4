/*
 * Menu for the ender anchor: a row of upgrade slots and the player inventory moved for a taller
 * layout. Getters read data indices 19 to 24 for the anchored area, team load and cap, and upkeep.
 * A button id that names an area shift goes to the anchor; any other id falls to the base class's
 * side-config handling.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.anchor.AnchorArea;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.upgrade.AnchorUpgradeSlots;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

public class EnderAnchorMenu extends MachineMenu {
    /** Screen dimensions in pixels. */
    public static final int WIDTH = 204;
    public static final int HEIGHT = 212;

    /** Origin of the upgrade slot row. */
    public static final int UPGRADE_X = 8;
    public static final int UPGRADE_Y = 18;

    /** Player-inventory origin. */
    public static final int INVENTORY_X = 21;
    public static final int INVENTORY_Y = 130;

    public EnderAnchorMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine) {
        super(MachineContent.ENDER_ANCHOR_MENU.get(), containerId, playerInventory, machine);
    }

    private EnderAnchorMenu(int containerId, Inventory playerInventory, MachineBlockEntity machine, ContainerData data) {
        super(MachineContent.ENDER_ANCHOR_MENU.get(), containerId, playerInventory, machine, data);
    }

    public static EnderAnchorMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Twenty-five slots, so the client data reaches index 24, which holds the upkeep.
        return new EnderAnchorMenu(containerId, playerInventory, readMachine(playerInventory, buf), clientData(25));
    }

    @Override
    protected void addMachineSlots() {
        // The base constructor calls this after it sets machine, so the field is already usable
        // here. A machine of another type throws ClassCastException.
        AnchorUpgradeSlots upgrades = ((EnderAnchorBlockEntity) machine).upgrades();
        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            // Slots sit 18 pixels apart starting at UPGRADE_X, so slot 2 lands at x 44. Each slot
            // writes back through upgrades::set.
            addSlot(new ResourceHandlerSlot(upgrades, upgrades::set, slot, UPGRADE_X + slot * 18, UPGRADE_Y));
        }
    }

    /** Places the player inventory at {@link #INVENTORY_X}, {@link #INVENTORY_Y}. */
    @Override
    protected int playerInventoryX() {
        return INVENTORY_X;
    }

    @Override
    protected int playerInventoryY() {
        return INVENTORY_Y;
    }

    public EnderAnchorBlockEntity anchor() {
        // Same cast as in addMachineSlots; it throws for a machine that is not an ender anchor.
        return (EnderAnchorBlockEntity) machine;
    }

    /** The anchor's status, read from the generic status slot. */
    public int status() {
        return data().get(6);
    }

    /** The anchored area, built from three data slots. */
    public AnchorArea area() {
        // Indices 19 to 21 supply AnchorArea.of's three arguments, in that order.
        return AnchorArea.of(data().get(19), data().get(20), data().get(21));
    }

    public int teamLoad() {
        return data().get(22);
    }

    public int teamCap() {
        return data().get(23);
    }

    /** The anchor's upkeep. */
    public int upkeep() {
        return data().get(24);
    }

    /**
     * An area shift button is applied to the anchor; any other id falls through to the side-config buttons.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        AnchorArea.Shift shift = AnchorArea.Shift.byId(id);
        // Shift ids are tested before side-config ids, so an id that matches both is taken as a
        // shift.
        if (shift != null) {
            anchor().shift(shift);
            return true;
        }
        // Side and fluid-side buttons are handled there, and it returns false for an id neither
        // handler knows.
        return super.clickMenuButton(player, id);
    }
}
