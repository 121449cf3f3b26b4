package io.github.velvonor.mc.servus.foundation.machine.sink;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.menu.SinkMenu;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.CapacityUpgradeSlots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The Sink: accepts items, fluids and Energy and voids them. Items and fluids are buffered in
 * Upgrade-gated rows and voided in timed batches; Energy is voided against a budget.
 *
 * <p>The controller part holds the storage; every part routes capability access to its controller.
 */
public class SinkBlockEntity extends BlockEntity implements MenuProvider, MaterialHolder {
    /** Hard ceiling on the Chimney column height counted above a part. */
    public static final int MAX_COLUMN = 32;

    /** Value meaning "nothing pending", as returned by {@link #ticksToBatch()}. */
    public static final int NO_BATCH = -1;

    private static final String ITEMS = "Items";
    private static final String TANKS = "Tanks";
    private static final String UPGRADES = "Upgrades";
    private static final String LAST_BATCH = "LastBatch";

    private final MaterialSlot materialSlot = new MaterialSlot(this);

    private final SinkCapacity capacity;
    private final ItemBuffer items;
    private final FluidBuffer tanks;
    private final SinkFill fill;
    private final CapacityUpgradeSlots upgrades;

    // Insert-only views over the buffers, handed out by the capabilities.
    private final ResourceHandler<ItemResource> itemView;
    private final ResourceHandler<FluidResource> fluidView;
    private final VoidBudget energyBudget = new VoidBudget();
    private final SinkHandlers.Energy energyHandler = new SinkHandlers.Energy(this);

    /** Height of the tallest Chimney column above a top part, and the part it stands on (-1 without one). */
    private int chimneyHeight;
    /**
     * Starts at -1 for no column; the -1 is shared with NO_BATCH only for its value.
     */
    private int chimneyColumn = NO_BATCH;

    /**
     * Game tick of the last void; far in the past while never. Half of the long range, so the
     * elapsed difference in {@link #activeTicksLeft()} cannot overflow.
     */
    private long lastVoided = Long.MIN_VALUE / 2;

    /** Game tick of the last batch; far in the past while never. */
    private long lastBatch = Long.MIN_VALUE / 2;

    /** Game tick of the next scheduled heartbeat. */
    private long heartbeatAt;

    /** True while the Sink itself removes content, so the buffers' change hook does not wake the heartbeat. */
    private boolean batching;

    /** The fan's blade angle, kept by the renderer. */
    public float fanAngle;

    /** The time fanAngle was last updated at; -1 before the first update. */
    public double fanTime = -1.0d;

    public SinkBlockEntity(BlockPos pos, BlockState state) {
        super(MachineContent.SINK_ENTITY.get(), pos, state);
        // Stats are read once here, so the buffer, tank and Upgrade sizes stay fixed for this
        // entity's lifetime even if the stats change later.
        SinkStats stats = stats();
        this.capacity = stats.capacity();
        this.items = new ItemBuffer(capacity.maxSlots());
        this.tanks = new FluidBuffer(capacity.maxRows(), stats.tankCapacity());
        // Built after both buffers because it is sized from them; SinkFill divides by slotsPerRow,
        // so a row width of 0 throws here.
        this.fill = new SinkFill(items.size(), capacity.slotsPerRow(), tanks.size());
        this.upgrades = new CapacityUpgradeSlots(stats.upgradeSlots(), this::upgradesChanged);
        // The views wrap these same buffers, so inserts through a capability land in this entity's
        // storage.
        this.itemView = new SinkHandlers.InsertOnly<>(items);
        this.fluidView = new SinkHandlers.InsertOnly<>(tanks);
    }

    /** The current Sink stats (Capacity and Upgrade budget). */
    private static SinkStats stats() {
        return SinkStatsManager.INSTANCE.stats();
    }

    /** The current Sink rates (Energy and batch sizes). */
    private static SinkRates rates() {
        return stats().rates();
    }

    /** The Chimney column height found by the last recount; 0 without chimneys. */
    public int chimneyHeight() {
        return chimneyHeight;
    }

    /** The top part the tallest Chimney column stands on; -1 without one. */
    public int chimneyColumn() {
        return chimneyColumn;
    }

    private long gameTime() {
        // Without a level the time reads 0, which keeps the tick arithmetic defined before
        // placement.
        return level == null ? 0L : level.getGameTime();
    }

    /** The Tank geometry, for the menus' slot layout. */
    public SinkCapacity capacity() {
        return capacity;
    }

    /** The Tanks' contents, for the menus' slots. Edits route through the buffer's change hook. */
    public ItemSlots items() {
        return items;
    }

