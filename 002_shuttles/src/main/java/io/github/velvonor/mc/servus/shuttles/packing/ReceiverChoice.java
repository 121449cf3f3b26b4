package io.github.velvonor.mc.servus.shuttles.packing;

import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * Receiver choice for the wireless in-flight ledger. Among eligible
 * receivers, prefer the one with the fewest in-flight shipments; break ties
 * deterministically by the lowest encoded {@code BlockPos}. Pure (no
 * Minecraft types): the caller supplies per-station in-flight counts and a
 * position encoder — same pattern as {@link PackingStationChoice}.
 */
public final class ReceiverChoice {

    private ReceiverChoice() {}

    /** The receiver with the strictly fewest in-flight shipments, then the
     * strictly lowest stable position; first wins only on a full tie. Empty
     * only when there are no stations. */
    public static <C> Optional<C> choose(List<C> stations,
                                         ToIntFunction<C> incoming, ToLongFunction<C> position) {
        C best = null;
        int bestCount = Integer.MAX_VALUE;
        long bestPos = Long.MAX_VALUE;
        for (C station : stations) {
            // Negative counts are clamped to 0, so a bad count of -3 ties with a real 0 and the
            // position decides between them.
            int count = Math.max(0, incoming.applyAsInt(station));
            long pos = position.applyAsLong(station);
            // The first station is always taken. After that, position only matters when counts are
            // equal, so a lower position never beats a lighter load.
            if (best == null || count < bestCount || (count == bestCount && pos < bestPos)) {
                best = station;
                bestCount = count;
                bestPos = pos;
            }
        }
        return Optional.ofNullable(best);
    }
}
