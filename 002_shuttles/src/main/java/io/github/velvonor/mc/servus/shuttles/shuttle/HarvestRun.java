package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** Field run state for harvesting. */
final class HarvestRun extends FieldRun {

  boolean stopPlants;
  boolean cargoFull;
  boolean keepNothing;
  boolean worked;
  boolean idle;
  boolean fetchTried;
  /** How many seeds the run carries. */
  int seedAmount;
  /** Whether the plants should be harvested at all. */
  boolean harvest = true;
  /** Counts per item id. */
  final Map<Identifier, Long> tally = new HashMap<>();

  /**
   * FleetSaves passes the shuttle profile's stack count as slots.
   */
  HarvestRun(BlockPos head, int slots) {
    super(head, slots);
  }
}
