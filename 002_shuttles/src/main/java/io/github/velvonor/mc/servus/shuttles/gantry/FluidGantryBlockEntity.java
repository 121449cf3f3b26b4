package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.FluidSlot;
import io.github.velvonor.mc.servus.foundation.upgrade.CapacityUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseEvent;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/** Block entity of the fluid gantry: two lockable fluid tanks that take part in the warehouse
 * network. The {@linkplain #mode} decides which handler, if any, pipes get. */
public class FluidGantryBlockEntity extends StorageNodeBlockEntity implements MenuProvider {

    /**
     * Index 0 is the left tank and 1 the right; these are keys in saved data, so renaming them
     * loses stored contents.
     */
    private static final String[] TANK_KEYS = {"Left", "Right"};
    private static final String[] LOCK_KEYS = {"LeftLock", "RightLock"};
    private static final String[] KEEP_KEYS = {"LeftKeep", "RightKeep"};
    private static final String MODE = "Mode";
    private static final String UPGRADES = "Upgrades";
    private static final String OWN_RAIL = "OwnRail";

    private final Tank[] tanks = {new Tank(0), new Tank(1)};
    private final Fluid[] locks = new Fluid[2];

    /** Amount each tank keeps back; only applied in export mode while the tank is locked. */
    private final int[] keeps = new int[2];

    /** Current mode; mirrored into the block state on the server. */
    private GantryMode mode = GantryMode.STORAGE;

    /** Capacity upgrades; any change resizes both tanks. */
    private final CapacityUpgradeSlots upgrades = new CapacityUpgradeSlots(
            ShuttlesStatsManager.INSTANCE.gantryUpgradeSlots(), this::upgradesChanged);

    /** Cleared by {@link #dropNothing} so removal drops no item. */
    private boolean dropOnRemove = true;

    /** Whether the gantry's rail was placed by it and is removed together with it. */
    private boolean ownRail;

    private final GantryFluidHandler manualHandler = new GantryFluidHandler(this, true, true);
    private final GantryFluidHandler importHandler = new GantryFluidHandler(this, true, false);
    private final GantryFluidHandler exportHandler = new GantryFluidHandler(this, false, true);

    /** What the client renders: fluids and fill steps of both tanks, the locks and the current
     * pumping. */
    private record Shown(Fluid left, int leftStep, Fluid right, int rightStep, int steps,
            @Nullable Fluid leftLock, @Nullable Fluid rightLock, @Nullable Pumping pumping) {
        /**
         * One step rather than zero, so an unset shown state gives a fill of 0, not a division by
         * zero.
         */
        static final Shown EMPTY = new Shown(Fluids.EMPTY, 0, Fluids.EMPTY, 0, 1, null, null, null);
    }

    /**
     * The shown state last sent to clients, or null before anything was sent.
     */
    private @Nullable Shown sent;

    /** The shown state as last received from an update tag. */
    private Shown shown = Shown.EMPTY;

    /** Status reported by the last {@link #setActivity} call. */
    private @Nullable Fluid noRoom;
    private boolean noTanker;
    private @Nullable Fluid missing;

    /** A pump transfer in progress: the tank, its direction and the fluid. */
    public record Pumping(int tank, boolean intoGantry, Fluid fluid) {}

    private @Nullable Pumping pumping;

    /** Game time when the shown {@linkplain #pumping} last started or stopped. */
    private long pumpChangedAt = Long.MIN_VALUE / 2;

