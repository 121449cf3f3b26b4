// Stand-in for NeoForge's DynamicBlockStateModel: only what Servus calls.
// A model whose parts depend
// on the level around it; without a level it has no parts.
package net.neoforged.neoforge.client.model;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface DynamicBlockStateModel extends BlockStateModel {
  @Override
  default void collectParts(RandomSource random, List<BlockStateModelPart> output) {}

  @Override
  void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
      List<BlockStateModelPart> output);
}
