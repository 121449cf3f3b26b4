package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.transfer.FluidView;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.FarmlandWaterManager;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Lays out the field gametests: rails on stone, field heads, crops, and helpers that read the head from the outside.
 */
final class FieldFixtures {
  private FieldFixtures() {
  }

  /**
   * Stone under the rail, the rail itself shape-updated.
   */
  static void rail(GameTestHelper helper, BlockPos pos, Block rail) {
    WarehouseFixtures.stone(helper, pos.below());
    // Stone goes below first. The shape is then computed from the neighbours at the absolute
    // position, so the rail joins rails placed before it.
    helper.setBlock(pos, Block.updateFromNeighbourShapes(rail.defaultBlockState(), helper.getLevel(), helper.absolutePos(pos)));
  }

  static void farmRail(GameTestHelper helper, BlockPos pos) {
    rail(helper, pos, ServusShuttlesBlocks.FARM_RAIL.get());
  }

  /**
   * A field head.
   */
  static FieldHeadBlockEntity head(GameTestHelper helper, BlockPos pos) {
    helper.setBlock(pos, ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
    return helper.getBlockEntity(pos, FieldHeadBlockEntity.class);
  }

  /**
   * A crop of the given age on farmland.
   */
  static void crop(GameTestHelper helper, BlockPos pos, Block crop, int age) {
    // Farmland goes in before the crop so it has soil under it.
    helper.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState());
    // Only crop blocks work here; any other block fails the cast.
    helper.setBlock(pos, ((CropBlock) crop).getStateForAge(age));
  }

  /**
   * Whether NeoForge holds a water ticket for the block, looked up at its absolute position.
   */
  static boolean wet(GameTestHelper helper, BlockPos pos) {
    // The ticket lookup uses level coordinates, hence the absolute position.
    return FarmlandWaterManager.hasBlockWaterTicket(helper.getLevel(), helper.absolutePos(pos));
  }

  static FluidView fluid(GameTestHelper helper, BlockPos pos) {
    // The fluid handler is looked up on the head's top face.
    return FluidView.of(helper.getLevel().getCapability(Capabilities.Fluid.BLOCK,
        helper.absolutePos(pos), Direction.UP));
  }

  static void water(FieldHeadBlockEntity head) {
    // 4000 millibuckets is four buckets of water.
    Transfer.fill(head.fluidHandler(), new FluidStack(Fluids.WATER, 4000), false);
  }
}
