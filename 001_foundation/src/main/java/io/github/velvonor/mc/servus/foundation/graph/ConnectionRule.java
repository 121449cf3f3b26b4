package io.github.velvonor.mc.servus.foundation.graph;

/** Decides whether two adjacent nodes are joined by an edge. */
@FunctionalInterface
public interface ConnectionRule<N> {

    /** {@code true} when {@code to}, sitting on {@code side} of {@code from}, should be joined to it. */
    boolean canConnect(NodePos from, N fromNode, Side side, NodePos to, N toNode);

    /** A rule that joins every pair of adjacent nodes. */
    static <N> ConnectionRule<N> always() {
        // Ignores every argument, so any two positions that both hold a node are joined.
        return (from, fromNode, side, to, toNode) -> true;
    }
}
