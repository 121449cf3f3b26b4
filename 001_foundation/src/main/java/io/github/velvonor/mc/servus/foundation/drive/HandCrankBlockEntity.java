package io.github.velvonor.mc.servus.foundation.drive;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The hand crank's turning state.
 *
 * <ul>
 *   <li>{@link #serverTick} - runs server-side, turns the
 *       {@linkplain #driven() driven machine} one {@linkplain CrankTurns#step step's} work.</li>
 *   <li>{@link #clientTick} - ticks the arm's flywheel on the client.</li>
 * </ul>
 */
public class HandCrankBlockEntity extends BlockEntity {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("servus_foundation", "hand_crank");

    /** Degrees the arm sweeps per tick at full spin. 360 degrees over {@link CrankTurns#TICKS_PER_TURN} - one turn. */
    private static final float DEGREES_PER_TICK = 360F / CrankTurns.TICKS_PER_TURN;

    private final CrankTurns turns = new CrankTurns();
    private final Flywheel arm = new Flywheel(DEGREES_PER_TICK);

    /** Whoever last clicked it; spends its food on the turn. */
    private @Nullable Player cranker;

    public HandCrankBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(MachineContent.HAND_CRANK_ENTITY.get(), pos, blockState);
    }

    private Direction facing() {
        return getBlockState().getValue(HandCrankBlock.FACING);
    }

    /**
     * The machine this crank turns, one block behind it.
     *
     * <p>A plain capability lookup every tick, with no cache.
     */
    private @Nullable Drivable driven() {
        // Needs a level. Queries the block behind the crank, on its face that touches the crank.
        return level.getCapability(ServusFoundationCapabilities.DRIVE,
                worldPosition.relative(facing().getOpposite()), facing());
    }

    /**
     * Registers a click, and with it the crank's turning from now until {@link CrankTurns#HOLD_TICKS} after.
     *
     * <p>Also records who, for the food {@linkplain #serverTick exhaustion}.
     */
    public void click(final Player player) {
        cranker = player;
        // Needs a level; the click time is game time, not wall time.
        turns.click(level.getGameTime());
    }

    /** Turns the {@linkplain #driven() driven machine} a turn's slice of work while driven; a hold turns the crank without driving. */
    public void serverTick() {
        final long gameTime = level.getGameTime();
        // After a click at tick 100, ticks 100 to 104 drive and 105 to 108 only hold. Tick 109
        // stops and forgets the cranker.
        final boolean run = cranker != null && !cranker.isRemoved() && turns.held(gameTime);
        if (run && turns.driving(gameTime)) {
            drive(cranker);
        }
        if (!run) {
            cranker = null;
        }

        // Only on change - the state is what renders the arm.
        final BlockState state = getBlockState();
        if (state.getValue(HandCrankBlock.TURNING) != run) {
            // Sends the change to clients without a neighbour update.
            level.setBlock(worldPosition, state.setValue(HandCrankBlock.TURNING, run), Block.UPDATE_CLIENTS);
        }
    }

    private void drive(final Player player) {
        final Drivable driven = driven();
        if (driven == null) {
            return;
        }

        // Always turns the driven machine, even when it wants no work.
        driven.turn();

        // Nothing more if nothing wants work - no work added, no food spent.
        if (!driven.wantsWork()) {
            return;
        }

        // Read every tick. A reload mid-turn mixes old and new workPerTurn, so that turn may pay
        // out neither value exactly.
        final DriveStats stats = DriveStatsManager.INSTANCE.get(ID, DriveStats.HAND_CRANK);
        // Stepped only when work is wanted, so a turn's progress, and its food cost, pauses while
        // the machine wants none.
        final CrankTurns.Step step = turns.step(stats.workPerTurn());
        if (step.work() > 0) {
            driven.addWork(step.work());
        }

        // Each full turn costs the cranking player food.
        if (step.turnDone()) {
            player.causeFoodExhaustion(stats.exhaustionPerTurn());
        }
    }

    /** Ticked only on client side. For animation. */
    public void clientTick() {
        // Follows the TURNING state the server sets, so the arm also spins through a hold, when no
        // work is driven.
        arm.tick(getBlockState().getValue(HandCrankBlock.TURNING));
    }

    /** The arm's angle, in degrees, at {@code partialTick}. For animation. */
    public float armAngle(final float partialTick) {
        return arm.angle(partialTick);
    }
}
