/*
 * Holds each pump's working state: a water-only tank, a drain-only view of it for outside
 * handlers, a restart gate and a cached verdict on the water source. The host is expected to call
 * canWork while it wants to work, finishWork when a cycle ends, and push on every tick. canWork
 * re-tests the source right away after requestCheck or load. Otherwise it re-tests only between
 * cycles, once workTicks calls have passed.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.machine.RestartGate;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.FluidSlot;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import java.util.function.Function;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Logic shared by the pump machines: a water buffer, the cached check for an
 * infinite water source below the pump, the restart gate and pushing the
 * water into neighbours.
 */
public final class PumpLogic {

    /**
     * push acts on one call in ten.
     */
    private static final int PUSH_INTERVAL = 10;
    private static final Direction[] HORIZONTAL =
            { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

    private final FluidSlot tank;
    private final ResourceHandler<FluidResource> drainOnly;
    private final RestartGate restart = new RestartGate();
    private boolean sourceValid;
    /**
     * Starts true, so the first canWork tests the source at once.
     */
    private boolean checkRequested = true;
    /**
     * Counts canWork calls since the last source test.
     */
    private int ticksSinceCheck;
    private int pushCooldown;

    public PumpLogic(int capacity, Runnable dirty) {
        // The filter admits only water, and every change to the contents runs the host's dirty
        // callback.
        this.tank = new FluidSlot(capacity, stack -> stack.is(Fluids.WATER)) {
            @Override
            protected void onContentsChanged() {
                dirty.run();
            }
        };
        // Wraps the same tank object, so fluid drained through this view leaves the real buffer.
        this.drainOnly = new DrainOnlyHandler(tank);
    }

    /**
     * Locks the bottom and top faces off and the back, left and right faces
     * to auto.
     */
    public static void lockSides(SideConfig config) {
        config.lock(RelativeSide.BOTTOM, SideMode.DISABLED);
        config.lock(RelativeSide.TOP, SideMode.DISABLED);
        for (RelativeSide side : new RelativeSide[] { RelativeSide.BACK, RelativeSide.LEFT, RelativeSide.RIGHT }) {
            config.lock(side, SideMode.AUTO);
        }
    }

    public FluidSlot tank() { return tank; }

    public boolean sourceValid() { return sourceValid; }

    public boolean restartWaiting() { return restart.waiting(); }

    public void requestCheck() { checkRequested = true; }

    /** Refresh the source verdict on its own clock and decide whether work
     *  may start this tick. */
    public boolean canWork(Level level, BlockPos pos, int progress, MachineStats stats) {
        // Re-applied on each call, so a change in the stats takes effect before the room check
        // below.
        tank.setCapacity(stats.fluidCapacity());
        ticksSinceCheck++;
        // For example, with workTicks 40 the test is due after 40 calls but waits until progress
        // is 0, so a running cycle keeps its verdict; the counter keeps climbing meanwhile.
        if (checkRequested || (progress == 0 && ticksSinceCheck >= stats.workTicks())) {
            boolean valid = checkSource(level, pos, stats.minSourceNeighbours());
            checkRequested = false;
            ticksSinceCheck = 0;
            sourceValid = valid;
        }
        // The first argument is true when less space than one cycle's output remains. For example,
        // with capacity 4000, 1000 per cycle and 3500 stored, the space is 500, which is below
        // 1000. The final answer, using restartBelow, comes from RestartGate.
        boolean bufferRoom = restart.allows(tank.getSpace() < stats.fluidPerCycle(), tank.getFluidAmount(),
                stats.fluidCapacity(), stats.restartBelow());
        return sourceValid && bufferRoom;
    }

    public void finishWork(MachineStats stats) {
        tank.fill(new FluidStack(Fluids.WATER, stats.fluidPerCycle()), false);
    }

    private static boolean checkSource(Level level, BlockPos pos, int minNeighbours) {
        // Without a level, the source counts as missing.
        if (level == null) return false;
        BlockPos below = pos.below();
        if (!isWaterSource(level.getFluidState(below))) {
            return false;
        }
        boolean[] neighbours = new boolean[HORIZONTAL.length];
        for (int i = 0; i < HORIZONTAL.length; i++) {
            // The four blocks beside the one below the pump, tested in the order north, south,
            // west, east.
            neighbours[i] = isWaterSource(level.getFluidState(below.relative(HORIZONTAL[i])));
        }
        // true is passed because the block below has already been confirmed as a source.
        return PumpSource.isInfinite(true, neighbours, minNeighbours);
    }

    private static boolean isWaterSource(FluidState state) {
        // Flowing water and source blocks of other fluids do not count.
        return state.isSource() && state.is(FluidTags.WATER);
    }

    /**
     * Every {@link #PUSH_INTERVAL} ticks, offers the buffered water to the
     * fluid handlers next to every pushing side until the tank is empty.
     */
    public void push(Level level, BlockPos pos, Function<Direction, SideMode> sideModes) {
        // The pre-increment counts 1 to 10; on the tenth call the counter resets and the push
        // runs. A null level returns before the count moves.
        if (level == null || ++pushCooldown < PUSH_INTERVAL) {
            return;
        }
        pushCooldown = 0;
        // Faces are tried in Direction order, so earlier faces get the water first.
        for (Direction direction : Direction.values()) {
            if (tank.isEmpty()) return;
            if (sideModes.apply(direction).pushes()) {
                ResourceHandler<FluidResource> neighbour = level.getCapability(Capabilities.Fluid.BLOCK,
                        pos.relative(direction), direction.getOpposite());
                if (neighbour == null) continue;
                // Only the amount the neighbour reports as filled is drained afterwards. The offer
                // is a copy, so the tank's own stack is not handed out.
                int filled = Transfer.fill(neighbour, tank.getFluid().copy(), false);
                if (filled > 0) {
                    tank.drain(filled, false);
                }
            }
        }
    }

    /** Extract-only handler for sides that allow extraction, otherwise none. */
    public ResourceHandler<FluidResource> sideHandler(SideMode mode) {
        // A null result leaves that face without a fluid handler.
        return mode.allowsExtract() ? drainOnly : null;
    }

    /** Registry id of the buffered fluid, for the screen. */
    public int fluidId() {
        return BuiltInRegistries.FLUID.getId(tank.getFluid().getFluid());
    }

    /** Pump data slots 19 to 23 (restart level, buffer amount, capacity,
     *  fluid id, source valid); other indices go to the machine. */
    public int data(int index, MachineStats stats, IntUnaryOperator machine) {
        return switch (index) {
            // The gate's level is truncated to an int for the data slot.
            case 19 -> (int) RestartGate.level(stats.fluidCapacity(), stats.restartBelow());
            case 20 -> tank.getFluidAmount();
            case 21 -> stats.fluidCapacity();
            case 22 -> fluidId();
            case 23 -> sourceValid ? 1 : 0;
            default -> machine.applyAsInt(index);
        };
    }

    public void save(ValueOutput output) {
        tank.save(output, "Water");
        output.putBoolean("SourceValid", sourceValid);
        // The waiting flag is saved, so the restart state survives a reload.
        output.putBoolean("RestartWaiting", restart.waiting());
    }

    public void load(ValueInput input) {
        tank.load(input, "Water");
        // Missing keys load as false.
        sourceValid = input.getBooleanOr("SourceValid", false);
        restart.setWaiting(input.getBooleanOr("RestartWaiting", false));
        checkRequested = true; // re-check the source after loading
    }

    /** View of the tank that refuses every insertion. */
    private static final class DrainOnlyHandler extends DelegatingResourceHandler<FluidResource> {
        private DrainOnlyHandler(FluidSlot tank) {
            super(tank);
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            // Only the empty resource counts as valid, so every real fluid is refused.
            return resource.isEmpty();
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
            // Both insert overloads return 0, so nothing can be inserted through this view.
            return 0;
        }

        @Override
        public int insert(FluidResource resource, int amount, TransactionContext transaction) {
            return 0;
        }
    }
}
