package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.logistics.menu.GhostSlot;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The adapter's menu: a ghost upkeep-filter slot, a - / + pair for the upkeep level,
 * and the player inventory beneath. The upkeep level, the upkeep stock and whether a
 * profile matches are synced through the {@link ContainerData}; the level is clamped
 * by the adapter to {@link MachineAdapterBlockEntity#MIN_LEVEL}..{@link MachineAdapterBlockEntity#MAX_LEVEL}.
 */
public class AdapterMenu extends AbstractContainerMenu {
    /** Position of the ghost filter slot. */
    public static final int GHOST_X = 8;
    public static final int GHOST_Y = 40;

    /** The top of the player inventory slots. */
    public static final int INVENTORY_Y = 84;

    /**
     * Button ids the screen sends to clickMenuButton. Any other id is rejected there.
     */
    public static final int BUTTON_LEVEL_DOWN = 0;
    public static final int BUTTON_LEVEL_UP = 1;

    /**
     * Indexes into the three-value ContainerData. Its size on line 45 must cover every index.
     */
    private static final int DATA_LEVEL = 0;
    private static final int DATA_COUNT = 1;
    private static final int DATA_PROFILE = 2;

    private final MachineAdapterBlockEntity adapter;
    private final ContainerLevelAccess access;
    private final ContainerData data = new SimpleContainerData(3);

    public AdapterMenu(int containerId, Inventory inventory, MachineAdapterBlockEntity adapter) {
        super(AdapterContent.MENU.get(), containerId);
        this.adapter = adapter;
        this.access = ContainerLevelAccess.create(adapter.getLevel(), adapter.getBlockPos());
        // The ghost slot is added first so it is slot 0. clicked and quickMoveStack both rely on
        // that index.
        addSlot(new GhostSlot(() -> ghost, 0, GHOST_X, GHOST_Y));
        PlayerInventorySlots.add(this::addSlot, inventory, GHOST_X, INVENTORY_Y);
        addDataSlots(data);
        // Fills the data before the first sync. On the client this does nothing, and the values
        // arrive from the server.
        refresh();
    }

    /** The filter slot reads and writes the adapter's single upkeep item. */
    private final ItemSlots ghost = new ItemSlots(1) {
        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            adapter.setUpkeepItem(stack);
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return adapter.upkeepItem();
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };

    /** The client-side decoder: the block at the encoded position must be a machine adapter. */
    public static AdapterMenu fromNetwork(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        if (inventory.player.level().getBlockEntity(pos) instanceof MachineAdapterBlockEntity adapter) {
            return new AdapterMenu(containerId, inventory, adapter);
        }
        throw new IllegalStateException("No machine adapter at " + pos);
    }

    public MachineAdapterBlockEntity adapter() {
        return adapter;
    }

    /** The synced upkeep level. */
    public int level() {
        return data.get(DATA_LEVEL);
    }

    /** The synced upkeep stock, counted on the server. */
    public int count() {
        return data.get(DATA_COUNT);
    }

    /** Whether a profile matches the machine the adapter faces. */
    public boolean hasProfile() {
        return data.get(DATA_PROFILE) == 1;
    }

    private void refresh() {
        // Only the server reads the adapter. Client values come solely through the synced data
        // slots.
        if (adapter.getLevel() != null && !adapter.getLevel().isClientSide()) {
            data.set(DATA_LEVEL, adapter.upkeepLevel());
            data.set(DATA_COUNT, adapter.upkeepCount());
            // Encoded as 1 or 0 because data slots hold ints. hasProfile tests for 1.
            data.set(DATA_PROFILE, adapter.profile().isPresent() ? 1 : 0);
        }
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before super lets the same broadcast send the latest level, stock and profile
        // flag.
        refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != BUTTON_LEVEL_DOWN && id != BUTTON_LEVEL_UP) {
            return false;
        }
        // The adapter clamps the result, so + at 64 stays at 64 and - at 1 stays at 1.
        adapter.setUpkeepLevel(adapter.upkeepLevel() + (id == BUTTON_LEVEL_UP ? 1 : -1));
        refresh();
        return true;
    }

    /** The ghost slot is a filter, not a store: clicking it copies the carried stack; other slots click normally. */
    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Returning early skips vanilla pickup, so the carried stack stays on the cursor and the
        // ghost slot never holds a real item.
        if (slotId == 0 && slots.get(0) instanceof GhostSlot slot) {
            slot.setGhost(getCarried());
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** Shift-click on an inventory slot sets the ghost from its stack and moves nothing. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Index 0 is the ghost slot itself and is excluded. Returning EMPTY ends the shift-click
        // loop, so nothing is ever moved.
        if (index > 0 && index < slots.size()) {
            ItemStack stack = slots.get(index).getItem();
            if (!stack.isEmpty() && slots.get(0) instanceof GhostSlot slot) {
                slot.setGhost(stack);
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the adapter's position is no longer the adapter block
        // or the player is out of reach.
        return stillValid(access, player, AdapterContent.BLOCK.get());
    }
}
