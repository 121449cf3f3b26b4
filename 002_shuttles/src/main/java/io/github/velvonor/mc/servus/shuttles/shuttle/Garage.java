package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** A garage's live state: its doorway cell and the shuttles currently counted inside. */
final class Garage {
  final BlockPos pos;
  /** The doorway cell as the pathfinder sees it. */
  final NodePos inside;
  /** Where outbound shuttles leave from; null when there is none. */
  NodePos home;
  boolean active = true;
  final List<Shuttle> shuttles = new ArrayList<>();

  Garage(BlockPos pos) {
    this.pos = pos;
    this.inside = Conversions.toNodePos(pos);
  }

  /** The motion for a shuttle settling back inside: the doorway, or null when the garage has no home. */
  ShuttleMotion parked() {
    return home == null ? null : ShuttleMotion.parked(inside);
  }

  /**
   * The first shuttle with that slot, or null when none has it.
   */
  Shuttle inSlot(int slot) {
    for (Shuttle shuttle : shuttles) {
      if (shuttle.slot == slot) return shuttle;
    }
    return null;
  }

  /** Whether any shuttle in the garage fits the job's needs. */
  boolean fits(JobNeeds needs) {
    // False for an empty garage.
    for (Shuttle shuttle : shuttles) {
      if (needs.fits(shuttle.profile)) return true;
    }
    return false;
  }
}
