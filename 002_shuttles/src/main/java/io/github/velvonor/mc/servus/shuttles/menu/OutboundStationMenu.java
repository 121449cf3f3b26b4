/*
 * Builds the container menu for an outbound station with three slot ranges: keep ghost slots at
 * [0, keepSlots), buffer slots at [bufferStart, inventoryStart), and the player inventory from
 * inventoryStart to the end. A click on a keep slot never moves items; on the server it records
 * the carried stack and count as that slot's keep entry. Shift-clicks move stacks only between the
 * buffer and the inventory. broadcastChanges ticks the lock sync and then the station status sync,
 * and setKeep forces the status out at once. fromNetwork rebuilds the same layout on the client.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.block.SideConfigData;
import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.logistics.menu.GhostSlot;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.station.StationStatePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * Menu for the outbound station: the keep grid on top, the buffer below, and the player inventory
 * last. Clicking a keep slot records the carried stack (right-click clears it) instead of moving
 * items; shift-clicks move stacks between the buffer and the inventory.
 */
public class OutboundStationMenu extends AbstractContainerMenu implements LockedMenu {
    /** The keep grid's y offset on screen. */
    public static final int KEEP_Y = 18;
    /** The buffer grid's y offset on screen. */
    public static final int BUFFER_Y = 44;
    /** The status zone's y, under the buffer grid. */
    public static final int STATUS_Y = 66;
    /** The player-inventory block's y, below the status zone. */
    public static final int INVENTORY_Y = 84;

    /**
     * Slots per row, shared by the keep grid and the buffer grid. For example, keep slot 9 starts
     * a second row at x 8 and y KEEP_Y + 18 = 36.
     */
    private static final int COLUMNS = 9;

    private final OutboundStationBlockEntity station;
    private final ContainerLevelAccess access;
    private final Player player;
    private final MenuLocks locks;
    private final int keepSlots;
    /**
     * Equals keepSlots, because the keep slots are added first.
     */
    private final int bufferStart;
    /**
     * Marks the end of the buffer range and the start of the player inventory.
     */
    private final int inventoryStart;
    private final PayloadSync<StationStatePayload> sync;

    public OutboundStationMenu(int containerId, Inventory playerInventory, OutboundStationBlockEntity station) {
        super(ServusShuttlesMenus.OUTBOUND_STATION.get(), containerId);
        this.sync = new PayloadSync<>(5, false, this::state);
        this.station = station;
        this.player = playerInventory.player;
        this.access = ContainerLevelAccess.create(station.getLevel(), station.getBlockPos());
        this.keepSlots = station.keep().getSlots();
        for (int slot = 0; slot < keepSlots; slot++) {
            // The ghost slot reads the keep handler through a supplier, not through a captured
            // handler.
            addSlot(new GhostSlot(station::keep, slot, 8 + slot % COLUMNS * 18, KEEP_Y + slot / COLUMNS * 18));
        }
        this.bufferStart = slots.size();
        for (int slot = 0; slot < station.buffer().getSlots(); slot++) {
            addSlot(new ResourceHandlerSlot(station.buffer(), station.buffer()::set,
                    slot, 8 + slot % COLUMNS * 18, BUFFER_Y + slot / COLUMNS * 18));
        }
        this.inventoryStart = slots.size();
        PlayerInventorySlots.add(this::addSlot, playerInventory, 8, INVENTORY_Y);
        // Only the slot list matters to MenuLocks, so the data slots added next do not change its
        // targets.
        this.locks = MenuLocks.of(slots);
        addDataSlots(new SideConfigData(station.sideConfig()));
    }

    public static OutboundStationMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // Any other block entity at the position, or none, throws instead of opening a menu.
        if (playerInventory.player.level().getBlockEntity(pos) instanceof OutboundStationBlockEntity station) {
            return new OutboundStationMenu(containerId, playerInventory, station);
        }
        throw new IllegalStateException("No outbound station at " + pos);
    }

    public OutboundStationBlockEntity station() {
        return station;
    }

    public int keepSlots() {
        return keepSlots;
    }

    public int inventoryStart() {
        return inventoryStart;
    }

    /** Sets one keep slot and pushes the station state right away. */
    public void setKeep(int slot, ItemStack item, int amount) {
        station.setKeep(slot, item, amount);
        // Sends the status now instead of waiting for the next sync interval.
        sync.force();
    }

    public SideMode sideMode(RelativeSide side) {
        return station.sideConfig().mode(side);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        RelativeSide side = SideConfigMenus.sideOf(id);
        if (side == null) return false;
        // Only the server cycles the side; clients see the result through the SideConfigData data
        // slots.
        if (!player.level().isClientSide()) station.cycleSide(side);
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Only keep-slot indices are intercepted; all other clicks, including outside-the-menu
        // clicks with negative ids, fall through to vanilla.
        if (slotId >= 0 && slotId < keepSlots) {
            // Shift-clicks on a keep slot do nothing.
            if (clickType == ContainerInput.QUICK_MOVE) return;
            if (!player.level().isClientSide()) {
                ItemStack carried = getCarried();
                // Button 1 (right-click) stores EMPTY but still passes the carried count. A
                // left-click with 16 items carried records that item with amount 16, and the
                // carried stack stays in hand.
                station.setKeep(slotId, button == 1 ? ItemStack.EMPTY : carried, carried.getCount());
            }
            // Returning here skips vanilla handling, so no items ever enter or leave a keep slot.
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Keep slots and out-of-range indices never shift-click.
        if (index < bufferStart || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Buffer stacks fill the inventory from its last slot backward. Inventory stacks fill the
        // buffer range from its first slot.
        boolean moved = index < inventoryStart
                ? moveItemStackTo(stack, inventoryStart, slots.size(), true)
                : moveItemStackTo(stack, bufferStart, inventoryStart, false);
        // Returning EMPTY ends vanilla's repeat loop for shift-clicks.
        if (!moved) return ItemStack.EMPTY;
        QuickMoves.settle(slot, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, ServusShuttlesBlocks.OUTBOUND_STATION.get());
    }

    @Override
    public MenuLocks locks() {
        return locks;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Here locks tick before the status, the reverse of the inbound menu.
        locks.tick(player, containerId, station::network);
        sync.tick(player);
    }

    public StationStatePayload state() {
        var offline = station.offlineReason();
        // The shortage reason fills the blocked-reason field, and its stack is copied. The zone
        // field is always the empty string here.
        return new StationStatePayload(offline.isEmpty(), offline, station.shortReason(),
                station.shortStack().copy(), "", station.isEmpty());
    }
}
