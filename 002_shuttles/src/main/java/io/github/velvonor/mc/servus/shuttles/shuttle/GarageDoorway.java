package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Wraps a neighbour function so a garage's inside cell connects only to its home cell, and the
 * home cell also leads back inside.
 */
final class GarageDoorway {

  private GarageDoorway() {}

  /**
   * Inside has home as its only neighbour, and home gains inside as an extra neighbour.
   */
  static Function<NodePos, Set<NodePos>> through(Function<NodePos, Set<NodePos>> ways,
                                                 NodePos inside, NodePos home) {
    return node -> {
      if (node.equals(inside)) return Set.of(home); // the door leads out, nowhere else
      Set<NodePos> next = ways.apply(node);
      if (!node.equals(home)) return next;
      // Copied so the set from ways is left unchanged. Insertion order is kept, with inside last.
      Set<NodePos> withDoorway = new LinkedHashSet<>(next);
      withDoorway.add(inside);
      return withDoorway;
    };
  }
}
