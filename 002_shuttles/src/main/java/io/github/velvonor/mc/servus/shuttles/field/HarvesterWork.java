package io.github.velvonor.mc.servus.shuttles.field;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The field worker's hands: reading a plot off the world and carrying out a plot order.
 */
public final class HarvesterWork {

    private HarvesterWork() {
    }

    /**
     * The plot as it stands. A crop answers about itself: maturity comes from the block, not from remembering what was planted. A clear
     * plot is plantable over farmland, tillable over dirt or grass, and blocked otherwise.
     */
    public static PlotState classify(Level level, BlockPos plot, BlockState state) {
        // Crops are checked before isClear, so a planted plot reports its growth instead of
        // BLOCKED.
        if (state.getBlock() instanceof CropBlock crop) {
            return crop.isMaxAge(state) ? PlotState.RIPE : PlotState.GROWING;
        } else if (!isClear(state)) {
            return PlotState.BLOCKED;
        }

        // The ground is read only for a clear plot.
        BlockState below = level.getBlockState(plot.below());
        if (below.is(Blocks.FARMLAND)) {
            return PlotState.PLANTABLE;
        } else {
            return isTillable(below) ? PlotState.TILLABLE : PlotState.BLOCKED;
        }
    }

    public static PlotState classify(Level level, BlockPos plot) {
        return classify(level, plot, level.getBlockState(plot));
    }

    /**
     * Free ground the worker may take: air, or a replaceable block without fluid (tall grass, flowers).
     */
    public static boolean isClear(BlockState state) {
        return state.isAir() || (state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    /** Breaks the replaceable block already verified by {@link #isClear}, without drops. */
    private static void clear(ServerLevel level, BlockPos plot) {
        // Air is left alone. Anything else, such as tall grass, is broken without drops.
        if (!level.getBlockState(plot).isAir()) {
            level.destroyBlock(plot, false);
        }
    }

    /** What a hoe turns into farmland here: dirt or grass. */
    public static boolean isTillable(BlockState ground) {
        return ground.is(Blocks.DIRT) || ground.is(Blocks.GRASS_BLOCK);
    }

    /** What the crop would drop, rolled without breaking it. */
    public static List<ItemStack> rollDrops(ServerLevel level, BlockPos plot) {
        // No block entity is passed. Only the state and position shape the roll.
        return Block.getDrops(level.getBlockState(plot), level, plot, null);
    }

    /** Removes the crop without dropping anything; the drops come from {@link #rollDrops}. */
    public static void breakCrop(ServerLevel level, BlockPos plot) {
        // Drops are off so the crop does not yield twice on top of rollDrops.
        level.destroyBlock(plot, false);
    }

    /**
     * Turns the ground under a clear plot into farmland and plays the hoe sound.
     */
    public static boolean till(ServerLevel level, BlockPos plot) {
        BlockPos ground = plot.below();
        // Both checks run before anything changes, so a refused till leaves the world untouched.
        if (!isClear(level.getBlockState(plot))
                || !isTillable(level.getBlockState(ground))) {
            return false;
        }

        // The plot is emptied first so nothing replaceable is left standing on the new farmland.
        clear(level, plot);
        level.setBlockAndUpdate(ground, Blocks.FARMLAND.defaultBlockState());
        // With a null player the sound goes to every nearby player.
        level.playSound(null, ground, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1f, 1f);
        return true;
    }

    /** Plants the crop the item places, if it is a crop block item and the crop can survive on a clear plot. */
    public static boolean plant(ServerLevel level, BlockPos plot, ItemStack cropItem) {
        if (!(cropItem.getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof CropBlock crop)) {
            return false;
        }

        BlockState state = crop.defaultBlockState();
        // canSurvive also looks at the ground below, so a clear plot over unsuitable ground is
        // refused.
        if (!isClear(level.getBlockState(plot))
                || !state.canSurvive(level, plot)) {
            return false;
        }

        clear(level, plot);
        level.setBlockAndUpdate(plot, state);
        level.playSound(null, plot, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1f, 1f);
        return true;
    }
}
