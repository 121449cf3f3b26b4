package io.github.velvonor.mc.servus.foundation.graph;

/**
 * A position in an abstract node network: three integer coordinates and no notion of blocks, chunks or
 * levels. Two positions are adjacent when they differ by one along a single axis.
 */
public record NodePos(int x, int y, int z) {

    /** The adjacent position on {@code side}. */
    public NodePos relative(Side side) {
        // No range check; int coordinates wrap on overflow, so x = Integer.MAX_VALUE plus one
        // gives Integer.MIN_VALUE.
        return new NodePos(x + side.dx(), y + side.dy(), z + side.dz());
    }
}
