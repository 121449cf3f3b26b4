package io.github.velvonor.mc.servus.foundation.machine;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Double-block (upper/lower half) helpers for machines taller than one block: upper-half detection,
 * placement, keeping the halves together, breaking both at once, and forwarding UPPER-half wrench
 * use to the lower half.
 */
public final class TwoHalves {

    /** The standard double-block half property. */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private TwoHalves() { }

    /** Whether the state is the UPPER half. */
    public static boolean isUpper(BlockState state) {
        // getValue throws for a state without HALF, so only states of a two-half block belong
        // here.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER;
    }

    /** The position of the lower half: the pos itself, or one below an upper half. */
    public static BlockPos lowerPos(BlockState state, BlockPos pos) {
        return isUpper(state) ? pos.below() : pos;
    }

    /** Whether there is room (a replaceable spot) for the upper half above the context pos. */
    public static boolean canPlace(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Rejects the top build row, where the upper half would sit above the world.
        return pos.getY() < level.getMaxY()
                && level.getBlockState(pos.above()).canBeReplaced(context);
    }

    /** Place the upper half above a freshly placed lower half. */
    public static void placeUpper(Level level, BlockPos pos, BlockState upper) {
        // UPDATE_ALL so neighbours are told and clients see the new half.
        level.setBlock(pos.above(), upper, Block.UPDATE_ALL);
    }

    /**
     * Keep the two halves mutually supporting: the kept state when the updated neighbour is the
     * matching half across {@code direction}, air when the partner half is missing, and
     * {@code null} for any unrelated direction.
     */
    public static BlockState keepTogether(Block block, BlockState state, Direction direction,
                                          BlockState neighbour) {
        boolean upper = isUpper(state);
        // A lower half only reacts to the block above it, an upper half only to the one below.
        if (direction != (upper ? Direction.DOWN : Direction.UP)) {
            return null;
        }
        // The partner must be the same block with the opposite half; two stacked lower halves do
        // not hold each other up.
        return neighbour.is(block) && isUpper(neighbour) != upper
                ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * When the UPPER half is broken on the server by a creative player or without the right tool,
     * the lower half is removed without drops, with the block-break effect.
     */
    public static void breakPartner(Block block, Level level, BlockPos pos, BlockState state,
                                    Player player) {
        // && binds tighter than ||, so this returns for survival breaks with the right tool, which
        // drop normally; creative and wrong-tool breaks go on.
        if (level.isClientSide() || !isUpper(state)
                || !player.isCreative() && player.hasCorrectToolForDrops(state, level, pos)) {
            return;
        }
        BlockPos lowerPos = pos.below();
        BlockState lower = level.getBlockState(lowerPos);
        // Only this block's lower half is cleared; an unrelated block below is left alone.
        if (lower.is(block) && !isUpper(lower)) {
            // Replacing the half with air directly rather than destroying it is what leaves it
            // without drops.
            level.setBlock(lowerPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | 32);
            // Uses the lower half's state id so the effect matches the block that vanished.
            level.levelEvent(player, 2001, lowerPos, Block.getId(lower));
        }
    }

    /**
     * Wrench the whole machine regardless of which half is clicked: an UPPER-half click is forwarded
     * to the lower half (via {@code lowerWrench}), keeping the click location.
     */
    public static InteractionResult forwardWrench(UseOnContext context, BlockState state,
                                                  BiFunction<UseOnContext, BlockState, InteractionResult> lowerWrench) {
        // A click without a player goes through unchanged, since the forwarded context below is
        // built from the player.
        if (!isUpper(state) || context.getPlayer() == null) {
            return lowerWrench.apply(context, state);
        }
        BlockPos lowerPos = context.getClickedPos().below();
        // Click location and face are kept; only the block position moves down one, so the wrench
        // acts on the lower half.
        BlockHitResult hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
                lowerPos, context.isInside());
        return lowerWrench.apply(
                new UseOnContext(context.getPlayer(), context.getHand(), hit),
                context.getLevel().getBlockState(lowerPos));
    }
}
