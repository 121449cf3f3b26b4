/*
 * Buffers incoming items for the warehouse network. A slot buffer whose locks are held by jobs is
 * exposed to pipes and neighbours through an insert-only view on every enabled side. A server tick
 * periodically pulls one stack from each neighbour on a pulling side. Every change to the buffer's
 * contents or locks marks the entity dirty and posts an Intake event to the connected network, if
 * there is one. Stuck shipments are recorded through setBlocked and cleared through clearBlocked,
 * and both also switch the block's activity state.
 */
package io.github.velvonor.mc.servus.shuttles.station;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.lock.LockHolder;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.menu.InboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseEvent;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.zone.PutAwayPlan;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The inbound station: a buffer that takes items in from its sides and from pulling neighbours, and tells the
 * warehouse network whenever its contents or slot locks change.
 *
 * <p>Slots may be locked by jobs; the intake handler only inserts and never extracts.
 */
public class InboundStationBlockEntity extends StationBlockEntity implements LockHolder {

    /**
     * The size is read from the stats manager when the entity is built. Both hooks mark the entity
     * dirty so the change is saved, and post an Intake event so the network hears of it.
     */
    private final LockedSlots buffer = new LockedSlots(ShuttlesStatsManager.INSTANCE.inboundBufferSlots()) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            postIntake();
        }

        @Override
        protected void onLocksChanged() {
            setChanged();
            postIntake();
        }
    };

    /**
     * This is the view outside handlers see. Reads, inserts, slot limits and validity checks pass
     * straight to the buffer, so whatever rules the buffer applies still hold. Extraction is the
     * one exception.
     */
    private final LegacyItemHandler intake = new LegacyItemHandler() {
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
            return buffer.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Insert-only: nothing can draw items back out through this view.
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return buffer.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return buffer.isItemValid(slot, stack);
        }
    };

    /** Ticks since the station last pulled from its neighbours. */
    private int pullTimer;

    /** Why the current shipment is stuck, and with what; {@code null} when nothing is blocked. */
    private PutAwayPlan.Reason blockedReason;
    /**
     * Kept as a one-item stack of the blocked kind, and EMPTY rather than null when nothing is
     * blocked.
     */
    private ItemStack blockedStack = ItemStack.EMPTY;
    /**
     * Never null; setBlocked stores a null zone name as the empty string.
     */
    private String blockedZone = "";

    public InboundStationBlockEntity(BlockPos pos, BlockState blockState) {
        this(ServusShuttlesBlockEntities.INBOUND_STATION.get(), pos, blockState);
    }

    protected InboundStationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState, SideConfig.inbound());
    }

    @Override
    public LockedSlots buffer() {
        return buffer;
    }

    @Override
    public List<LockedSlots> lockedSlots() {
        return List.of(buffer);
    }

    public LegacyItemHandler intake() {
        return intake;
    }

    @Override
    public ResourceHandler<ItemResource> handlerFor(Direction side) {
        // A null side asks without naming a face and always gets the intake. A named side gets
        // null only when it is configured DISABLED.
        if (side != null && sideMode(side) == SideMode.DISABLED) {
            return null;
        }
        return (ResourceHandler<ItemResource>) intake;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, InboundStationBlockEntity station) {
        // The counter climbs once per tick until it reaches the push interval. With an interval of
        // 20, a pull pass runs on every twentieth tick and the counter restarts from zero.
        if (++station.pullTimer < ShuttlesStatsManager.INSTANCE.pushInterval()) {
            return;
        }
        station.pullTimer = 0;

        // Each pulling side is handled on its own, so one pass can take up to one stack from each
        // of the six neighbours.
        for (Direction direction : Direction.values()) {
            if (!station.sideMode(direction).pulls()) {
                continue;
            }
            // The neighbour's item capability is looked up on the face that touches this station.
            // A side whose lookup gives no view is skipped.
            ItemView neighbour = ItemView.of(level.getCapability(
                Capabilities.Item.BLOCK,
                pos.relative(direction),
                direction.getOpposite()
            ));
            if (neighbour != null) {
                station.pullOneStack(neighbour);
            }
        }
    }

    /**
     * Move one stack out of a neighbour and into the buffer. Simulate first, then commit only what actually fits.
     */
    private void pullOneStack(ItemView neighbour) {
        // The loop stops at the first slot whose items actually move. It skips a slot that is
        // empty or whose offer the buffer has no room for.
        for (int slot = 0; slot < neighbour.getSlots(); slot++) {
            ItemStack offered = neighbour.extractItem(slot, 64, true);
            if (offered.isEmpty()) {
                continue;
            }
            // Room is the part of the offer that the simulated insert would accept. If the
            // neighbour offers 64 and the simulated remainder is 24, room is 40, and only 40 are
            // then extracted for real.
            int room = offered.getCount() - buffer.insertItem(offered, true).getCount();
            if (room <= 0) {
                continue;
            }
            try (Transaction transaction = Transfer.open()) {
                ItemStack taken = neighbour.extractItem(slot, room, false);
                // The transaction commits only when something was taken and the buffer accepted
                // all of it. Otherwise it closes uncommitted and the loop moves on to the next
                // slot.
                if (!taken.isEmpty() && buffer.insertItem(taken, false).isEmpty()) {
                    transaction.commit();
                    return;
                }
            }
        }
    }

    /** Whether a job holds the lock on this slot. */
    public boolean isClaimed(int slot) {
        return buffer.isLocked(slot);
    }

    /** The id of the job holding this slot's lock, or 0 if none does. */
    public int claimedBy(int slot) {
        SlotLock lock = buffer.lockOf(slot);
        return lock == null ? 0 : lock.jobId();
    }

    /** Why the station's shipment is blocked, or {@code null} when it is not. Set through {@link #setBlocked} and
     *  cleared through {@link #clearBlocked}. */
    public PutAwayPlan.Reason blockedReason() {
        return blockedReason;
    }

    /** A single item of the blocked kind, or empty. */
    public ItemStack blockedStack() {
        return blockedStack;
    }

    /** The zone display name given with the block, or empty. */
    public String blockedZone() {
        return blockedZone;
    }

    /**
     * Expects a non-null item, because a one-item stack is copied from it for display. The block
     * state switches to BLOCKED at once.
     */
    public void setBlocked(PutAwayPlan.Reason reason, ItemKey item, String blockedZone) {
        this.blockedReason = reason;
        this.blockedStack = item.stack(1);
        this.blockedZone = blockedZone == null ? "" : blockedZone;
        setActivity(StorageNodeBlocks.Activity.BLOCKED);
    }

    public void clearBlocked() {
        this.blockedReason = null;
        this.blockedStack = ItemStack.EMPTY;
        this.blockedZone = "";
        // Activity falls back on the buffer: IDLE when every slot is empty, WORKING while anything
        // is left.
        setActivity(isEmpty()
            ? StorageNodeBlocks.Activity.IDLE
            : StorageNodeBlocks.Activity.WORKING
        );
    }

    @Override
    public AbstractContainerMenu createMenu(int index, Inventory playerInventory, Player player) {
        return new InboundStationMenu(index, playerInventory, this);
    }

    private void postIntake() {
        // Does nothing while the station has no network.
        network().ifPresent(network -> network.post(new WarehouseEvent.Intake(worldPosition)));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // All station data goes into one compound tag, which is stored into the output in a single
        // call. Items and Locks sit beside whatever saveStation adds.
        CompoundTag tag = new CompoundTag();
        saveStation(output, tag);
        tag.put("Items", buffer.serializeNBT(ValueIo.registries(this)));
        tag.put("Locks", buffer.saveLocks(ValueIo.registries(this)));
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        // Material and sides are restored before the buffer.
        loadStation(input, tag);
        // Locks are restored only together with items. A tag without an Items entry leaves both
        // the contents and the locks as they were built.
        if (tag.contains("Items")) {
            buffer.fillFrom(registries, tag.getCompoundOrEmpty("Items"));
            buffer.loadLocks(registries, tag.getListOrEmpty("Locks"));
        }
    }
}
