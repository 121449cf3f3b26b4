/*
 * The abstract block entity holds a slot inventory and runs a machine's per-tick work, moving
 * items with neighbouring blocks according to a per-face side configuration. serverTick runs the
 * subclass's tick, then every eighth call pulls items in from pull faces and pushes output slots
 * out through push faces, then updates the LIT block state. Per-face SideHandler instances wrap
 * the one inventory and filter each insert and extract by that face's current mode and by slot
 * kind. Container data reads progress, work ticks, status and both side configs by index, and menu
 * writes are routed back into the side configs. Side configs are saved only when they differ from
 * the defaults, but every update tag carries them.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.block.SidedBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.side.FluidSides;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.side.SideTank;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Base for machines with a slot inventory, per-side item and fluid
 * configuration and synced container data. Subclasses classify their slots
 * with the {@code is*Slot} methods and implement the per-tick work.
 *
 * Container data carries progress, work ticks and status plus one synced
 * value per relative side for the item modes and one for the fluid sides.
 */
public abstract class MachineBlockEntity extends BlockEntity implements MenuProvider, SidedBlockEntity {

    /**
     * Fixed container data indices. The getData here answers only progress, work ticks, status and
     * the two side ranges; any other index reads 0 unless a subclass overrides getData.
     */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_WORK_TICKS = 1;
    public static final int DATA_BURN_TIME = 2;
    public static final int DATA_BURN_DURATION = 3;
    public static final int DATA_ENERGY = 4;
    public static final int DATA_ENERGY_CAPACITY = 5;
    public static final int DATA_STATUS = 6;
    /**
     * Indices 7 to 12 each hold one item side mode ordinal, found by subtracting 7 to get the
     * RelativeSide ordinal; 13 to 18 hold the fluid side values, so DATA_COUNT of 19 ends the
     * second range.
     */
    public static final int DATA_SIDE_FIRST = 7;
    public static final int DATA_FLUID_SIDE_FIRST = 13;
    public static final int DATA_COUNT = 19;

    /** Restart-level index, appended after {@link #DATA_COUNT}. */
    public static final int DATA_RESTART_LEVEL = DATA_COUNT;
    /**
     * Data count for a subclass that also syncs the restart level, giving 20 values.
     */
    public static final int DATA_COUNT_RESTART = DATA_COUNT + 1;

    /** Fluid tank indices, appended after the restart level. */
    public static final int DATA_FLUID_AMOUNT = DATA_COUNT_RESTART;
    /**
     * Worked out: amount is index 20, capacity 21, fluid id 22, source-valid 23, and
     * DATA_COUNT_FLUID is 24.
     */
    public static final int DATA_FLUID_CAPACITY = DATA_COUNT_RESTART + 1;
    public static final int DATA_FLUID_ID = DATA_COUNT_RESTART + 2;
    public static final int DATA_SOURCE_VALID = DATA_COUNT_RESTART + 3;
    public static final int DATA_COUNT_FLUID = DATA_COUNT_RESTART + 4;

    /**
     * Number of server ticks between pull and push passes; pushCooldown counts up to it.
     */
    private static final int PUSH_INTERVAL = 8;

    /**
     * Every content change marks the block entity changed, through the override installed in the
     * constructor.
     */
    protected final ItemSlots inventory;

