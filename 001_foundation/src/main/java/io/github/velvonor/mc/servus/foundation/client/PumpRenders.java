package io.github.velvonor.mc.servus.foundation.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/** Shared bits of the two-block pump renderers. */
final class PumpRenders {

  private PumpRenders() {}

  /** The light of the upper half, where the moving parts sit; {@code lightCoords} without a level. */
  static int upperLight(BlockEntity pump, int lightCoords) {
    if (pump.getLevel() == null) {
      return lightCoords;
    }
    return LevelRenderer.getLightCoords(pump.getLevel(), pump.getBlockPos().above());
  }

  /** The box of the pump's block and the one above it. */
  static AABB bothHalves(BlockEntity pump) {
    BlockPos pos = pump.getBlockPos();
    return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 2, pos.getZ() + 1);
  }
}
