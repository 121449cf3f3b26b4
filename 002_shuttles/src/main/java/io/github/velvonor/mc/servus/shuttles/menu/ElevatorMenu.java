/*
 * Shows an elevator's upgrade slots as one horizontally centered row above the player inventory.
 * The server builds it from the bottom cab's upgrade handler. The client rebuilds it from the
 * opening packet: writeOpening sends the position and slot count, and fromNetwork reads them back
 * in that order to make an empty LiftUpgradeSlots of the same size. Shift-click moves stacks
 * between the strip and the inventory, and only speed upgrades may enter the strip.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.LiftUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * The lift's configuration menu, opened off the bottom cab: a strip of upgrade slots over the
 * player inventory.
 */
public class ElevatorMenu extends AbstractContainerMenu {

    /** Vertical offset of the upgrade strip. */
    public static final int UPGRADES_Y = 30;

    /** Vertical offset of the player inventory's first row. */
    public static final int INVENTORY_Y = 74;

    /** The panel's full height. */
    public static final int IMAGE_HEIGHT = 156;

    private static final int WIDTH = 176;

    private final ContainerLevelAccess access;
    /**
     * Number of upgrade slots. They occupy menu indices 0 to upgradeSlots - 1, so this is also the
     * index of the first inventory slot.
     */
    private final int upgradeSlots;

    public ElevatorMenu(int containerId, Inventory playerInventory, ElevatorBlockEntity bottom) {
        this(containerId, playerInventory, ContainerLevelAccess.create(bottom.getLevel(), bottom.getBlockPos()),
                bottom.upgrades());
    }

    private ElevatorMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access, ItemSlots upgrades) {
        super(ServusShuttlesMenus.ELEVATOR.get(), containerId);
        this.access = access;
        // Read before the loop, because upgradeX depends on this count to center the row.
        this.upgradeSlots = upgrades.getSlots();
        for (int slot = 0; slot < upgradeSlots; slot++) {
            addSlot(new ResourceHandlerSlot(upgrades, upgrades::set, slot, upgradeX(slot), UPGRADES_Y));
        }
        PlayerInventorySlots.add(this::addSlot, playerInventory, 8, INVENTORY_Y);
    }

    /** Client constructor: the bottom cab's block pos plus the upgrade-strip size. */
    public static ElevatorMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos bottom = buf.readBlockPos();
        // Must be read in the same order writeOpening wrote it: block position first, then slot
        // count.
        int slots = buf.readVarInt();
        return new ElevatorMenu(containerId, playerInventory,
                ContainerLevelAccess.create(playerInventory.player.level(), bottom), new LiftUpgradeSlots(slots, null));
    }

    /** Writes the opening packet paired with {@link #fromNetwork}. */
    public static void writeOpening(RegistryFriendlyByteBuf buf, ElevatorBlockEntity bottom) {
        buf.writeBlockPos(bottom.getBlockPos());
        buf.writeVarInt(bottom.upgrades().getSlots());
    }

    /** Number of upgrade slots in the strip. */
    public int upgradeSlots() {
        return upgradeSlots;
    }

    /** X offset of the upgrade strip's slot {@code index}, centered. */
    public int upgradeX(int index) {
        // Centers the row in the 176-wide panel. With 3 slots: (176 - 54) / 2 + 1 = 62, so index 1
        // sits at 80. With 4 slots the row starts at 53.
        return (WIDTH - upgradeSlots * 18) / 2 + 1 + index * 18;
    }

    /** Y offset of the hotbar row. */
    public int hotbarY() {
        // Three 18-pixel main rows plus a 4-pixel gap below the first row: 74 + 54 + 4 = 132.
        return INVENTORY_Y + 3 * 18 + 4;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Stacks from the strip go to the player inventory, trying its last slots first.
        if (index < upgradeSlots) {
            if (!moveItemStackTo(stack, upgradeSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!stack.is(ServusFoundationItems.SPEED_UPGRADE.get())
                || !moveItemStackTo(stack, 0, upgradeSlots, false)) {
            // Reached when an inventory stack is not a speed upgrade, in which case the ||
            // short-circuits and no move is attempted, or when the strip had no room.
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        // Returning the pre-move copy marks that items moved.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while the block at the bottom cab's position is still an elevator and the
        // player is in range.
        return stillValid(access, player, ServusShuttlesBlocks.ELEVATOR.get());
    }
}
