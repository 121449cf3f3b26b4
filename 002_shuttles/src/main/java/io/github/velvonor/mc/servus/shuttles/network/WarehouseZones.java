package io.github.velvonor.mc.servus.shuttles.network;

import io.github.velvonor.mc.servus.shuttles.zone.PutAwayPlan;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

/**
 * The warehouse's zone memory and its answers to zone questions — assignment, the
 * put-away tiers, and the browsing views. Forwards to {@link PutAwayPlan} and
 * {@link ZoneDefinition}.
 */
final class WarehouseZones {

    /** The zone of every node that has one, keyed by position. */
    private final Map<BlockPos, ZoneDefinition> zoneOf = new LinkedHashMap<>();

    /**
     * Null clears the entry, so the map never holds null and zoneOf returning null means no zone.
     */
    void set(BlockPos pos, ZoneDefinition definition) {
        if (definition == null) zoneOf.remove(pos);
        else zoneOf.put(pos, definition);
    }

    ZoneDefinition zoneOf(BlockPos pos) {
        return zoneOf.get(pos);
    }

    void remove(BlockPos pos) {
        zoneOf.remove(pos);
    }

    void absorb(WarehouseZones other) {
        // On a merge, the other side's zone wins for a position present in both.
        zoneOf.putAll(other.zoneOf);
    }

    void clear() {
        zoneOf.clear();
    }

    /** The item's tag ids as strings. */
    private static Set<String> tagsOf(ItemKey key) {
        // Builds a one-item stack only to read the item's tags.
        return key.stack(1).typeHolder().tags()
                .map(tag -> tag.location().toString()).collect(Collectors.toSet());
    }

    /** The put-away tiers for an item over the given sources that carry a zone filter. */
    PutAwayPlan.Tiers<BlockPos> tiers(ItemKey key, Set<BlockPos> sources) {
        Map<BlockPos, PutAwayPlan.Filter<ItemKey>> filtered = new LinkedHashMap<>();
        for (var entry : zoneOf.entrySet()) {
            // Zones with an empty filter are left out here; targets counts them as general.
            if (!entry.getValue().filter().isEmpty() && sources.contains(entry.getKey())) {
                filtered.put(entry.getKey(), entry.getValue().filter().toPure());
            }
        }
        return PutAwayPlan.tiers(key, filtered, WarehouseZones::tagsOf);
    }

    /** The zone name of the first matched source, exact tier first. */
    String matchedZone(PutAwayPlan.Tiers<BlockPos> tiers) {
        var name = firstZoneName(tiers.exact());
        // Null when no exact or tag-matched source has a zone.
        return name != null ? name : firstZoneName(tiers.byTag());
    }

    private String firstZoneName(Set<BlockPos> blocks) {
        for (BlockPos pos : blocks) {
            ZoneDefinition zone = zoneOf.get(pos);
            if (zone != null) return zone.name();
        }
        return null;
    }

    /** The put-away targets; sources without a filtered zone count as general. */
    List<List<BlockPos>> targets(PutAwayPlan.Tiers<BlockPos> tiers,
                                 Set<BlockPos> sources, List<BlockPos> holders) {
        Set<BlockPos> general = new LinkedHashSet<>();
        for (BlockPos pos : sources) {
            ZoneDefinition zone = zoneOf.get(pos);
            // A source with no zone or an empty filter takes any item.
            if (zone == null || zone.filter().isEmpty()) general.add(pos);
        }
        return PutAwayPlan.targets(tiers, general, holders);
    }

    /** Node count per zone key, sorted by key. */
    Map<String, Integer> blockCounts() {
        // The TreeMap keeps keys sorted, which also orders the summaries.
        Map<String, Integer> counts = new TreeMap<>();
        for (ZoneDefinition zone : zoneOf.values()) {
            counts.merge(zone.key(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Per-zone rollup for browsing: display name, block count, and the filters' item
     * names and tags, deduplicated.
     */
    List<WarehouseNetwork.ZoneSummary> summaries() {
        List<WarehouseNetwork.ZoneSummary> list = new ArrayList<>();
        for (String key : blockCounts().keySet()) {
            list.add(summary(key));
        }
        return list;
    }

    private WarehouseNetwork.ZoneSummary summary(String key) {
        // The key is shown only if no zone matches; every key from summaries has at least one
        // node.
        String display = key;
        int blocks = 0;
        Set<String> items = new LinkedHashSet<>();
        Set<String> tags = new LinkedHashSet<>();
        for (ZoneDefinition zone : zoneOf.values()) {
            if (!zone.key().equals(key)) continue;
            blocks++;
            // Several definitions may share a key; the name of the last one in insertion order is
            // shown.
            display = zone.name();
            items.addAll(zone.filter().itemNames());
            tags.addAll(zone.filter().tags());
        }
        return new WarehouseNetwork.ZoneSummary(
                key, display, blocks, List.copyOf(items), List.copyOf(tags));
    }
}
