package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.index.ReservationTally;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The warehouse reach of a data network: every ONLINE
 * {@link WarehouseNetwork} found among the data network's loaded members — a
 * {@link WarehouseControllerBlockEntity} publishes its own, a
 * {@link PackingStationBlockEntity} resolves its own, any other data
 * participant contributes none.
 */
public final class TerminalWarehouses {

    private TerminalWarehouses() {}

    /** The warehouses reachable from a data member at {@code pos}, ordered by controller position (deterministic). Empty when the holder is no data member. */
    public static List<WarehouseNetwork> reachable(ServerLevel level, BlockPos pos) {
        return DataNetworks.networkAt(level, pos).map(network -> {
            // Identity set: a controller and a packing station on the same data network can
            // resolve the same warehouse object, and it must be listed once.
            Set<WarehouseNetwork> found = Collections.newSetFromMap(new IdentityHashMap<>());
            for (var member : network.dataMembers()) {
                if (!level.isLoaded(member.pos())) continue; // never force a chunk to read a cable's far member
                var blockEntity = level.getBlockEntity(member.pos());
                Optional<WarehouseNetwork> online = Optional.empty();
                if (blockEntity instanceof WarehouseControllerBlockEntity controller) {
                    online = controller.network();
                } else if (blockEntity instanceof PackingStationBlockEntity station) {
                    online = station.network();
                }
                // Only online warehouses count.
                online.filter(warehouse -> warehouse.status() == WarehouseNetwork.Status.ONLINE).ifPresent(found::add);
            }
            var reachable = new ArrayList<>(found);
            // A warehouse without a controller position sorts last. The fixed order matters
            // because `stock` keys its cache by this list, and the same warehouses in a different
            // order would be a different key.
            reachable.sort(Comparator.comparingLong(warehouse ->
                    warehouse.controllerPos().map(BlockPos::asLong).orElse(Long.MAX_VALUE)));
            return (List<WarehouseNetwork>) reachable;
        }).orElse(List.of());
    }

    /**
     * `versions` holds two stamps per warehouse in list order: the index version, then the
     * reservation version.
     */
    private record Merged(long[] versions, List<Map.Entry<ItemKey, Long>> stock) {}

    private static final int MERGED_KEEP = 32;
    /** One merged list per distinct reach (the holder set), bounded LRU — the holders' versions tell whether a cached list is still current. */
    private static final Map<List<WarehouseNetwork>, Merged> MERGED = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<List<WarehouseNetwork>, Merged> eldest) {
            return size() > MERGED_KEEP;
        }
    };

    /** The requestable stock across a warehouse set; one warehouse needs no merge, several merge (sums per item, descending); either result is cached behind a version-stamped LRU. */
    public static List<Map.Entry<ItemKey, Long>> stock(List<WarehouseNetwork> warehouses) {
        // For two warehouses `v` is [index0, reservation0, index1, reservation1]. A change in any
        // one stamp misses the cache.
        var v = new long[warehouses.size() * 2];
        for (int i = 0; i < warehouses.size(); i++) {
            v[i * 2] = warehouses.get(i).index().version();
            v[i * 2 + 1] = warehouses.get(i).reservationVersion();
        }
        // An immutable copy is the key, so a later change to the caller's list cannot alter a
        // stored key.
        var key = List.copyOf(warehouses);
        var merged = MERGED.get(key);
        // A stale entry is not removed here; the `put` below overwrites it with the fresh list.
        if (merged != null && Arrays.equals(merged.versions(), v)) return merged.stock();
        // A single warehouse's requestable list is returned as `ReservationTally` gives it, with
        // no re-sort.
        List<Map.Entry<ItemKey, Long>> fresh = warehouses.size() == 1
                ? ReservationTally.requestable(warehouses.get(0).index().entries(), warehouses.get(0).reservedOut())
                : merge(warehouses);
        MERGED.put(key, new Merged(v, fresh));
        return fresh;
    }

    private static List<Map.Entry<ItemKey, Long>> merge(List<WarehouseNetwork> warehouses) {
        // Insertion order plus the stable sort below means equal totals keep first-seen order,
        // which is warehouse order. Example: A has 5 stone; B has 3 stone and 7 dirt. The result
        // is stone 8, then dirt 7.
        var totals = new LinkedHashMap<ItemKey, Long>();
        for (var warehouse : warehouses) {
            for (var e : ReservationTally.requestable(warehouse.index().entries(), warehouse.reservedOut())) {
                totals.merge(e.getKey(), e.getValue(), Long::sum);
            }
        }
        // The merged list is an unmodifiable snapshot, sorted by total, largest first.
        var list = new ArrayList<Map.Entry<ItemKey, Long>>(totals.size());
        totals.forEach((item, n) -> list.add(Map.entry(item, n)));
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return Collections.unmodifiableList(list);
    }
}
