/*
 * Builds the container menu for an inbound station. Its buffer slots come first, nine to a row,
 * followed by the player inventory and by data slots that mirror the station's side configuration.
 * fromNetwork rebuilds the same layout on the client from a block position, so menu indices agree
 * on both sides. Shift-clicks move stacks between the buffer range [0, bufferSlots) and the
 * inventory range [inventoryStart, end). After the vanilla sync, broadcastChanges also ticks a
 * station status payload and the job-lock payload.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.block.SideConfigData;
import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.StationStatePayload;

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
 * Menu for the inbound station: the station's buffer grid above the player inventory. Shift-clicks
 * move stacks between the buffer and the inventory.
 */
public class InboundStationMenu extends AbstractContainerMenu implements LockedMenu {
    /** The buffer grid's y offset on screen. */
    public static final int BUFFER_Y = 18;
    /** The status zone's y, between the grid and the inventory. */
    public static final int STATUS_Y = 40;
    /** The player-inventory block's y, below the status zone. */
    public static final int INVENTORY_Y = 58;

    /**
     * Slots per grid row. Buffer slot 10 sits in column 10 % 9 = 1 and row 10 / 9 = 1, which puts
     * it at x 8 + 18 = 26 and y BUFFER_Y + 18 = 36.
     */
    private static final int COLUMNS = 9;

    private final InboundStationBlockEntity station;
    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * The buffer slots are added first, so this count is also the end of their menu range.
     */
    private final int bufferSlots;
    /**
     * Index of the first player-inventory slot; here it equals bufferSlots.
     */
    private final int inventoryStart;
    private final MenuLocks locks;
    private final PayloadSync<StationStatePayload> sync;

    public InboundStationMenu(int containerId, Inventory playerInventory, InboundStationBlockEntity station) {
        super(ServusShuttlesMenus.INBOUND_STATION.get(), containerId);
        // The supplier reads station only when the sync runs, so it can be built before the
        // station field is assigned.
        this.sync = new PayloadSync<>(5, false, this::state);
        this.station = station;
        this.player = playerInventory.player;
        this.access = ContainerLevelAccess.create(station.getLevel(), station.getBlockPos());
        this.bufferSlots = station.buffer().getSlots();
        for (int slot = 0; slot < bufferSlots; slot++) {
            // Each slot writes its changes back into the station's buffer through its set method.
            addSlot(new ResourceHandlerSlot(station.buffer(), station.buffer()::set,
                    slot, 8 + slot % COLUMNS * 18, BUFFER_Y + slot / COLUMNS * 18));
        }
        this.inventoryStart = slots.size();
        PlayerInventorySlots.add(this::addSlot, playerInventory, 8, INVENTORY_Y);
        addDataSlots(new SideConfigData(station.sideConfig()));
        // Built after every slot is added, so MenuLocks sees the final index of each slot.
        this.locks = MenuLocks.of(slots);
    }

    public static InboundStationMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // Any other block entity at the position, or none, throws instead of opening a menu.
        if (playerInventory.player.level().getBlockEntity(pos) instanceof InboundStationBlockEntity station) {
            return new InboundStationMenu(containerId, playerInventory, station);
        }
        throw new IllegalStateException("No inbound station at " + pos);
    }

    public InboundStationBlockEntity station() {
        return station;
    }

    public int inventoryStart() {
        return inventoryStart;
    }

    public SideMode sideMode(RelativeSide side) {
        return station.sideConfig().mode(side);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids are decoded into a side; an id that names no side is rejected with false.
        RelativeSide side = SideConfigMenus.sideOf(id);
        if (side == null) return false;
        // Only the server changes the station; the client sees the new mode through the
        // SideConfigData data slots.
        if (!player.level().isClientSide()) station.cycleSide(side);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Buffer stacks go to the inventory and fill from the last slot backward. Inventory stacks
        // fill the buffer from slot 0.
        boolean moved = index < bufferSlots
                ? moveItemStackTo(stack, inventoryStart, slots.size(), true)
                : moveItemStackTo(stack, 0, bufferSlots, false);
        // Returning EMPTY ends vanilla's shift-click loop, which keeps calling while a non-empty
        // stack comes back.
        if (!moved) return ItemStack.EMPTY;
        QuickMoves.settle(slot, stack);
        // The pre-move copy is returned, as vanilla's loop expects.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, ServusShuttlesBlocks.INBOUND_STATION.get());
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        sync.tick(player);
        locks.tick(player, containerId, station::network);
    }

    @Override
    public MenuLocks locks() {
        return locks;
    }

    public StationStatePayload state() {
        // A null blocked reason is sent as an empty string; otherwise its name is sent.
        String blocked = station.blockedReason() == null ? "" : station.blockedReason().name();
        var offline = station.offlineReason();
        // The first flag is true exactly when the offline reason is empty. The blocked stack is
        // copied so the payload does not share the live stack.
        return new StationStatePayload(offline.isEmpty(), offline, blocked, station.blockedStack().copy(),
                station.blockedZone(), station.isEmpty());
    }
}
