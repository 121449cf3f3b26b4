/*
 * Runs the shuttle garage screen: storage slots backed by the garage's shuttle handler, followed
 * by the player's inventory. Three data slots carry how many shuttles are out, the active flag and
 * a bitmask of out slots. update() refreshes them from the garage on each server broadcast and
 * after each button press. A slot whose shuttle is out cannot be picked up or shift-clicked. A
 * second channel, PayloadSync, carries the stranded shuttles' messages and slot indexes:
 * stranded() builds them on the server and acceptStranded stores them on the client.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.shuttles.garage.GarageStrandedPayload;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleFleet;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/** The garage's screen: its stored shuttles, buttons, and the player's own inventory. */
public class ShuttleGarageMenu extends AbstractContainerMenu {
    public static final int SLOTS_Y = 30;
    public static final int INVENTORY_Y = 96;

    /** Menu-button ids. */
    public static final int BUTTON_RECALL = 1;
    public static final int BUTTON_TOGGLE = 2;

    /**
     * A full row's width in slots, used to centre shorter garages.
     */
    private static final int COLUMNS = 9;

    private final ShuttleGarageBlockEntity garage;
    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * Fixed when the menu is built; the slot count and slot positions depend on it.
     */
    private final int capacity;
    private final int inventoryStart;
    /**
     * The number of shuttles currently out, as reported by the garage.
     */
    private final DataSlot out = DataSlot.standalone();
    /**
     * 1 when the garage is active, 0 otherwise.
     */
    private final DataSlot active = DataSlot.standalone();
    /**
     * A bitmask in which bit n is set when slot n's shuttle is out.
     */
    private final DataSlot outSlots = DataSlot.standalone();
    /** Syncs the stranded panel's lines and slots to the client. */
    private final PayloadSync<GarageStrandedPayload> strandedSync = new PayloadSync<>(5, true, this::stranded,
            payload -> payload.lines().stream().map(Component::getString).toList().hashCode() * 31L
                    + payload.slots().hashCode());
    /**
     * The client's copies of the last stranded payload; both are empty until the first payload
     * arrives.
     */
    private List<Component> strandedLines = List.of();
    private List<Integer> strandedSlots = List.of();

    public ShuttleGarageMenu(int containerId, Inventory playerInventory, ShuttleGarageBlockEntity garage) {
        super(ServusShuttlesMenus.SHUTTLE_GARAGE.get(), containerId);
        this.garage = garage;
        this.player = playerInventory.player;
        this.access = ContainerLevelAccess.create(garage.getLevel(), garage.getBlockPos());
        this.capacity = garage.capacity();

        // Short garages sit centred.
        for (int slot = 0; slot < capacity; slot++) {
            // A final copy of the loop index, because the anonymous slot below captures it.
            final int index = slot;
            // Backed by the garage's shuttle storage; a locked shuttle cannot be picked up.
            addSlot(new ResourceHandlerSlot(garage.shuttles(), garage.shuttles()::set, slot,
                    slotX(slot), SLOTS_Y) {
                @Override
                public boolean mayPickup(Player player) {
                    return !locked(index);
                }
            });
        }
        // Storage slots fill ids 0 to capacity - 1, so the player inventory starts at capacity.
        inventoryStart = slots.size();
        PlayerInventorySlots.add(this::addSlot, playerInventory, 8, INVENTORY_Y);
        addDataSlot(out);
        addDataSlot(active);
        addDataSlot(outSlots);
    }

