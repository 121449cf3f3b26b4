package io.github.velvonor.mc.servus.shuttles.packing;

import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

/** Which station a packing order is sent to: the one whose packing point a freed
 * shuttle would reach with the shortest trip. Ties keep the first station.
 * Pure (no Minecraft types) — callers pass per-station trip lengths. */
public final class PackingStationChoice {

    /** No navigable route to a station's packing point. */
    public static final int UNREACHABLE = Integer.MAX_VALUE;

    private PackingStationChoice() {}

    /** The station with the strictly shortest {@code trip}; first wins ties.
     * Empty only when there are no candidates. */
    public static <C> Optional<C> choose(List<C> candidates, ToIntFunction<C> trip) {
        C best = null;
        int bestTrip = Integer.MAX_VALUE;
        for (C candidate : candidates) {
            int length = trip.applyAsInt(candidate);
            // The best == null test takes the first candidate even at UNREACHABLE, so a non-empty
            // list always yields a station. The strict < keeps the earlier station on ties.
            if (best == null || length < bestTrip) {
                best = candidate;
                bestTrip = length;
            }
        }
        // Empty only for an empty list. Callers must check the trip themselves to tell "only
        // unreachable stations" apart.
        return Optional.ofNullable(best);
    }
}
