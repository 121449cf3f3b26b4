package io.github.velvonor.mc.servus.foundation.placement;

import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Runs sneak-placement assists: walking a run past the clicked block and resolving where the assisted placement
 * lands and against which face. Pure apart from the level reads it is passed.
 */
public final class PlacementAssists {

    private PlacementAssists() {}

    /** A decided assisted placement: the position that is about to become a part and the face to place against. */
    public record Target(BlockPos pos, Direction direction) {

        /** A placement context clicking the neighbour behind {@link #pos} on {@link #direction}'s face, so the
         *  placement lands on {@link #pos}. */
        public BlockPlaceContext context(BlockPlaceContext original) {
            // For example, pos (0,5,0) with UP clicks the top face of (0,4,0), so the block lands
            // on (0,5,0).
            return BlockPlaceContext.at(original, pos.relative(direction.getOpposite()), direction);
        }
    }

    /**
     * Whether the placement is an assisted one: a player actively sneaking while placing against a block the assist
     * accepts by its {@link PlacementAssist#isStart start contract}.
     */
    public static boolean applies(BlockPlaceContext context, PlacementAssist assist) {
        Player player = context.getPlayer();
        // A context without a player never uses the assist.
        return player != null && player.isSecondaryUseActive()
                && assist.isStart(context.getLevel(), hitPos(context), context.getItemInHand());
    }

    /**
     * Where an assisted placement lands: the first non-run cell walking from the hit block in the assist's
     * direction, provided it is inside the build height and world border, usable by the player and replaceable.
     * Empty when that cell is blocked or the configured reach runs out first.
     */
    public static Optional<Target> target(BlockPlaceContext context, PlacementAssist assist) {
        Level level = context.getLevel();
        BlockHitResult hit = hitResult(context);
        Direction direction = assist.direction(level, hit, context.getItemInHand());
        BlockPos clicked = hit.getBlockPos();
        Player player = context.getPlayer();

        // The walk starts one step past the hit block, so the hit block is never the target. Reach
        // is read from config on each call.
        Optional<RunWalk.Cell> end = RunWalk.walk(cell(clicked), cell(direction),
                cell -> assist.isRun(level, pos(cell), context.getItemInHand()),
                cell -> {
                    BlockPos pos = pos(cell);
                    Target target = new Target(pos, direction);
                    // canBeReplaced is checked with the target context, so replacement rules see
                    // the assisted click rather than the original one.
                    return !level.isOutsideBuildHeight(pos)
                            && level.getWorldBorder().isWithinBounds(pos)
                            && (player == null || player.mayUseItemAt(pos, direction, context.getItemInHand()))
                            && level.getBlockState(pos).canBeReplaced(target.context(context));
                },
                ServusFoundationConfig.placementAssistReach());
        return end.map(cell -> new Target(pos(cell), direction));
    }

    /**
     * Runs {@code place} against the plain context when the assist does not {@link #applies apply}, otherwise
     * against the {@link Target#context target context}; an assisted placement without a {@link #target} fails.
     */
    public static InteractionResult place(BlockPlaceContext context, PlacementAssist assist,
            Function<BlockPlaceContext, InteractionResult> place) {
        if (!applies(context, assist)) return place.apply(context);
        // A failed target returns FAIL instead of falling back, so a sneak-place never drops the
        // block at the plain clicked spot.
        return target(context, assist).map(t -> place.apply(t.context(context))).orElse(InteractionResult.FAIL);
    }

    /**
     * The direction along a straight run of {@code connections} the hit points toward, or empty; see
     * {@link StraightAxis#along}.
     */
    public static Optional<Direction> alongRun(int connections, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        // Subtracting the block origin gives the hit offset inside the block, 0..1 per axis.
        OptionalInt side = StraightAxis.along(connections, hit.getDirection().ordinal(),
                hit.getLocation().x - pos.getX(),
                hit.getLocation().y - pos.getY(),
                hit.getLocation().z - pos.getZ());
        // StraightAxis returns Direction ordinals, so values() maps the side straight back to a
        // Direction.
        return side.isPresent() ? Optional.of(Direction.values()[side.getAsInt()]) : Optional.empty();
    }

    private static BlockPos hitPos(BlockPlaceContext context) {
        return hitResult(context).getBlockPos();
    }

    private static BlockHitResult hitResult(BlockPlaceContext context) {
        // When the click replaces the clicked block, that block was hit. Otherwise getClickedPos
        // is the neighbour, so stepping back against the face recovers the hit block.
        return new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
                context.replacingClickedOnBlock()
                        ? context.getClickedPos()
                        : context.getClickedPos().relative(context.getClickedFace().getOpposite()),
                context.isInside());
    }

    private static RunWalk.Cell cell(BlockPos pos) {
        return new RunWalk.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    private static RunWalk.Cell cell(Direction direction) {
        return new RunWalk.Cell(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    private static BlockPos pos(RunWalk.Cell cell) {
        return new BlockPos(cell.x(), cell.y(), cell.z());
    }
}
