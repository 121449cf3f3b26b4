// Stand-in for NeoForge's FluidTintSource: only what Servus calls.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;

public interface FluidTintSource {
  int colorInWorld(FluidState fluidState, BlockState blockState, BlockAndTintGetter level, BlockPos pos);

  int colorAsStack(FluidStack stack);
}
