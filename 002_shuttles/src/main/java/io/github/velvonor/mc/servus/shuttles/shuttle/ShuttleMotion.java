/*
 * Tracks a shuttle along a fixed, non-empty node path. The position is the index of the last node
 * passed plus fractional progress toward the next one. advance spends a distance across nodes and
 * can be held at a node by a predicate. position interpolates world coordinates, and arrived
 * becomes true at the last index.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntPredicate;

public final class ShuttleMotion {
    private final List<NodePos> path;
    private int segment;
    private double progress;
    private boolean held;

    public ShuttleMotion(List<NodePos> path) {
        if (path.isEmpty()) throw new IllegalArgumentException("path must not be empty");
        // Stores an immutable copy, so changes to the caller's list do not move the shuttle.
        this.path = List.copyOf(path);
    }

    public static ShuttleMotion parked(NodePos at) {
        return new ShuttleMotion(List.of(at));
    }

    public static ShuttleMotion restored(List<NodePos> path, int segment, double progress) {
        ShuttleMotion motion = new ShuttleMotion(path);
        motion.segment = Math.clamp(segment, 0, path.size() - 1);
        // Progress is kept below 1 so a restored shuttle never sits exactly on the next node. It
        // is 0 once arrived.
        motion.progress = motion.arrived() ? 0 : Math.clamp(progress, 0.0, 0.999);
        return motion;
    }

    public List<NodePos> remaining() {
        // A view from the current node to the end.
        return path.subList(Math.min(segment, path.size() - 1), path.size());
    }

    public List<NodePos> path() {
        return path;
    }

    public int segment() {
        return segment;
    }

    public double progress() {
        return progress;
    }

    public NodePos start() {
        return path.get(0);
    }

    public NodePos end() {
        return path.get(path.size() - 1);
    }

    public boolean arrived() {
        return segment >= path.size() - 1;
    }

    public NodePos currentNode() {
        return arrived() ? end() : path.get(segment);
    }

    public boolean advance(double blocks) {
        return advance(blocks, seg -> true);
    }

    /**
     * mayStart is tested only at a node, where progress is 0. A refusal stops the advance and sets
     * held. For example, progress 0.6 plus 1.0 block crosses one node and ends at progress 0.6.
     */
    public boolean advance(double blocks, IntPredicate mayStart) {
        held = false;
        double left = blocks;
        while (left > 0 && !arrived()) {
            if (progress == 0 && !mayStart.test(segment)) {
                held = true;
                break;
            }
            double room = 1.0 - progress;
            if (left >= room) {
                left -= room;
                segment++;
                progress = 0;
            } else {
                progress += left;
                left = 0;
            }
        }
        return arrived();
    }

    public boolean held() {
        return held;
    }

    public void skipTo(int index) {
        if (index < 0 || index >= path.size()) throw new IndexOutOfBoundsException(index);
        segment = index;
        progress = 0;
    }

    /**
     * Linear interpolation: progress 0.25 from (0,64,0) to (1,64,0) gives (0.25,64,0).
     */
    public double[] position() {
        if (arrived()) {
            NodePos end = end();
            return new double[]{end.x(), end.y(), end.z()};
        }
        NodePos from = path.get(segment);
        NodePos to = path.get(segment + 1);
        return new double[]{
                from.x() + (to.x() - from.x()) * progress,
                from.y() + (to.y() - from.y()) * progress,
                from.z() + (to.z() - from.z()) * progress,
        };
    }

    /**
     * Starts at the head of the reversed path, so the current segment and progress are not kept.
     */
    public ShuttleMotion reverse() {
        List<NodePos> back = new ArrayList<>(path);
        Collections.reverse(back);
        return new ShuttleMotion(back);
    }
}