    /** The Upgrade slots. They govern the Tank, so the Sink's menu owns them. */
    public CapacityUpgradeSlots upgrades() {
        return upgrades;
    }

    /** Rows the Upgrades have opened; closed rows take nothing. */
    public int openRows() {
        return capacity.openRows(upgrades.count());
    }

    public boolean isSlotOpen(int slot) {
        // Example: with 9 slots per row and one Upgrade, two rows are open, so slot 17 is open and
        // slot 18 is not.
        return capacity.rowOf(slot) < openRows();
    }

    public boolean isTankOpen(int tank) {
        // A tank's index equals its row, so tank n opens together with item row n.
        return tank < openRows();
    }

    public int tankCount() {
        return tanks.size();
    }

    /** The fluid in a tank, read-only; callers must treat it as immutable. */
    public FluidStack tank(int tank) {
        // This is the buffer's own stack, not a copy. Changing it would bypass the fill counters
        // and the change hook.
        return tanks.stack(tank);
    }

    public int tankCapacity() {
        return tanks.capacity();
    }

    /** An Upgrade can be removed only while the last open row and its tank are empty. */
    public boolean canRemoveUpgrade() {
        // openRows() is at least 1, so lastRow is never negative. With no Upgrades it is row 0,
        // and the gate still refuses through its upgrades > 0 check.
        int lastRow = openRows() - 1;
        return SinkCapacity.canRemoveUpgrade(upgrades.count(), fill.rowEmpty(lastRow), fill.tankEmpty(lastRow));
    }

    /** Whether there is anything to void. */
    public boolean holdsAnything() {
        return fill.any();
    }

    /**
     * Rebuilds the fill counters from the buffers. Loading bypasses the buffers' change hook, so the
     * counters are rebuilt in one pass afterwards.
     */
    private void recountFill() {
        for (int slot = 0; slot < items.size(); slot++) {
            // Every slot and tank is set explicitly, so stale counters from before a load are
            // overwritten rather than added to.
            fill.slot(slot, !items.getStackInSlot(slot).isEmpty());
        }
        for (int tank = 0; tank < tanks.size(); tank++) {
            fill.tank(tank, tanks.getAmountAsLong(tank) > 0);
        }
    }

    /** Voids up to the requested Energy within the budget; returns the amount taken. */
    long grantEnergy(long energy, boolean simulate) {
        // Energy is voided only on the server; a client always reports 0 accepted.
        if (level == null || level.isClientSide()) {
            return 0L;
        }

        double rate = rates().energy(chimneyHeight);
        // A simulation only peeks, so the budget is not spent. Only a real take spends it and
        // marks the Sink active.
        long accepted = simulate
            ? energyBudget.peek(energy, gameTime(), rate)
            : energyBudget.take(energy, gameTime(), rate);
        if (accepted > 0 && !simulate) {
            markVoided();
        }
        return accepted;
    }

    /** Records a void, sets the active flag and wakes the heartbeat. */
    public void markVoided() {
        if (level == null || level.isClientSide()) {
            return;
        }

        lastVoided = level.getGameTime();
        BlockState state = getBlockState();
        // The state is written only when the flag actually flips, so a void does not cause a block
        // update when the flag is already set. hasProperty guards states without ACTIVE.
        if (state.hasProperty(SinkBlock.ACTIVE) && !state.getValue(SinkBlock.ACTIVE)) {
            level.setBlock(worldPosition, state.setValue(SinkBlock.ACTIVE, true), Block.UPDATE_CLIENTS);
        }
        wake();
    }

    /** Ticks left in the active window after the last void. */
    public int activeTicksLeft() {
        // With lastVoided at its never value the sum stays hugely negative and clamps to 0.
        // Example: lastVoided 1000, activeTicks 100 and now 1050 give 50.
        long left = lastVoided + stats().activeTicks() - gameTime();
        return (int) Math.max(0L, Math.min(left, Integer.MAX_VALUE));
    }

    /** Schedules a heartbeat unless one is already pending or the Sink is batching. */
    public void wake() {
        if (level == null || level.isClientSide() || batching) {
            return;
        }

        // Any pending tick for this block counts, so an already scheduled heartbeat is left as it
        // is.
        if (!level.getBlockTicks().hasScheduledTick(worldPosition, getBlockState().getBlock())) {
            scheduleHeartbeat(20);
        }
    }

    private void scheduleHeartbeat(int delay) {
        // heartbeatAt is recorded so that ticksToBatch can report the real schedule.
        heartbeatAt = gameTime() + delay;
        level.scheduleTick(worldPosition, getBlockState().getBlock(), delay);
    }

