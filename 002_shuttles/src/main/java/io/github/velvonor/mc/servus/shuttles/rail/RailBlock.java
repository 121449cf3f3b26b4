/*
 * Rail block that connects sideways to rails, elevators and storage nodes that bend the rail. Four
 * dock flags record which neighbours dock it and draw a dock. A rail survives on solid ground, or
 * beside another rail or an anchor. A new placement or any shape update schedules a tick one game
 * tick later. That tick runs RailSpan.check from this rail and from each rail neighbour, using
 * kind to classify positions as standing, hung or free, and destroys with drops the positions the
 * verdict names.
 */
package io.github.velvonor.mc.servus.shuttles.rail;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A flat rail piece connecting horizontally to rails, elevators and docking
 * nodes. Its blockstate carries four dock flags; {@link #tick} runs
 * {@link RailSpan}'s check and drops rails that are no longer held.
 */
public class RailBlock extends ConnectableBlock {

    public static final MapCodec<RailBlock> CODEC = simpleCodec(RailBlock::new);

    public static final BooleanProperty DOCK_NORTH = BooleanProperty.create("dock_north");
    public static final BooleanProperty DOCK_SOUTH = BooleanProperty.create("dock_south");
    public static final BooleanProperty DOCK_WEST = BooleanProperty.create("dock_west");
    public static final BooleanProperty DOCK_EAST = BooleanProperty.create("dock_east");

    /**
     * Only the four horizontal directions are keys, so dock() returns null for UP or DOWN. Every
     * caller here passes horizontal directions only.
     */
    private static final Map<Direction, BooleanProperty> DOCKS =
            Map.of(Direction.NORTH, DOCK_NORTH, Direction.SOUTH, DOCK_SOUTH,
                    Direction.WEST, DOCK_WEST, Direction.EAST, DOCK_EAST);

    /** A flat slab two pixels tall. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    /** The dock flag for a horizontal direction. */
    public static BooleanProperty dock(final Direction direction) {
        return DOCKS.get(direction);
    }

    public RailBlock(final BlockBehaviour.Properties properties) {
        super(properties, 3);
        // All dock flags start false. getStateForPlacement and updateShape set their real values.
        registerDefaultState(defaultBlockState()
                .setValue(DOCK_NORTH, false)
                .setValue(DOCK_SOUTH, false)
                .setValue(DOCK_WEST, false)
                .setValue(DOCK_EAST, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(DOCK_NORTH, DOCK_SOUTH, DOCK_WEST, DOCK_EAST);
    }

    @Override
    protected boolean connectsTo(
            final LevelReader level,
            final BlockPos neighborPos,
            final BlockState neighborState,
            final Direction direction) {
        // Vertical neighbours never connect.
        if (!direction.getAxis().isHorizontal()) return false;

        // Rails and elevators always connect; a docking node only if it bends the rail.
        if (neighborState.getBlock() instanceof RailBlock
                || neighborState.getBlock() instanceof ElevatorBlock) return true;
        // A docking node connects only when it also reports bendsRail. A node that docks without
        // bending gets a dock flag but no connection.
        if (docksTo(level, neighborPos, direction)
                && level.getBlockEntity(neighborPos) instanceof StorageNodeBlockEntity node) {
            return node.bendsRail();
        }

        return false;
    }

    /** Whether the neighbour is a node that docks a rail on the facing side. */
    private static boolean docksTo(
            final LevelReader level, final BlockPos neighborPos, final Direction direction) {
        // The node is asked about its own side that faces this rail. For a rail with a node to its
        // east, the direction is EAST and the node's WEST side is checked.
        return level.getBlockEntity(neighborPos) instanceof StorageNodeBlockEntity node
                && node.docksRail()
                && node.acceptsRail(Conversions.toSide(direction.getOpposite()));
    }

    /** Whether the neighbour docks this rail and draws its dock. */
    private static boolean showsDockTo(
            final LevelReader level, final BlockPos neighborPos, final Direction direction) {
        // Narrower than docksTo: the node must also report showsDock. Only this result drives the
        // dock flags.
        return docksTo(level, neighborPos, direction)
                && level.getBlockEntity(neighborPos) instanceof StorageNodeBlockEntity node
                && node.showsDock();
    }

    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // If the parent refuses placement, the null is passed on.
        if (state == null) return null;

        final var level = context.getLevel();
        final var pos = context.getClickedPos();

        for (final var direction : Direction.Plane.HORIZONTAL) {
            // Each of the four horizontal neighbours sets its own flag.
            state = state.setValue(dock(direction), showsDockTo(level, pos.relative(direction), direction));
        }

        return state;
    }

    @Override
    protected BlockState updateShape(
            final BlockState state,
            final LevelReader level,
            final ScheduledTickAccess ticks,
            final BlockPos pos,
            final Direction direction,
            final BlockPos neighborPos,
            final BlockState neighborState,
            final RandomSource random) {
        BlockState updated = super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
        // Re-check the span on the next tick.
        ticks.scheduleTick(pos, this, 1);

        if (direction.getAxis().isHorizontal()) {
            // Only the flag facing the changed neighbour is recomputed. The other three keep their
            // values.
            updated = updated.setValue(dock(direction), showsDockTo(level, neighborPos, direction));
        }

        return updated;
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos) {
        // Solid support below is enough on its own.
        if (canSupportRigidBlock(level, pos.below())) return true;

        // Otherwise a neighbouring rail or anchor holds it.
        for (final var direction : Direction.Plane.HORIZONTAL) {
            final var neighborPos = pos.relative(direction);

            // Any rail neighbour holds this rail, even one that is itself unsupported. How far
            // such a chain may reach is limited by the span check in tick, not here.
            if (level.getBlockState(neighborPos).getBlock() instanceof RailBlock
                    || isAnchor(level, neighborPos, direction)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A neighbour a rail can hang from: an elevator, a rail standing on solid
     * ground, or a heavy rack that accepts a rail on the facing side.
     */
    private static boolean isAnchor(final LevelReader level, final BlockPos neighborPos, final Direction direction) {
        final Block block = level.getBlockState(neighborPos).getBlock();

        // Elevators anchor from any side. A rail anchors only if it stands on solid support
        // itself.
        if (block instanceof ElevatorBlock) return true;
        if (block instanceof RailBlock && canSupportRigidBlock(level, neighborPos.below())) return true;
        if (level.getBlockEntity(neighborPos) instanceof HeavyRackBlockEntity rack) {
            // A heavy rack anchors only when it accepts a rail on the side that faces this rail.
            return rack.acceptsRail(Conversions.toSide(direction.getOpposite()));
        }

        return false;
    }

    /**
     * How the rail at a position is held, for the span check in {@link #tick}.
     */
    static RailSpan.Kind kind(final LevelReader level, final BlockPos pos) {
        // STANDING takes precedence. HUNG needs at least one anchoring neighbour, and a position
        // with neither is FREE. Unlike canSurvive, a plain unsupported rail neighbour does not
        // count here.
        if (canSupportRigidBlock(level, pos.below())) return RailSpan.Kind.STANDING;
        for (final var direction : Direction.Plane.HORIZONTAL) {
            if (isAnchor(level, pos.relative(direction), direction)) return RailSpan.Kind.HUNG;
        }
        return RailSpan.Kind.FREE;
    }

    /**
     * The rail neighbours of a position.
     */
    private static List<BlockPos> linkedRails(final LevelReader level, final BlockPos pos) {
        // The result holds zero to four positions and is also used as the neighbour function for
        // RailSpan.
        final List<BlockPos> rails = new ArrayList<>(4);

        for (final var direction : Direction.Plane.HORIZONTAL) {
            final BlockPos neighborPos = pos.relative(direction);
            if (level.getBlockState(neighborPos).getBlock() instanceof RailBlock) rails.add(neighborPos);
        }

        return rails;
    }

    @Override
    protected void onPlace(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState oldState,
            final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The new span is checked on the next tick.
        if (!oldState.is(state.getBlock())) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        // Re-check the spans through this rail and its rail neighbours and
        // break the rails the check drops.
        final List<BlockPos> rails = linkedRails(level, pos);
        // The rail itself is checked first, followed by its rail neighbours.
        rails.add(0, pos);

        for (final BlockPos start : rails) {
            // A start may already have been destroyed by an earlier check in this loop, and then
            // it is skipped.
            if (!(level.getBlockState(start).getBlock() instanceof RailBlock)) continue;

            // The maximum span is read from the stats manager on each tick.
            final RailSpan.Verdict<BlockPos> verdict = RailSpan.check(
                    start,
                    candidate -> kind(level, candidate),
                    candidate -> linkedRails(level, candidate),
                    ShuttlesStatsManager.INSTANCE.railMaxSpan());

            for (final BlockPos doomed : verdict.drop()) {
                // Destroying with drops notifies the neighbours, whose updateShape calls schedule
                // their own span checks.
                level.destroyBlock(doomed, true);
            }
        }
    }

    @Override
    public BlockEntity newBlockEntity(
            final BlockPos pos, final BlockState state) {
        return new RailBlockEntity(pos, state);
    }
}
