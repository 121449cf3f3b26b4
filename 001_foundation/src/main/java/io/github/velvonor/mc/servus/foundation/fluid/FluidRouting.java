package io.github.velvonor.mc.servus.foundation.fluid;

import io.github.velvonor.mc.servus.foundation.flow.WaterFilling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Capability-free fluid routing over generic substance keys. */
public final class FluidRouting {

    private FluidRouting() {}

    /** A stored quantity of one substance. */
    public record Offer<K>(K key, int amount) {}

    /** Origin of a fluid transfer. */
    public interface Source<K> {

        /** Offered contents; null, null key or amount &le; 0 means nothing offered. */
        Offer<K> offer();

        /** Drain up to {@code amount} of {@code key}; returns drained. */
        int drain(K key, int amount);
    }

    /** Target of a fluid transfer. */
    @FunctionalInterface
    public interface Sink<K> {

        /** Accept up to {@code amount} of {@code key}; returns accepted. */
        int fill(K key, int amount, boolean simulate);
    }

    /**
     * Routes supply to demand, grouping by key. Sinks that can hold none of
     * the present keys are assigned no supply and therefore offer no demand.
     *
     * @return amount moved
     */
    public static <K> int route(List<? extends Source<K>> sources,
                                List<? extends Sink<K>> sinks) {
        if (sources.isEmpty() || sinks.isEmpty()) return 0;

        // Amount each source still has on offer, drawn down as it is drained.
        int[] remaining = new int[sources.size()];
        // Sources with nothing on offer keep a remaining of 0, so deliver never draws on them.
        Map<K, Supply<K>> supplies = collectSupplies(sources, remaining);
        if (supplies.isEmpty()) return 0;

        // Each sink joins at most one supply, the first key in source order that it simulates
        // accepting. It offers no demand for any later key.
        assignSinks(sinks, supplies);

        int moved = 0;
        // Keys are routed in the order they first appeared among the sources.
        for (Supply<K> supply : supplies.values()) {
            moved += routeSupply(supply, sources, remaining, sinks);
        }
        return moved;
    }

    private static final class Supply<K> {
        final K key;
        final List<Integer> sources = new ArrayList<>();
        final List<Integer> sinks = new ArrayList<>();
        final List<Integer> demands = new ArrayList<>();
        /**
         * The total is a long because the summed offers can exceed int. It is clamped back
         * wherever it is passed on as an amount.
         */
        long total;

        Supply(K key) {
            this.key = key;
        }
    }

    /** Groups the offered amounts into per-key supplies. */
    private static <K> Map<K, Supply<K>> collectSupplies(List<? extends Source<K>> sources,
                                                        int[] remaining) {
        Map<K, Supply<K>> supplies = new LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            Offer<K> offer = sources.get(i).offer();
            if (offer == null || offer.key() == null || offer.amount() <= 0) {
                continue;
            }
            remaining[i] = offer.amount();
            // Sources offering the same key are pooled into one supply and kept in list order.
            Supply<K> supply = supplies.computeIfAbsent(offer.key(), Supply::new);
            supply.sources.add(i);
            supply.total += offer.amount();
        }
        return supplies;
    }

    /** Assigns each sink to the first supply (insertion order) it can accept. */
    private static <K> void assignSinks(List<? extends Sink<K>> sinks, Map<K, Supply<K>> supplies) {
        for (int j = 0; j < sinks.size(); j++) {
            Sink<K> sink = sinks.get(j);
            for (Supply<K> supply : supplies.values()) {
                // The sink's demand is its simulated fill against the whole supply, clamped to
                // int.
                int demand = sink.fill(supply.key, clamp(supply.total), true);
                if (demand > 0) {
                    supply.sinks.add(j);
                    supply.demands.add(demand);
                    break;
                }
            }
        }
    }

    /** Fair-shares one supply across its sinks, then tops up in route order. */
    private static <K> int routeSupply(Supply<K> supply, List<? extends Source<K>> sources,
                                       int[] remaining, List<? extends Sink<K>> sinks) {
        if (supply.sinks.isEmpty()) return 0;

        int[] demand = new int[supply.sinks.size()];
        long totalDemand = 0L;
        for (int k = 0; k < demand.length; k++) {
            demand[k] = supply.demands.get(k);
            totalDemand += demand[k];
        }
        // The budget is the smaller of total demand and supply, clamped to int.
        int[] allocation = WaterFilling.allocate(demand,
                clamp(Math.min(totalDemand, supply.total)));

        int[] filled = new int[demand.length];
        int moved = 0;
        // Every sink first receives its fair share before any top-up.
        for (int k = 0; k < demand.length; k++) {
            filled[k] = deliver(supply, sources, remaining,
                    sinks.get(supply.sinks.get(k)), allocation[k]);
            moved += filled[k];
        }

        // Top up sinks left short after the fair share, in route order.
        for (int k = 0; k < demand.length; k++) {
            // Sources that the first pass emptied have a remaining of 0 and are skipped here.
            int wanted = demand[k] - filled[k];
            if (wanted > 0) {
                moved += deliver(supply, sources, remaining,
                        sinks.get(supply.sinks.get(k)), wanted);
            }
        }
        return moved;
    }

    /**
     * Draws from the supply's sources, in order, into one sink. Drains only
     * what the sink accepts and fills only what was actually drained; a
     * source that drains nothing is skipped for the rest of the routing pass.
     */
    private static <K> int deliver(Supply<K> supply, List<? extends Source<K>> sources,
                                   int[] remaining, Sink<K> sink, int wanted) {
        int filled = 0;
        for (int index : supply.sources) {
            if (wanted <= 0) break;
            // The take is bounded by what this source still has on offer.
            int take = Math.min(wanted, remaining[index]);
            if (take <= 0) {
                continue;
            }

            // A simulated fill comes first so the source is drained only by what the sink would
            // take.
            int accepted = sink.fill(supply.key, take, true);
            if (accepted <= 0) {
                // The sink is full.
                break;
            }

            int drained = sources.get(index).drain(supply.key, Math.min(accepted, take));
            if (drained <= 0) {
                // The source refused what it offered; skip it from now on.
                remaining[index] = 0;
                continue;
            }

            // Remaining is shared across sinks and both passes, so later deliveries see this
            // draw-down.
            remaining[index] -= drained;
            wanted -= drained;
            filled += sink.fill(supply.key, drained, false);
        }
        return filled;
    }

    /**
     * Negative values become 0 and values above Integer.MAX_VALUE become Integer.MAX_VALUE. For
     * example, clamp(3_000_000_000L) returns 2147483647.
     */
    private static int clamp(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value));
    }
}