    /**
     * Runs on the scheduled tick: the controller voids a batch when one is due and reschedules while
     * it holds anything or the active window is open; otherwise the active flag is cleared.
     */
    void heartbeat() {
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        // Only the formed controller holds stock and voids; other parts go straight to the
        // active-flag handling below.
        boolean controller = SinkBlock.isFormed(state)
            && state.getValue(SinkBlock.PART) == SinkLayout.CONTROLLER;
        long now = gameTime();
        // With lastBatch at its never value the difference is huge, so a Sink that has never
        // batched voids at its first heartbeat.
        if (controller && holdsAnything() && now - lastBatch >= 20) {
            lastBatch = now;
            voidBatch();
            setChanged();
        }

        // This is read after voidBatch, so a batch that just voided has already reopened the
        // window.
        int activeLeft = activeTicksLeft();
        if (controller && holdsAnything()) {
            // lastBatch + 20 keeps the cadence fixed: an early wake still reschedules for the due batch.
            long nextBatch = lastBatch + 20;
            // Example: lastBatch 100 and now 115 schedule 5 ticks ahead. The floor of 1 keeps the
            // delay positive once now has passed the due tick.
            scheduleHeartbeat((int) Math.max(1, nextBatch - now));
        } else if (controller && activeLeft > 0) {
            // It waits at most 20 ticks, so the active flag clears close to the end of the window.
            scheduleHeartbeat(Math.min(activeLeft, 20));
        } else if (state.getValue(SinkBlock.ACTIVE)) {
            // Non-controller parts and an idle controller clear the flag and schedule nothing. The
            // next wake restarts the heartbeat.
            level.setBlock(worldPosition, state.setValue(SinkBlock.ACTIVE, false), Block.UPDATE_CLIENTS);
        }
    }

    /** Voids one batch of items and fluids, sized by the Chimney column height. */
    private void voidBatch() {
        SinkRates rates = rates();

        // Plan both batches on plain arrays, then apply them.
        int[] itemCounts = new int[items.size()];
        for (int slot = 0; slot < itemCounts.length; slot++) {
            itemCounts[slot] = items.getStackInSlot(slot).getCount();
        }
        int[] fluidAmounts = new int[tanks.size()];
        for (int tank = 0; tank < fluidAmounts.length; tank++) {
            // The cast holds because each tank's capacity is an int.
            fluidAmounts[tank] = (int) tanks.getAmountAsLong(tank);
        }

        // Each plan entry is the amount to remove at the same index; the apply loops subtract it
        // from the snapshot counts.
        int[] itemTaken = SinkBatch.plan(itemCounts, rates.itemsPerBatch(chimneyHeight));
        int[] fluidTaken = SinkBatch.plan(fluidAmounts, rates.fluidPerBatch(chimneyHeight));
        boolean voided = false;

        // The flag makes the removals' change hooks skip wake, and the heartbeat reschedules
        // itself afterwards. The finally restores the flag even if a write throws; otherwise wake
        // would never schedule again.
        batching = true;
        try {
            for (int slot = 0; slot < itemTaken.length; slot++) {
                if (itemTaken[slot] > 0) {
                    ItemStack stack = items.getStackInSlot(slot);
                    // A remaining count of 0 gives an empty stack, which the fill counter records
                    // as an empty slot.
                    items.setStackInSlot(slot, stack.copyWithCount(stack.getCount() - itemTaken[slot]));
                    voided = true;
                }
            }

            for (int tank = 0; tank < fluidTaken.length; tank++) {
                if (fluidTaken[tank] > 0) {
                    int left = fluidAmounts[tank] - fluidTaken[tank];
                    // Write the reduced amount back; a drained tank is cleared.
                    tanks.set(tank, left > 0 ? tanks.getResource(tank) : FluidResource.EMPTY, left);
                    voided = true;
                }
            }
        } finally {
            batching = false;
        }

        // The Sink is marked active only when something was actually removed.
        if (voided) {
            markVoided();
        }
    }

    /** Ticks until the next batch, from the real schedule; {@code -1} while empty. */
    public int ticksToBatch() {
        if (!holdsAnything()) {
            // -1 is NO_BATCH.
            return -1;
        }

        // Takes the later of the scheduled tick and the cadence slot, clamped to 0..20. Example:
        // lastBatch 100, heartbeatAt 120 and now 112 give 8.
        long due = Math.max(heartbeatAt, lastBatch + 20);
        return Math.clamp(due - gameTime(), 0, 20);
    }

