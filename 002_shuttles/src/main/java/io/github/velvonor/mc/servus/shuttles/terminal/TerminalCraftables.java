package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * The items that can be crafted on one terminal's line, one entry per item.
 *
 * <p>Built from the line's producers ({@link CpuOrders#producers}) and cached against the
 * line's signature, so the list is only rebuilt when the producers or their recipes change.
 */
public final class TerminalCraftables {

    /** Past this many patterns per machine the signature hashes identity instead of content. */
    private static final int CONTENT_LIMIT = 64;

    /** The item list, against the signature it was built from. */
    private record Cached(List<Long> key, List<ItemStack> items) {
    }

    /**
     * Weak keys let an entry go once its network is no longer referenced elsewhere, so networks
     * that disappear do not keep their item lists alive.
     */
    private static final Map<DataNetwork, Cached> CACHE = new WeakHashMap<>();

    /** How often the list was rebuilt rather than served from the cache. */
    private static int builds;

    private TerminalCraftables() {
    }

    /** How often the list was rebuilt rather than served from the cache. */
    public static int builds() {
        return builds;
    }

    /** The line a terminal draws on, if any. */
    public static Optional<DataNetwork> line(ServerLevel level, BlockPos terminal) {
        return DataNetworks.networkAt(level, terminal);
    }

    /**
     * Every craftable item on the terminal's line, capped at {@code limit}. One stack of one
     * per item, sorted by display name.
     */
    public static List<ItemStack> of(ServerLevel level, BlockPos terminal, int limit) {
        // With no line the cache is neither read nor written.
        Optional<DataNetwork> line = line(level, terminal);
        if (line.isEmpty()) {
            return List.of();
        }
        // The producers are fetched and the signature is computed on every call; the cache only
        // spares the build.
        List<OrderBook.Producer> producers = CpuOrders.producers(level, line.get());
        List<Long> key = signature(producers);
        Cached cached = CACHE.get(line.get());
        // Signatures compare element by element, so a moved, added or removed producer, or a
        // changed pattern hash, forces a rebuild.
        if (cached == null || !cached.key().equals(key)) {
            cached = new Cached(key, build(producers));
            CACHE.put(line.get(), cached);
        }
        List<ItemStack> items = cached.items();
        // The limit must be zero or more, since a negative limit reaches subList and throws. The
        // returned sublist is a view of the cached list.
        return items.size() > limit ? items.subList(0, limit) : items;
    }

    private static List<ItemStack> build(List<OrderBook.Producer> producers) {
        builds++;
        Map<ItemKey, ItemStack> items = new LinkedHashMap<>();
        for (OrderBook.Producer producer : producers) {
            for (ProductionRecipe pattern : producer.recipes()) {
                // Only a pattern's first output is listed; patterns with no outputs add nothing.
                if (!pattern.outputs().isEmpty()) {
                    ItemStack output = pattern.outputs().get(0);
                    // The first producer to offer an item wins, and a count of one keeps the
                    // cached stack apart from the recipe's own.
                    items.putIfAbsent(ItemKey.of(output), output.copyWithCount(1));
                }
            }
        }
        List<ItemStack> sorted = new ArrayList<>(items.values());
        // The sort is stable, so items with equal names keep producer order.
        sorted.sort(Comparator.comparing(stack -> stack.getHoverName().getString()));
        // Unmodifiable, so no caller can change the list that later calls are served.
        return List.copyOf(sorted);
    }

    /**
     * Where the producers stand and a hash of their patterns: each pattern's id and its first
     * output's item and count.
     */
    private static List<Long> signature(List<OrderBook.Producer> producers) {
        // Two entries per producer: its packed position, then its pattern hash.
        List<Long> key = new ArrayList<>(producers.size() * 2);
        for (OrderBook.Producer producer : producers) {
            key.add(producer.pos().asLong());
            List<ProductionRecipe> patterns = producer.recipes();
            // The hash is seeded with the pattern count.
            long hash = patterns.size();
            if (patterns.size() > CONTENT_LIMIT) {
                // Above the limit only the list object is hashed, so a new list instance changes
                // the key while edits inside the same instance do not. For example, 65 patterns
                // hash by identity.
                hash = hash * 31 + System.identityHashCode(patterns);
            } else {
                for (ProductionRecipe pattern : patterns) {
                    // This is a base-31 running hash. One pattern gives ((1·31 + id)·31 + item)·31
                    // + count.
                    hash = hash * 31 + pattern.id().hashCode();
                    if (!pattern.outputs().isEmpty()) {
                        ItemStack output = pattern.outputs().get(0);
                        hash = hash * 31 + output.getItem().hashCode();
                        hash = hash * 31 + output.getCount();
                    }
                }
            }
            key.add(hash);
        }
        return key;
    }

    /** Whether the terminal's line can take orders. */
    public static boolean canOrder(ServerLevel level, BlockPos terminal) {
        return orderRefusal(level, terminal).isEmpty();
    }

    /**
     * Why the terminal's line cannot take orders — empty when it can.
     */
    public static String orderRefusal(ServerLevel level, BlockPos terminal) {
        Optional<DataNetwork> line = line(level, terminal);
        // A missing line and a line without processors both report "no_cpu".
        if (line.isEmpty() || CpuOrders.cpus(level, line.get()).isEmpty()) {
            return "no_cpu";
        }
        // A processor also needs a loaded crafting station among the line's producers.
        for (DataMember member : line.get().dataMembers(DataRole.PRODUCER)) {
            // Loading is checked first, so positions in unloaded chunks are skipped rather than
            // looked up.
            if (level.isLoaded(member.pos())
                    && level.getBlockEntity(member.pos()) instanceof CraftingStationBlockEntity) {
                return "";
            }
        }
        return "no_station";
    }

    /** Preview a one-off order for an encoded pattern on the terminal's line, without committing it. */
    public static OrderBook.Preview previewOneOff(ServerLevel level, BlockPos terminal, EncodedPattern pattern, int amount) {
        // A terminal without a line refuses with "no_cpu", the same code orderRefusal uses.
        return line(level, terminal)
                .map(net -> CpuOrders.previewOneOff(level, net, pattern, amount))
                .orElse(OrderBook.Preview.refused("no_cpu"));
    }

    /** Preview an order on the terminal's line, without committing it. */
    public static OrderBook.Preview preview(ServerLevel level, BlockPos terminal, ItemKey wanted, int amount) {
        return line(level, terminal)
                .map(net -> CpuOrders.preview(level, net, wanted, amount))
                .orElse(OrderBook.Preview.refused("no_cpu"));
    }
}