    public FluidGantryBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.FLUID_GANTRY.get(), pos, state);
        // The tanks start at the base capacity; this sets them to the capacity for the current
        // upgrade count.
        applyCapacity();
    }

    /** A tank slot that only accepts fluids its {@link #rule} allows. */
    private final class Tank extends FluidSlot {
        private final int index;

        Tank(int index) {
            super(ShuttlesStatsManager.INSTANCE.gantryTankCapacity());
            this.index = index;
        }

        @Override
        public boolean isFluidValid(FluidStack stack) {
            // Every insert is checked against the current lock and contents via rule, so a lock
            // change affects the next transfer at once.
            return rule(index).accepts(stack.getFluid());
        }

        @Override
        protected void onContentsChanged() {
            FluidGantryBlockEntity.this.contentsChanged();
        }
    }

    /** One tank's slot. */
    public FluidSlot tank(int tank) {
        // Only 0 and 1 are valid; other indexes throw.
        return tanks[tank];
    }

    /** The current rule of a tank: its lock, the fluid inside (null when empty), amount and
     * capacity. */
    public GantryTanks.Tank<Fluid> rule(int tank) {
        // An empty tank reports a null fluid, not Fluids.EMPTY.
        var contents = tanks[tank].getFluid();
        return new GantryTanks.Tank<>(locks[tank],
                contents.isEmpty() ? null : contents.getFluid(),
                contents.getAmount(), tanks[tank].getCapacity());
    }

    /** Rules of both tanks, left then right. */
    public List<GantryTanks.Tank<Fluid>> rules() {
        // The list is immutable and a snapshot; later tank changes are not reflected.
        return List.of(rule(0), rule(1));
    }

    /** The fluid a tank is locked to, or null. */
    public Fluid lock(int tank) {
        return locks[tank];
    }

    public void setLock(int tank, @Nullable Fluid fluid) {
        // Fluids.EMPTY and null both mean unlocked. Fluids are registry singletons, so identity
        // comparison finds an unchanged lock and skips the update.
        var lock = fluid == null || fluid == Fluids.EMPTY ? null : fluid;
        if (locks[tank] == lock) {
            return;
        }
        locks[tank] = lock;
        contentsChanged();
    }

    public GantryMode mode() {
        return mode;
    }

    /** The amount set to keep in a tank. */
    public int keep(int tank) {
        return keeps[tank];
    }

    /** The amount actually held back: the keep, but only in export mode on a locked tank. */
    public int keptLevel(int tank) {
        // A keep set on an unlocked tank or outside export mode holds nothing back, but stays
        // stored for later.
        return mode == GantryMode.EXPORT && locks[tank] != null ? keeps[tank] : 0;
    }

    /** Sets a tank's keep, clamped to the capacity. */
    public void setKeep(int tank, int amount) {
        // For example, with a capacity of 8000, 10000 becomes 8000 and -5 becomes 0.
        int keep = Math.clamp(amount, 0, capacity());
        if (keeps[tank] != keep) {
            keeps[tank] = keep;
            setChanged();
        }
    }

    /** Stores the status and, on the server, updates the block's activity state. */
    public void setActivity(StorageNodeBlocks.Activity activity, @Nullable Fluid noRoom, boolean noTanker,
            @Nullable Fluid missing) {
        this.noRoom = noRoom;
        this.noTanker = noTanker;
        this.missing = missing;
        // The status is kept on both sides; only the server changes the block state.
        if (level == null || level.isClientSide()) {
            return;
        }
        var state = getBlockState();
        // Without the property nothing is set; an equal value is skipped to avoid a redundant
        // block update.
        if (state.hasProperty(StorageNodeBlocks.ACTIVITY) && state.getValue(StorageNodeBlocks.ACTIVITY) != activity) {
            level.setBlock(worldPosition, state.setValue(StorageNodeBlocks.ACTIVITY, activity), Block.UPDATE_CLIENTS);
        }
    }

    public @Nullable Fluid noRoom() {
        return noRoom;
    }

    public @Nullable Fluid missing() {
        return missing;
    }

    public boolean noTanker() {
        return noTanker;
    }

    /** Changes the mode; on the server the block state follows and the capabilities are
     * invalidated. */
    public void setMode(GantryMode mode) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        // This runs before the client check, so the client also marks the entity dirty; only the
        // server notifies the network and resends.
        contentsChanged();
        if (level == null || level.isClientSide()) {
            return;
        }
        var state = getBlockState();
        if (state.hasProperty(FluidGantryBlock.MODE) && state.getValue(FluidGantryBlock.MODE) != mode) {
            level.setBlock(worldPosition, state.setValue(FluidGantryBlock.MODE, mode), Block.UPDATE_CLIENTS);
        }
        // Pipes get their handler from pipeHandler, which depends on the mode, so cached
        // capabilities must be dropped when it changes.
        FluidGantryBlock.invalidateCapabilities(level, worldPosition, getBlockState());
    }

    /** The handler pipes get: none in {@link GantryMode#STORAGE}, otherwise the one matching the
     * mode. */
    public @Nullable ResourceHandler<FluidResource> pipeHandler() {
        return switch (mode) {
            // Returning null gives pipes no fluid capability in storage mode.
            case STORAGE -> null;
            case IMPORT -> importHandler;
            case EXPORT -> exportHandler;
        };
    }

    /** The handler for manual transfers, open in both directions. */
    public ResourceHandler<FluidResource> manualHandler() {
        return manualHandler;
    }

    public CapacityUpgradeSlots upgrades() {
        return upgrades;
    }

    /** Both tanks' common capacity — {@link GantryCapacity#capacity}. */
    public int capacity() {
        var stats = ShuttlesStatsManager.INSTANCE;
        return GantryCapacity.capacity(stats.gantryTankCapacity(), stats.gantryCapacityPerUpgrade(), upgrades.count());
    }

    /** Whether an upgrade may be removed given the fuller tank (see
     * {@link GantryCapacity#canRemoveUpgrade}). */
    public boolean canRemoveUpgrade() {
        var stats = ShuttlesStatsManager.INSTANCE;
        // Both tanks share one capacity, so the fuller tank decides whether the smaller capacity
        // still fits.
        int largest = Math.max(tanks[0].getFluidAmount(), tanks[1].getFluidAmount());
        return GantryCapacity.canRemoveUpgrade(stats.gantryTankCapacity(), stats.gantryCapacityPerUpgrade(), upgrades.count(), largest);
    }

    private void applyCapacity() {
        int capacity = capacity();
        for (int tank = 0; tank < 2; tank++) {
            tanks[tank].setCapacity(capacity);
            // keeps never exceed the capacity
            keeps[tank] = Math.min(keeps[tank], capacity);
        }
    }

    private void upgradesChanged() {
        applyCapacity();
        contentsChanged();
    }

    /** Marks the entity dirty and, on the server, notifies the network and resends the shown
     * state. */
    private void contentsChanged() {
        setChanged();
        if (level == null || level.isClientSide()) {
            return;
        }
        network().ifPresent(network -> network.post(new WarehouseEvent.FluidChanged(worldPosition)));
        sendShown();
    }

    /** Sends a block update when the shown state differs from the last one sent. */
    private void sendShown() {
        var now = shownNow();
        // Records compare by value, so a change that leaves fluids, steps, locks and pumping as
        // they were sends nothing. A null sent never equals, so the first call always sends.
        if (level == null || now.equals(sent)) {
            return;
        }
        sent = now;
        var state = getBlockState();
        // Old and new state are the same; the update only makes clients fetch the update tag.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /** The shown state for the current contents. */
    private Shown shownNow() {
        int steps = ShuttlesStatsManager.INSTANCE.gantryLevelSteps();
        return new Shown(tanks[0].getFluid().getFluid(), step(0, steps),
                tanks[1].getFluid().getFluid(), step(1, steps), steps, locks[0], locks[1], pumping);
    }

    /** Sets the current pumping (cleared when off or the fluid is empty) and resends the shown state
     * on the server. */
    public void setPumping(int tank, boolean intoGantry, FluidStack fluid, boolean on) {
        // Null when off or the fluid is empty; sendShown resends only if this changes the shown
        // state.
        pumping = on && !fluid.isEmpty() ? new Pumping(tank, intoGantry, fluid.getFluid()) : null;
        if (level != null && !level.isClientSide()) {
            sendShown();
        }
    }

    /** The pumping as last received from an update tag. */
    public @Nullable Pumping shownPumping() {
        return shown.pumping();
    }

    /** When the shown pumping last started or stopped (see {@link #pumpChangedAt}). */
    public long pumpChangedAt() {
        return pumpChangedAt;
    }

    /** A tank's fill level in steps ({@link GantryLook}). */
    private int step(int tank, int steps) {
        return GantryLook.level(tanks[tank].getFluidAmount(), tanks[tank].getCapacity(), steps);
    }

    public FluidStack shownFluid(int tank) {
        Fluid fluid = tank == 0 ? shown.left() : shown.right();
        // The amount is fixed at 1000 whatever the tank holds; only the fluid type is shown here,
        // and the level comes from shownFill.
        return fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, 1_000);
    }

    /** The shown fill of a tank as a fraction of the shown steps. */
    public float shownFill(int tank) {
        // At least 1 in the divisor, so a tag with zero steps cannot divide by zero. For example,
        // step 3 of 8 shows 0.375.
        return (float) (tank == 0 ? shown.leftStep() : shown.rightStep()) / Math.max(1, shown.steps());
    }

    /** Adds the shown state, the locks and the mode to the update tag. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = super.getUpdateTag(registries);
        var now = shownNow();
        // The tag itself carries this state, so it counts as sent and sendShown skips a block
        // update until the contents differ again.
        sent = now;
        for (int tank = 0; tank < 2; tank++) {
            // Empty tanks write the key of Fluids.EMPTY; on load, missing or unknown ids also
            // become Fluids.EMPTY.
            tag.putString(SHOWN_FLUID_KEYS[tank],
                    BuiltInRegistries.FLUID.getKey(tank == 0 ? now.left() : now.right()).toString());
            tag.putInt(SHOWN_STEP_KEYS[tank], tank == 0 ? now.leftStep() : now.rightStep());
            Optional<Identifier> lock = lockId(tank);
            // Unlocked tanks write no key, which loadAdditional reads back as no lock.
            if (lock.isPresent()) {
                tag.putString(LOCK_KEYS[tank], lock.get().toString());
            }
        }
        tag.putInt(STEPS, now.steps());
        tag.putString(MODE, mode.getSerializedName());
        // With no pumping the pump keys are left out, and loading then yields no pumping.
        if (now.pumping() != null) {
            tag.putInt(PUMP_TANK, now.pumping().tank());
            tag.putBoolean(PUMP_INTO, now.pumping().intoGantry());
            tag.putString(PUMP_FLUID, BuiltInRegistries.FLUID.getKey(now.pumping().fluid()).toString());
        }
        return tag;
    }

    private static final String[] SHOWN_FLUID_KEYS = {"ShownLeft", "ShownRight"};
    private static final String[] SHOWN_STEP_KEYS = {"StepLeft", "StepRight"};
    private static final String STEPS = "Steps";
    private static final String PUMP_TANK = "PumpTank";
    private static final String PUMP_INTO = "PumpInto";
    private static final String PUMP_FLUID = "PumpFluid";

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public WarehouseConnectionRule.NodeKind kind() {
        return WarehouseConnectionRule.NodeKind.GANTRY;
    }

    /** Rails attach only on the {@linkplain #railSide rail side}. */
    @Override
    public boolean acceptsRail(Side side) {
        return side == Conversions.toSide(railSide());
    }

    /** The side rails attach on: east on the Z axis, south otherwise. */
    public Direction railSide() {
        var state = getBlockState();
        // A state without the axis property counts as the Z axis, giving east.
        var axis = state.hasProperty(FluidGantryBlock.AXIS) ? state.getValue(FluidGantryBlock.AXIS) : Direction.Axis.Z;
        return axis == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
    }

    @Override
    public boolean showsDock() {
        return false;
    }

    @Override
    public boolean bendsRail() {
        return false;
    }

    public GantryContents contents() {
        return new GantryContents(tanks[0].getFluid().copy(), tanks[1].getFluid().copy(),
                lockId(0), lockId(1), mode, upgrades.count(), keeps[0], keeps[1]);
    }

    private java.util.Optional<Identifier> lockId(int tank) {
        return java.util.Optional.ofNullable(locks[tank]).map(BuiltInRegistries.FLUID::getKey);
    }

    /** Restores upgrades, tanks, locks, keeps and mode from stored contents. */
    public void applyContents(GantryContents contents) {
        // The first count slots get one capacity upgrade each and the rest are emptied; a count
        // above the slot count fills every slot.
        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            upgrades.setStackInSlot(slot, slot < contents.upgrades()
                    ? new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()) : ItemStack.EMPTY);
        }
        // The capacity is restored before the tanks and keeps, so both are measured against the
        // restored upgrades rather than the previous ones.
        applyCapacity();
        for (int tank = 0; tank < 2; tank++) {
            // An unknown id or the empty fluid leaves the tank unlocked.
            locks[tank] = contents.lock(tank)
                    .flatMap(BuiltInRegistries.FLUID::getOptional)
                    .filter(fluid -> fluid != Fluids.EMPTY)
                    .orElse(null);
            tanks[tank].setFluid(contents.tank(tank).copy());
            // stored keeps are clamped to the restored capacity
            keeps[tank] = Math.clamp(contents.keep(tank), 0, capacity());
        }
        mode = contents.mode();
        contentsChanged();
    }

    /** The gantry item, carrying the contents unless they are empty. */
    public ItemStack dropItem() {
        var stack = new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get());
        var contents = contents();
        // Empty contents add no component, so an empty gantry drops as a plain item.
        if (!contents.isEmpty()) {
            stack.set(ServusShuttlesComponents.GANTRY_CONTENTS.get(), contents);
        }
        return stack;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new FluidGantryMenu(containerId, playerInventory, this);
    }

    /** Marks the rail as placed by this gantry (see {@link #ownRail}). */
    public void markOwnRail() {
        ownRail = true;
        setChanged();
    }

    public boolean ownsRail() {
        return ownRail;
    }

    /** Makes the removal drop no item. */
    public void dropNothing() {
        dropOnRemove = false;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (int tank = 0; tank < 2; tank++) {
            tanks[tank].save(output, TANK_KEYS[tank]);
            var key = LOCK_KEYS[tank];
            lockId(tank).ifPresent(id -> output.putString(key, id.toString()));
            output.putInt(KEEP_KEYS[tank], keeps[tank]);
        }
        output.store(MODE, GantryMode.CODEC, mode);
        upgrades.save(output, UPGRADES);
        output.putBoolean(OWN_RAIL, ownRail);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Upgrades first, so the keeps are clamped to the right capacity
        upgrades.load(input, UPGRADES);
        applyCapacity();
        for (int tank = 0; tank < 2; tank++) {
            tanks[tank].load(input, TANK_KEYS[tank]);
            // An unparseable or unknown id or the empty fluid gives no lock.
            locks[tank] = input.getString(LOCK_KEYS[tank]).map(Identifier::tryParse)
                    .flatMap(BuiltInRegistries.FLUID::getOptional)
                    .filter(fluid -> fluid != Fluids.EMPTY)
                    .orElse(null);
            // A missing keep is 0; a stored one is clamped to the capacity restored just above.
            keeps[tank] = Math.clamp(input.getIntOr(KEEP_KEYS[tank], 0), 0, capacity());
        }
        // Data without a mode falls back to storage mode.
        mode = input.read(MODE, GantryMode.CODEC).orElse(GantryMode.STORAGE);
        ownRail = input.getBooleanOr(OWN_RAIL, false);
        // The shown state is only present when the data comes from an update tag
        var shownLeft = shownFluid(input, 0);
        if (input.getString(SHOWN_FLUID_KEYS[0]).isPresent()) {
            var shownPump = input.getString(PUMP_FLUID).map(Identifier::tryParse)
                    .flatMap(BuiltInRegistries.FLUID::getOptional)
                    .filter(fluid -> fluid != Fluids.EMPTY)
                    .map(fluid -> new Pumping(input.getIntOr(PUMP_TANK, 0), input.getBooleanOr(PUMP_INTO, false), fluid))
                    .orElse(null);
            // Only a change between some pumping and none restarts the clock; a change of tank,
            // direction or fluid while pumping continues keeps the old time. With no level yet,
            // the time stays as it was.
            if ((shownPump == null) != (shown.pumping() == null) && level != null) {
                pumpChangedAt = level.getGameTime();
            }
            // The shown locks are copied from the locks just loaded.
            shown = new Shown(shownLeft, input.getIntOr(SHOWN_STEP_KEYS[0], 0),
                    shownFluid(input, 1), input.getIntOr(SHOWN_STEP_KEYS[1], 0),
                    input.getIntOr(STEPS, 1), locks[0], locks[1], shownPump);
        }
    }

    private static Fluid shownFluid(ValueInput input, int tank) {
        return input.getString(SHOWN_FLUID_KEYS[tank]).map(Identifier::tryParse)
                .flatMap(BuiltInRegistries.FLUID::getOptional).orElse(Fluids.EMPTY);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        var level = this.level;
        if (level == null) {
            return;
        }
        if (dropOnRemove) {
            // Cleared before dropping, so a repeated call does not drop a second item.
            dropOnRemove = false;
            Block.popResource(level, pos, dropItem());
        }
        // the gantry's own rail is removed together with it
        if (ownRail) {
            // Cleared before removing the rail, so this runs at most once; the block at the rail
            // position is only removed if it is still a rail.
            ownRail = false;
            var rail = FluidGantryBlock.railPos(pos, state);
            if (level.getBlockState(rail).is(ServusShuttlesBlocks.RAIL.get())) {
                // Flag 3 updates neighbours and clients.
                level.setBlock(rail, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
