// Stand-in for Minecraft's BlockGetter: only what Servus calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.jspecify.annotations.Nullable;

public interface BlockGetter {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);

    /**
     * Minecraft's BlockGetter leaves this abstract; this stub reads the fluid from the block state
     * instead.
     */
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
}