    private final SideConfig sideConfig = new SideConfig();
    private FluidSides fluidSides;
    /**
     * Handler for a null side; it always behaves as AUTO mode.
     */
    private final LegacyItemHandler autoHandler = new SideHandler(null);
    /**
     * One handler per absolute face, created on first request. Each handler looks up its mode on
     * every call, so rotating the block or cycling a mode needs no rebuild.
     */
    private final Map<Direction, LegacyItemHandler> sideHandlers = new EnumMap<>(Direction.class);
    /**
     * Forwards to the overridable getData, setData and dataCount, so a subclass extends the synced
     * values by overriding those methods rather than this object.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return getData(index);
        }

        @Override
        public void set(int index, int value) {
            setData(index, value);
        }

        @Override
        public int getCount() {
            return dataCount();
        }
    };

    /**
     * Ticks of work done on the current job; set back to 0 when a job completes or resetProgress
     * is called.
     */
    protected int progress;
    private MachineStatus status = MachineStatus.IDLE;
    private MachineStats stats;
    /**
     * Manager generation at the time stats was loaded; a mismatch triggers a reload.
     */
    private int statsGeneration;
    /**
     * Counts serverTick calls since the last pull and push pass.
     */
    private int pushCooldown;

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots) {
        super(type, pos, state);
        inventory = new ItemSlots(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                MachineBlockEntity.this.setChanged();
            }
        };
        // The front face is locked to DISABLED, and itemCapability returns no handler for such a
        // face.
        sideConfig.lock(RelativeSide.FRONT, SideMode.DISABLED);
    }

    protected abstract Identifier machineId();

    protected abstract MachineStats defaultStats();

    protected boolean isInputSlot(int slot) {
        return false;
    }

    protected boolean isOutputSlot(int slot) {
        return false;
    }

    protected boolean isFuelSlot(int slot) {
        return false;
    }

    /** Placement rule for input slots. */
    protected boolean acceptsInput(int slot, ItemStack stack) {
        return false;
    }

    /** Automation placement rule, used by the side handlers and pulling. */
    protected boolean acceptsAutomationInput(int slot, ItemStack stack) {
        return true;
    }

    private boolean automationAccepts(int slot, ItemStack stack) {
        // Automation must pass both the slot rule from isItemValid and the subclass rule, so
        // overriding acceptsAutomationInput can only narrow what isItemValid allows.
        return isItemValid(slot, stack) && acceptsAutomationInput(slot, stack);
    }

    /** Per-tick work; returns whether the machine is lit. */
    protected abstract boolean tick();

    /** Number of values synced into the GUI's container data. */
    protected int dataCount() {
        return DATA_COUNT;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MachineBlockEntity machine) {
        // Work runs first so output made this tick can leave in the same pass; LIT is set last
        // from the tick's result.
        boolean working = machine.tick();
        machine.pushOutputs();
        machine.updateLit(working);
    }

    public MachineStatus machineStatus() {
        return status;
    }

    protected void setStatus(MachineStatus status) {
        this.status = status;
    }

    protected boolean restartWaiting() {
        return false;
    }

    protected void resetProgress() {
        // Marks the entity changed only on an actual change, so idle ticks that reset an
        // already-zero value cause no save.
        if (progress != 0) {
            progress = 0;
            setChanged();
        }
    }

    /** Advances one tick of work; true when the work completes this tick. */
    protected boolean stepProgress() {
        // Example with workTicks 200: calls 1 to 199 return false and the 200th resets progress to
        // 0 and returns true. If progress already exceeds a smaller workTicks after a stats
        // reload, the next call completes, because the test is less-than.
        progress++;
        setChanged();
        if (progress < workTicks()) {
            return false;
        }
        progress = 0;
        return true;
    }

    /** Active tuning, loaded from the stats manager on first access. */
    public MachineStats stats() {
        // Cached after the first lookup and looked up again after each reload of the manager.
        if (stats == null || statsGeneration != MachineStatsManager.INSTANCE.generation()) {
            // The subclass defaults are passed in as the fallback for this machine id.
            stats = MachineStatsManager.INSTANCE.get(machineId(), defaultStats());
            statsGeneration = MachineStatsManager.INSTANCE.generation();
        }
        return stats;
    }

    /** Drops the cached stats so the next access loads them again. */
    public void invalidateStats() {
        // The generation is left as it is; the null check alone forces the next lookup.
        stats = null;
    }

    protected int workTicks() {
        return stats().workTicks();
    }

    public ItemSlots inventory() {
        return inventory;
    }

    /**
     * The item capability for a side: nothing for a locked, disabled face,
     * otherwise the side handler (the auto-mode one for a null side).
     */
    public ResourceHandler<ItemResource> itemCapability(Direction side) {
        // Both conditions are needed: a DISABLED face that is not locked still gets its side
        // handler, and that handler's mode checks decide what it allows.
        if (side != null && sideMode(side) == SideMode.DISABLED && sideConfig.isLocked(relativeSide(side))) {
            return null;
        }
        return sideHandler(side);
    }

    /** The cached handler for a side, or the auto-mode one for null. */
    public ResourceHandler<ItemResource> sideHandler(Direction side) {
        if (side == null) {
            return autoHandler;
        }
        // computeIfAbsent passes the direction into the SideHandler constructor.
        return sideHandlers.computeIfAbsent(side, SideHandler::new);
    }

    public ContainerData containerData() {
        return data;
    }

    @Override
    public SideConfig sideConfig() {
        return sideConfig;
    }

    @Override
    public Direction facing() {
        BlockState state = getBlockState();
        // States without a FACING property count as facing north.
        return state.hasProperty(MachineBlock.FACING) ? state.getValue(MachineBlock.FACING) : Direction.NORTH;
    }

    @Override
    public RelativeSide relativeSide(Direction absolute) {
        // Both directions are converted to the side type that RelativeSide.fromSide expects before
        // the relative side is computed.
        return RelativeSide.fromSide(Conversions.toSide(facing()), Conversions.toSide(absolute));
    }

    @Override
    public SideMode sideMode(Direction absolute) {
        return sideConfig.mode(relativeSide(absolute));
    }

    @Override
    public SideMode cycleSide(RelativeSide side) {
        SideMode mode = sideConfig.cycle(side);
        sidesChanged();
        return mode;
    }

    /** Tanks governed by the fluid side config; none by default. */
    @Override
    public List<SideTank> sideTanks() {
        return List.of();
    }

    @Override
    public FluidSides fluidSides() {
        // Built on first call and sized by the tank count at that moment; a later change in the
        // number of tanks does not resize it.
        if (fluidSides == null && !sideTanks().isEmpty()) {
            fluidSides = new FluidSides(sideTanks().size());
            // The front face is locked, as in the item config.
            fluidSides.lock(RelativeSide.FRONT);
        }
        return fluidSides;
    }

    /** Cycles a fluid side's value; 1 when the machine has no fluid sides. */
    @Override
    public int cycleFluidSide(RelativeSide side) {
        FluidSides sides = fluidSides();
        if (sides == null) {
            return 1;
        }
        int value = sides.cycle(side);
        sidesChanged();
        return value;
    }

    /**
     * Whether a face exposes the given tank; always true without a fluid
     * side config or for a null side.
     */
    public boolean fluidSideExposes(Direction absolute, int tank) {
        FluidSides sides = fluidSides();
        // A null face exposes every tank, matching the auto-mode item handler.
        return sides == null || absolute == null || sides.exposes(relativeSide(absolute), tank);
    }

    /** Marks the change and, on the server, refreshes capabilities and syncs the block. */
    private void sidesChanged() {
        setChanged();
        // Invalidating capabilities makes neighbours fetch handlers again, so a face that turned
        // locked and disabled stops exposing one; sendBlockUpdated sends the update packet
        // carrying the side arrays to clients.
        if (level != null && !level.isClientSide()) {
            level.invalidateCapabilities(worldPosition);
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    public boolean isItemValid(int slot, ItemStack stack) {
        if (isFuelSlot(slot)) {
            // Fuel slots take any stack with a positive smelting burn time, and nothing while the
            // entity has no level.
            return level != null && stack.getBurnTime(RecipeType.SMELTING, level.fuelValues()) > 0;
        }
        if (isInputSlot(slot)) {
            return acceptsInput(slot, stack);
        }
        // Output slots and unclassified slots reject every stack under this rule.
        return false;
    }

    protected int getData(int index) {
        if (index >= DATA_SIDE_FIRST && index < DATA_FLUID_SIDE_FIRST) {
            // Example: index 9 reads the mode of the RelativeSide with ordinal 2.
            return sideConfig.mode(RelativeSide.byOrdinal(index - DATA_SIDE_FIRST)).ordinal();
        }
        if (index >= DATA_FLUID_SIDE_FIRST && index < DATA_COUNT) {
            FluidSides sides = fluidSides();
            // Machines without fluid sides report 0 for all six fluid indices.
            return sides == null ? 0 : sides.value(RelativeSide.byOrdinal(index - DATA_FLUID_SIDE_FIRST));
        }
        return switch (index) {
            case DATA_PROGRESS -> progress;
            case DATA_WORK_TICKS -> workTicks();
            case DATA_STATUS -> status.ordinal();
            default -> 0;
        };
    }

    protected void setData(int index, int value) {
        if (index >= DATA_SIDE_FIRST && index < DATA_FLUID_SIDE_FIRST) {
            // The incoming value is decoded with SideMode.byOrdinal and written straight into the
            // config.
            sideConfig.set(RelativeSide.byOrdinal(index - DATA_SIDE_FIRST), SideMode.byOrdinal(value));
        } else if (index >= DATA_FLUID_SIDE_FIRST && index < DATA_COUNT) {
            FluidSides sides = fluidSides();
            if (sides != null) {
                sides.set(RelativeSide.byOrdinal(index - DATA_FLUID_SIDE_FIRST), value);
            }
        } else if (index == DATA_PROGRESS) {
            // Work ticks and status are derived values, so writes to their indices are ignored.
            progress = value;
        }
    }

    protected boolean canInsertOutput(int slot, ItemStack stack) {
        // A simulated insert: true only when the whole stack fits; a partial fit counts as false.
        return inventory.insertItem(slot, stack, true).isEmpty();
    }

    protected void insertOutput(int slot, ItemStack stack) {
        // The leftover is not returned, so a caller that skips canInsertOutput loses whatever does
        // not fit.
        inventory.insertItem(slot, stack, false);
    }

    /** Pulls items from every pull-side neighbour into fuel and input slots. */
    private void pullInputs() {
        for (Direction direction : Direction.values()) {
            if (!sideMode(direction).pulls()) {
                continue;
            }
            ResourceHandler<ItemResource> neighbour = neighbourItems(direction);
            if (neighbour != null) {
                pullFrom(neighbour);
            }
        }
    }

    private ResourceHandler<ItemResource> neighbourItems(Direction direction) {
        // Asks the adjacent block for its item handler on the face that touches this machine.
        return level.getCapability(Capabilities.Item.BLOCK, worldPosition.relative(direction), direction.getOpposite());
    }

    /** Moves items from one neighbour slot into the first slot that accepts them; stops after one move. */
    private boolean pullFrom(ResourceHandler<ItemResource> neighbour) {
        for (int from = 0; from < neighbour.size(); from++) {
            // A simulated extraction of up to 64 items shows what the neighbour slot offers
            // without taking anything.
            ItemStack offered = Transfer.extractItem(neighbour, from, 64, true);
            if (offered.isEmpty()) {
                continue;
            }
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                if (!(isInputSlot(slot) || isFuelSlot(slot)) || !automationAccepts(slot, offered)) {
                    continue;
                }
                // Example: 64 coal offered and 50 already in a slot with limit 64, so the
                // simulated insert leaves 50 and moved is 14.
                int moved = offered.getCount() - inventory.insertItem(slot, offered, true).getCount();
                if (moved > 0) {
                    // Only the amount that fits is really extracted, then whatever actually came
                    // out is inserted; returning ends the pull from this neighbour after one move.
                    ItemStack taken = Transfer.extractItem(neighbour, from, moved, false);
                    if (!taken.isEmpty()) {
                        inventory.insertItem(slot, taken, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Every {@link #PUSH_INTERVAL} ticks pulls inputs, then pushes output slots to neighbours on push faces. */
    private void pushOutputs() {
        // No level before the entity is placed in a world.
        if (level == null) {
            return;
        }
        // The pre-increment makes the pass run on the 8th, 16th and every further eighth call.
        if (++pushCooldown < PUSH_INTERVAL) {
            return;
        }
        pushCooldown = 0;
        // Pulling runs before pushing within the same pass.
        pullInputs();
        for (Direction direction : Direction.values()) {
            if (!sideMode(direction).pushes()) {
                continue;
            }
            ResourceHandler<ItemResource> neighbour = neighbourItems(direction);
            if (neighbour != null) {
                pushTo(neighbour);
            }
        }
    }

    private void pushTo(ResourceHandler<ItemResource> neighbour) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (!isOutputSlot(slot)) {
                continue;
            }
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // The neighbour gets a copy, so the slot's own stack is not touched; the slot is
            // rewritten only when something moved, which avoids change notifications otherwise.
            ItemStack remaining = Transfer.insertItem(neighbour, stack.copy(), false);
            if (remaining.getCount() != stack.getCount()) {
                inventory.setStackInSlot(slot, remaining);
            }
        }
    }

    private void updateLit(boolean working) {
        if (level == null) {
            return;
        }
        // Reads the live state from the level rather than this entity's cached state.
        BlockState state = level.getBlockState(worldPosition);
        if (state.hasProperty(MachineBlock.LIT) && state.getValue(MachineBlock.LIT) != working) {
            // Written only when LIT differs from the result, so steady operation triggers no block
            // updates.
            level.setBlock(worldPosition, state.setValue(MachineBlock.LIT, working), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Inventory contents drop into the world when the block is removed.
        dropContents();
    }

    public void dropContents() {
        if (level == null) {
            return;
        }
        NonNullList<ItemStack> stacks = NonNullList.withSize(inventory.getSlots(), ItemStack.EMPTY);
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            // Takes each stack and then empties its slot, so a second call drops nothing.
            stacks.set(slot, inventory.getStackInSlot(slot));
            inventory.setStackInSlot(slot, ItemStack.EMPTY);
        }
        Containers.dropContents(level, worldPosition, stacks);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        inventory.save(output, "Inventory");
        output.putInt("Progress", progress);
        // Side arrays are only stored once they differ from the defaults.
        if (!sideConfig.isDefault()) {
            // The side config is serialised to bytes under the Sides key.
            ValueIo.putBytes(output, "Sides", sideConfig.toBytes());
        }
        FluidSides sides = fluidSides();
        if (sides != null && !sides.isDefault()) {
            ValueIo.putBytes(output, "FluidSides", sides.toBytes());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Without a saved inventory the slots keep their empty state from construction.
        if (input.child("Inventory").isPresent()) {
            inventory.load(input, "Inventory");
        }
        progress = input.getIntOr("Progress", 0);
        // Read unconditionally, which matches saves that omit default configs; how a missing key
        // maps back to defaults lies in ValueIo.getBytes and fromBytes.
        sideConfig.fromBytes(ValueIo.getBytes(input, "Sides"));
        // fluidSides creates the config first when the machine has tanks, so it exists before the
        // bytes are applied.
        FluidSides sides = fluidSides();
        if (sides != null) {
            sides.fromBytes(ValueIo.getBytes(input, "FluidSides"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Unlike saving, the update tag always carries the side arrays, stored as int arrays.
        tag.putIntArray("Sides", ValueIo.toInts(sideConfig.toBytes()));
        FluidSides sides = fluidSides();
        if (sides != null) {
            tag.putIntArray("FluidSides", ValueIo.toInts(sides.toBytes()));
        }
        return tag;
    }

    /** Sends the update tag, which carries the side configs, to the client. */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create takes its payload from getUpdateTag, so the packet carries both side arrays.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        // The name comes from the block's translation key, so every machine uses its block's name.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    /**
     * Presents the shared inventory to automation for one face, checking that face's mode and the
     * slot kind on each call.
     */
    private final class SideHandler extends LegacyItemHandler {
        private final Direction side;

        private SideHandler(Direction side) {
            this.side = side;
        }

        private SideMode mode() {
            // A null side means AUTO; otherwise the mode is looked up fresh each call.
            return side == null ? SideMode.AUTO : sideMode(side);
        }

        @Override
        public int getSlots() {
            return inventory.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A refused insert hands the whole stack back unchanged.
            if (!mode().allowsInsert() || !automationAccepts(slot, stack)) {
                return stack;
            }
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Automation can extract only from output slots, and only when the face's mode allows
            // extraction.
            if (!mode().allowsExtract() || !isOutputSlot(slot)) {
                return ItemStack.EMPTY;
            }
            return inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Also requires an input or fuel slot; insertItem gets the same effect because
            // isItemValid returns false for every other slot.
            return mode().allowsInsert()
                && (isInputSlot(slot) || isFuelSlot(slot))
                && automationAccepts(slot, stack);
        }
    }
}
