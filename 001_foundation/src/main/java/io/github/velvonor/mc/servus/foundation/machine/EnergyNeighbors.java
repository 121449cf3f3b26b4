/*
 * Keeps one NeoForge capability cache per side of a block for the energy capability of the
 * neighbouring block, so lookups follow block changes without querying the world on each call.
 * Callers build it once for a server level and position, then read one side with get or every
 * present handler with forEach.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/**
 * Energy capability of the six blocks around a machine, kept in step with the world.
 */
public final class EnergyNeighbors {

  /**
   * Indexed by Direction ordinal; the slot of the skipped side stays null.
   */
  private final BlockCapabilityCache<EnergyHandler, Direction>[] caches =
      new BlockCapabilityCache[Direction.values().length];

  public EnergyNeighbors(ServerLevel level, BlockPos pos) {
    this(level, pos, null);
  }

  /** leaves out the {@code skipped} side, if any */
  public EnergyNeighbors(ServerLevel level, BlockPos pos, Direction skipped) {
    for (var direction : Direction.values()) {
      if (direction == skipped) continue;
      // Each cache targets the neighbour and asks for its face that touches this block, hence
      // getOpposite.
      caches[direction.ordinal()] = BlockCapabilityCache.create(
          Capabilities.Energy.BLOCK, level, pos.relative(direction), direction.getOpposite());
    }
  }

  public EnergyHandler get(Direction direction) {
    var cache = caches[direction.ordinal()];
    return cache == null ? null : cache.getCapability();
  }

  public void forEach(BiConsumer<Direction, EnergyHandler> visitor) {
    for (var direction : Direction.values()) {
      var storage = get(direction);
      // Sides without a handler, and the skipped side, are passed over.
      if (storage != null) {
        visitor.accept(direction, storage);
      }
    }
  }
}
