package io.github.velvonor.mc.servus.foundation.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Strategy for the sneak-placement assists — {@link PlacementAssists} holds the mechanics, an assist the policy.
 *
 * <p>An implementation decides which blocks form a run and which direction the run is extended in.</p>
 */
public interface PlacementAssist {

    /** Whether sneaking on {@code clicked} starts an assisted placement; by default any run block does. */
    default boolean isStart(Level level, BlockPos clicked, ItemStack stack) {
        // Override this when starting an assisted placement needs more than run membership.
        return isRun(level, clicked, stack);
    }

    /** Whether the block at {@code pos} is part of the run, so the walk continues past it. */
    boolean isRun(Level level, BlockPos pos, ItemStack stack);

    /** The direction the run is extended in from the hit block. */
    Direction direction(Level level, BlockHitResult hit, ItemStack stack);
}
