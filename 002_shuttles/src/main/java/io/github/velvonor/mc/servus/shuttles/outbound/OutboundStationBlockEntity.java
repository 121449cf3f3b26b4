/*
 * Receives delivered items into a lockable buffer and pushes them out to neighbouring blocks on
 * pushing sides, alongside a set of keep targets and the current restock shortage. Buffer changes
 * mark the block dirty and post an OutputChanged event to the network, if any, while the sides
 * only ever see an extract-only view of that buffer. serverTick counts ticks up to the push
 * interval, then offers each unlocked buffer slot to every pushing neighbour in turn. The buffer,
 * keep slots and locks are saved into one compound tag under fixed keys that loadAdditional reads
 * back.
 */
package io.github.velvonor.mc.servus.shuttles.outbound;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.shuttles.lock.LockHolder;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.menu.OutboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.DeliveryTarget;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseEvent;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.station.StationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * The Outbound Station: a delivery point whose <b>buffer</b> receives items and is pushed
 * to neighbours on pushing sides.
 *
 * <p>Each keep slot holds an item and a target count of up to {@link #KEEP_LIMIT}.
 */
public class OutboundStationBlockEntity extends StationBlockEntity implements DeliveryTarget, LockHolder {

    /**
     * Equals 4096; both the keep handler and the scratch handler used on load report it as their
     * slot limit, so keep counts above one stack can be stored and reloaded.
     */
    public static final int KEEP_LIMIT = 64 * 64;

    /** Ticks since the last push pass. */
    private int pushTimer;

    /** Delivered items; automation may only extract them. */
    private final LockedSlots buffer = new LockedSlots(
            ShuttlesStatsManager.INSTANCE.inboundBufferSlots()) {
        @Override
        protected void onContentsChanged(int slot) {
            // Posting only happens when the station belongs to a network; otherwise a buffer
            // change just marks the block dirty.
            setChanged();
            network().ifPresent(n -> n.post(new WarehouseEvent.OutputChanged(worldPosition)));
        }

        @Override
        protected void onLocksChanged() {
            // Lock changes need saving but post no network event, unlike content changes.
            setChanged();
        }
    };

    /** Keep targets: one item per slot, counted up to {@link #KEEP_LIMIT}. */
    private final ItemSlots keep = new ItemSlots(ShuttlesStatsManager.INSTANCE.inboundBufferSlots()) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        @Override
        public int getSlotLimit(int slot) {
            // Raising the limit is what lets a keep slot hold a target count rather than a real
            // stack.
            return KEEP_LIMIT;
        }
    };

    /** What the sides offer: the buffer only, and never inserts. */
    private final LegacyItemHandler extractOnly = new LegacyItemHandler() {
        @Override
        public int getSlots() {
            return buffer.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return buffer.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the whole stack means nothing is ever accepted; with isItemValid returning
            // false, automation cannot insert through any side.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return buffer.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return buffer.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };

    /** The item restocking is short of, and why. */
    private ItemStack shortStack = ItemStack.EMPTY;
    private String shortReason = "";

    public OutboundStationBlockEntity(BlockPos pos, BlockState state) {
        super(
                ServusShuttlesBlockEntities.OUTBOUND_STATION.get(),
                pos,
                state,
                SideConfig.outbound());
        // Push into the machine behind by default.
        sideConfig().set(RelativeSide.BACK, SideMode.PUSH);
    }

    /** The block behind the station. */
    public BlockPos machinePos() {
        // The opposite of facing is the back side, which the constructor sets to PUSH by default.
        return worldPosition.relative(facing().getOpposite());
    }

    @Override
    public LockedSlots buffer() {
        return buffer;
    }
    
    @Override
    public List<LockedSlots> lockedSlots() { return List.of(buffer); }

    public ItemSlots keep() {
        return keep;
    }

    @Override
    public LockedSlots deliveries() {
        return buffer;
    }

    /** How many of {@code key} sit in the buffer. */
    public int bufferCount(ItemKey key) {
        return countOf(buffer, key);
    }

    @Override
    public ResourceHandler<ItemResource> handlerFor(Direction side) {
        // A null side gets the handler regardless of configuration; only a side set to DISABLED
        // gets null.
        if (side != null && sideMode(side) == SideMode.DISABLED) return null;
        return (ResourceHandler) extractOnly;
    }

    /** Sets or clears one keep slot; amounts are capped at {@link #KEEP_LIMIT}. */
    public void setKeep(int slot, ItemStack item, int amount) {
        // Out-of-range slots are ignored without any error.
        if (slot < 0 || slot >= keep.getSlots()) return;
        if (item.isEmpty() || amount < 1) {
            keep.setStackInSlot(slot, ItemStack.EMPTY);
        } else {
            // An amount of 5000 is stored as 4096; copyWithCount leaves the caller's stack
            // untouched.
            keep.setStackInSlot(slot, item.copyWithCount(Math.min(KEEP_LIMIT, amount)));
        }
    }

    public ItemStack shortStack() {
        return shortStack;
    }

    public String shortReason() {
        return shortReason;
    }

    /**
     * Records the item restocking is short of and sets the activity marker: blocked when
     * short, working while pending, otherwise idle.
     */
    public void setRestockState(ItemStack shortStack, String shortReason, boolean pending) {
        // Copying keeps later changes to the caller's stack from altering the recorded shortage.
        this.shortStack = shortStack.copy();
        this.shortReason = shortReason == null ? "" : shortReason;
        // A shortage outranks pending work: a non-empty stack gives BLOCKED even when pending is
        // true, while an empty stack with pending true gives WORKING.
        setActivity(!this.shortStack.isEmpty() ? StorageNodeBlocks.Activity.BLOCKED
                : pending ? StorageNodeBlocks.Activity.WORKING
                : StorageNodeBlocks.Activity.IDLE);
    }

    /** Pushes unlocked buffer contents to neighbours on pushing sides, every push interval. */
    public static void serverTick(
            Level level, BlockPos pos, BlockState state, OutboundStationBlockEntity station) {
        // With an interval of 20, the pre-increment lets the pass run on the 20th call, after
        // which the timer restarts from zero.
        if (++station.pushTimer < ShuttlesStatsManager.INSTANCE.pushInterval()) return;
        station.pushTimer = 0;
        // The emptiness check comes after the reset, so an empty station still waits a full
        // interval before trying again.
        if (station.isEmpty()) return;
        for (Direction side : Direction.values()) {
            if (!station.sideMode(side).pushes()) continue;
            // The neighbour's capability is requested on its face that touches this station, hence
            // side.getOpposite().
            ItemView target = ItemView.of(
                    level.getCapability(Capabilities.Item.BLOCK, pos.relative(side), side.getOpposite()));
            // Sides where no item view could be obtained are skipped.
            if (target == null) continue;
            station.pushInto(target);
        }
    }

    private void pushInto(ItemView target) {
        for (int i = 0; i < buffer.getSlots(); i++) {
            ItemStack stored = buffer.getStackInSlot(i);
            // Locked slots stay in the buffer until unlocked, even on a pushing side.
            if (stored.isEmpty() || buffer.isLocked(i)) continue;
            // A copy is offered for real insertion; if 64 are stored and the target takes 40, the
            // remaining 24 are written back.
            ItemStack left = target.insertItem(stored.copy(), false);
            // When the remainder count is unchanged nothing moved, so the slot is not rewritten.
            if (left.getCount() != stored.getCount()) buffer.setStackInSlot(i, left);
        }
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new OutboundStationMenu(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // All station data goes into this one tag, which loadAdditional reads back through
        // ValueIo.whole, so the Items, Keep and Locks keys must match on both sides.
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        saveStation(output, tag);
        tag.put("Items", buffer.serializeNBT(registries));
        tag.put("Keep", keep.serializeNBT(registries));
        tag.put("Locks", buffer.saveLocks(registries));
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        loadStation(input, tag);
        // Locks are only restored when buffer items were saved; the keep slots are restored
        // independently.
        if (tag.contains("Items")) {
            // fillFrom is given a scratch handler from keepSized, whose slots accept up to
            // KEEP_LIMIT.
            buffer.fillFrom(registries, tag.getCompoundOrEmpty("Items"), keepSized());
            buffer.loadLocks(registries, tag.getListOrEmpty("Locks"));
        }
        if (tag.contains("Keep")) keep.fillFrom(registries, tag.getCompoundOrEmpty("Keep"), keepSized());
    }

    /** A scratch handler whose slots hold up to {@link #KEEP_LIMIT}, used when loading. */
    private static ItemSlots keepSized() {
        // A fresh handler is built on each call, so no state is shared between loads.
        return new ItemSlots() {
            @Override
            public int getSlotLimit(int slot) {
                return KEEP_LIMIT;
            }
        };
    }
}