    /** Drops the Upgrades and clears all stored items and fluids. */
    public void dissolve() {
        if (level == null || level.isClientSide()) {
            return;
        }

        // Upgrades drop as items, while stored items and fluids are voided, not dropped.
        for (ItemStack upgrade : upgrades.takeAll()) {
            Block.popResource(level, worldPosition, upgrade);
        }

        // Clearing a block that is being dissolved must not schedule a heartbeat, so the hooks are
        // silenced.
        batching = true;
        try {
            for (int slot = 0; slot < items.size(); slot++) {
                // Empty slots are skipped so that their change hook does not fire.
                if (!items.getStackInSlot(slot).isEmpty()) {
                    items.setStackInSlot(slot, ItemStack.EMPTY);
                }
            }

            for (int tank = 0; tank < tanks.size(); tank++) {
                if (tanks.getAmountAsLong(tank) > 0) {
                    tanks.set(tank, FluidResource.EMPTY, 0);
                }
            }
        } finally {
            batching = false;
        }

        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Every removal of the block dissolves it: the Upgrades drop and the contents are lost.
        dissolve();
    }

    private void upgradesChanged() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // An Upgrade change wakes the heartbeat the same way a buffer change does.
            wake();
        }
    }

    /**
     * The buffers' change hook: marks the Sink dirty and wakes the heartbeat, so new content gets
     * voided even after the heartbeat has stopped itself.
     */
    private void bufferChanged() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            wake();
        }
    }

    /**
     * Finds the tallest Chimney column above the controller's top parts and syncs it to clients
     * when it changes.
     */
    public void recountChimney() {
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        int height = 0;
        int column = NO_BATCH;
        // Only a formed controller counts; any other part resets to height 0 and column -1.
        if (SinkBlock.isFormed(state) && state.getValue(SinkBlock.PART) == SinkLayout.CONTROLLER) {
            for (int part : SinkLayout.topParts()) {
                int count = countColumn(level,
                    SinkBlock.partPos(worldPosition, state.getValue(SinkBlock.FACING), part));
                // The strict comparison keeps the first of two equal columns, in TOP_PARTS order
                // 2, 3, 6, 7.
                if (count > height) {
                    height = count;
                    column = part;
                }
            }
        }

        // Clients are updated only on a change, and the update tag carries Height and Column.
        if (height != chimneyHeight || column != chimneyColumn) {
            chimneyHeight = height;
            chimneyColumn = column;
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Counts the Chimneys stacked directly above a position, capped at {@link #MAX_COLUMN}. */
    public static int countColumn(Level level, BlockPos part) {
        int height = 0;
        BlockPos.MutableBlockPos cursor = part.mutable();
        // Counting starts one block above the part and stops at the first non-Chimney. Example:
        // three Chimneys topped by air give 3, and the cap ends the scan at 32.
        while (height < MAX_COLUMN) {
            cursor.move(Direction.UP);
            if (!(level.getBlockState(cursor).getBlock() instanceof ChimneyBlock)) {
                break;
            }
            height++;
        }
        return height;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Chimney counting and heartbeat scheduling happen only on the server.
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState state = getBlockState();
        if (state.getValue(SinkBlock.PART) == SinkLayout.CONTROLLER) {
            // The chimney height is not saved, so recount it.
            recountChimney();
        }

        // A saved fill or active flag needs the heartbeat running again.
        if (holdsAnything() || state.getValue(SinkBlock.ACTIVE)) {
            // ACTIVE lives in the block state and survives a reload, but lastVoided is not saved.
            // The wake lets the heartbeat clear a stale flag.
            wake();
        }
    }

    // Capabilities. Every part routes to its live controller, looked up per access.

    public ResourceHandler<ItemResource> itemHandler(Direction side) {
        // The controller is looked up on every call, not cached, so a broken or reformed structure
        // takes effect at once.
        var target = acceptingController(side);
        return target == null ? null : target.itemView;
    }

    public ResourceHandler<FluidResource> fluidHandler(Direction side) {
        var target = acceptingController(side);
        return target == null ? null : target.fluidView;
    }

    public EnergyHandler energyStorage(Direction side) {
        var target = acceptingController(side);
        return target == null ? null : target.energyHandler;
    }

    /** The fluid input view, without a side check. */
    public ResourceHandler<FluidResource> fluidInput() {
        // Returns this entity's own view without routing to the controller.
        return fluidView;
    }

    /** The live controller if this part accepts a capability on this side. */
    private SinkBlockEntity acceptingController(Direction side) {
        if (level == null) {
            return null;
        }
        BlockState state = getBlockState();
        // An unformed part exposes no capabilities.
        if (!SinkBlock.isFormed(state)) {
            return null;
        }
        // Front parts refuse access through the front face.
        if (side != null
            && side == state.getValue(SinkBlock.FACING)
            && SinkLayout.isFront(state.getValue(SinkBlock.PART))) {
            return null;
        }
        // A null side skips the front-face check.
        return SinkBlock.controller(level, worldPosition, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        items.save(output, ITEMS);
        tanks.save(output, TANKS);
        upgrades.save(output, UPGRADES);
        // lastBatch is saved, so the batch cadence survives a reload. lastVoided is not saved, so
        // the active window reopens closed.
        output.putLong(LAST_BATCH, lastBatch);

        materialSlot.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.load(input, ITEMS);
        tanks.load(input, TANKS);
        upgrades.load(input, UPGRADES);
        // Runs after both buffer loads, since it reads them.
        recountFill();
        // A missing key falls back to the never value, so a batch is due at once.
        lastBatch = input.getLongOr(LAST_BATCH, Long.MIN_VALUE / 2);

        materialSlot.load(input);

        // The height only arrives with an update packet; the save never carries it.
        if (input.getInt("Height").isPresent()) {
            chimneyHeight = input.getIntOr("Height", 0);
            chimneyColumn = input.getIntOr("Column", 0);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Height and Column ride only on the update tag; loadAdditional reads them back on the
        // client.
        tag.putInt("Height", chimneyHeight);
        tag.putInt("Column", chimneyColumn);

        materialSlot.save(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        materialSlot.collect(builder);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        MaterialSlot.removeFromTag(output);
    }

    @Override
    public ModelData getModelData() {
        return materialSlot.modelData();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new SinkMenu(containerId, playerInventory, this);
    }

    /** The item Tank, Upgrade-gated: closed rows refuse insertion and have no capacity. */
    private final class ItemBuffer extends ItemSlots {
        ItemBuffer(int size) {
            super(size);
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Only a non-empty resource is checked against the open rows.
            return resource.isEmpty() || isSlotOpen(index);
        }

        @Override
        protected int getCapacity(int index, ItemResource resource) {
            // A closed slot reports 0 capacity, so nothing fits in it.
            return isSlotOpen(index) ? super.getCapacity(index, resource) : 0;
        }

        @Override
        public int insert(ItemResource resource, int amount, TransactionContext transaction) {
            // Stacks onto matching items before taking empty slots.
            return ResourceHandlerUtil.insertStacking(this, resource, amount, transaction);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // The counters are updated first, so holdsAnything is current when bufferChanged wakes
            // the heartbeat.
            fill.slot(slot, !getStackInSlot(slot).isEmpty());
            bufferChanged();
        }
    }

    /** The fluid tanks, one per row, gated by the Upgrades like the item rows. */
    private final class FluidBuffer extends FluidStacksResourceHandler {
        FluidBuffer(int size, int capacity) {
            super(size, capacity);
        }

        int capacity() {
            return capacity;
        }

        /** Direct read of a tank's stack. */
        FluidStack stack(int tank) {
            // This is the live list element, not a copy.
            return stacks.get(tank);
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            return resource.isEmpty() || isTankOpen(index);
        }

        @Override
        protected int getCapacity(int index, FluidResource resource) {
            return isTankOpen(index) ? capacity : 0;
        }

        @Override
        public int insert(FluidResource resource, int amount, TransactionContext transaction) {
            // Stack onto matching tanks first, then spill into empties.
            return ResourceHandlerUtil.insertStacking(this, resource, amount, transaction);
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            fill.tank(index, getAmountAsLong(index) > 0);
            bufferChanged();
        }

        void save(ValueOutput output, String key) {
            serialize(output.child(key));
        }

        void load(ValueInput input, String key) {
            // Writes the list directly, bypassing onContentsChanged, which is why recountFill runs
            // after loading.
            Optional<NonNullList<FluidStack>> saved = input.child(key)
                .flatMap(child -> child.read("stacks", codec));
            NonNullList<FluidStack> list = saved.orElse(NonNullList.create());
            for (int tank = 0; tank < size(); tank++) {
                // Extra saved tanks are dropped and missing ones are cleared. Example: 3 saved
                // tanks loaded into a 5-tank buffer leave tanks 3 and 4 empty.
                stacks.set(tank, tank < list.size() ? list.get(tank) : FluidStack.EMPTY);
            }
        }
    }
}
