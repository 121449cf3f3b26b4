/*
 * Tracks in-flight wireless shipment plan ids per dimension and destination station, so the number
 * of distinct plans at a station serves as its load. The map is static and shared by every caller
 * until clear empties it.
 */
package io.github.velvonor.mc.servus.shuttles.packing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** In-flight wireless shipments per (dimension, destination station), used for
 *  least-load routing. */
public final class WirelessIncoming {

    /**
     * Stations are keyed by BlockPos.asLong and plans sit in a set, so adding the same plan twice
     * counts once.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Set<Long>>> INCOMING = new HashMap<>();

    private WirelessIncoming() {}

    public static void add(ResourceKey<Level> level, BlockPos station, long plan) {
        INCOMING.computeIfAbsent(level, k -> new HashMap<>())
                .computeIfAbsent(station.asLong(), k -> new HashSet<>())
                .add(plan);
    }

    public static void remove(ResourceKey<Level> level, BlockPos station, long plan) {
        Map<Long, Set<Long>> byStation = INCOMING.get(level);
        if (byStation == null) return;
        Set<Long> ids = byStation.get(station.asLong());
        // The station entry is dropped when its last plan leaves; removing an unknown plan changes
        // nothing.
        if (ids != null && ids.remove(plan) && ids.isEmpty()) {
            byStation.remove(station.asLong());
        }
    }

    public static int count(ResourceKey<Level> level, BlockPos station) {
        Map<Long, Set<Long>> byStation = INCOMING.get(level);
        Set<Long> ids = byStation == null ? null : byStation.get(station.asLong());
        return ids == null ? 0 : ids.size();
    }

    public static void clear() {
        INCOMING.clear();
    }
}