    public static ShuttleGarageMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        if (playerInventory.player.level().getBlockEntity(pos) instanceof ShuttleGarageBlockEntity garage)
            return new ShuttleGarageMenu(containerId, playerInventory, garage);
        throw new IllegalStateException("No shuttle garage at " + pos);
    }

    /** X position of storage slot `slot`. */
    public int slotX(int slot) {
        // Centres the row by moving it half a slot per missing column. With capacity 5, slot 0 is
        // at 8 + 4*9 = 44 and slot 4 is at 116; with capacity 9, slot 0 is at 8.
        return 8 + (COLUMNS - capacity) * 9
                + slot * 18;
    }

    public ShuttleGarageBlockEntity garage() {
        return garage;
    }

    public int capacity() {
        return capacity;
    }

    /** Slot index where the player's own inventory starts. */
    public int inventoryStart() {
        return inventoryStart;
    }

    public int out() {
        return out.get();
    }

    public boolean isActive() {
        return active.get() != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Other ids are refused. The client answers true without acting, and only the server
        // recalls or toggles.
        if (id != BUTTON_RECALL && id != BUTTON_TOGGLE) return false;
        if (!player.level().isClientSide()) {
            // Recall needs the garage to be on a network; otherwise nothing happens. update() then
            // pushes the new state into the data slots immediately.
            if (id == BUTTON_RECALL) garage.network().ifPresent(net -> net.recallGarage(garage.getBlockPos()));
            else garage.setActive(!garage.isActive());
            update();
        }
        return true;
    }

    private void update() {
        out.set(garage.outCount());
        outSlots.set(garage.outSlots());
        active.set(garage.isActive() ? 1 : 0);
    }

    /** Whether this slot holds a shuttle that is currently out. */
    public boolean locked(int slot) {
        // An empty slot is never locked. Slots 15 and above never count as locked, whatever the
        // mask holds.
        return !garage.shuttles().getStackInSlot(slot).isEmpty()
                && slot < 15 && (outSlots.get() & (1 << slot)) != 0;
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before the vanilla broadcast lets the new values go out in this same pass.
        if (!player.level().isClientSide()) update();
        super.broadcastChanges();
        strandedSync.tick(player);
    }

    /** The server's read of the line: one line and slot per stranded shuttle of this garage. */
    private GarageStrandedPayload stranded() {
        // Without a network the payload has no lines. Each line is a translation keyed by the
        // reason's lower-case name, with the shuttle's label, the cargo count and the cargo name
        // as arguments.
        List<Component> lines = new ArrayList<>();
        List<Integer> slotIndexes = new ArrayList<>();
        garage.network().ifPresent(network -> {
            for (ShuttleFleet.Stranded stranded : network.stranded(garage.getBlockPos())) {
                lines.add(Component.translatable(
                        "gui.servus_shuttles.garage.stranded." + stranded.reason().name().toLowerCase(Locale.ROOT),
                        ShuttleItem.label(stranded.shuttle()),
                        stranded.cargo().getCount(), stranded.cargo().getHoverName()));
                slotIndexes.add(stranded.slot());
            }
        });
        return new GarageStrandedPayload(containerId, lines, slotIndexes);
    }

    /** Store the stranded lines and slots sent by the server. */
    public void acceptStranded(GarageStrandedPayload payload) {
        // Keeps copies, so the stored lists do not depend on the payload's own lists.
        strandedLines = List.copyOf(payload.lines());
        strandedSlots = List.copyOf(payload.slots());
    }

    public List<Component> strandedLines() {
        return strandedLines;
    }

    /** True when this slot's shuttle is stranded. */
    public boolean stranded(int slot) {
        return strandedSlots.contains(slot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shuttles move from storage into the player's inventory, filled from the last slot
        // backward. From the inventory, only shuttles go into storage. Locked slots and other
        // items do not move. The result is a copy of the original stack after a move, and empty
        // otherwise.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        if (index < capacity) {
            if (locked(index)) return ItemStack.EMPTY;
            moved = moveItemStackTo(stack, inventoryStart, slots.size(), true);
        } else if (ShuttleItem.isShuttle(stack)) {
            moved = moveItemStackTo(stack, 0, capacity, false);
        } else {
            return ItemStack.EMPTY;
        }
        if (!moved) return ItemStack.EMPTY;
        QuickMoves.settle(slot, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ServusShuttlesBlocks.SHUTTLE_GARAGE.get());
    }
}
