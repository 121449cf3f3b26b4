package io.github.velvonor.mc.servus.shuttles.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Finds claims whose owner has gone missing, with a grace pass: a claim is only
 * reported once it has been unknown on two consecutive sweeps.
 */
public final class OrphanSweep<K> {

    /**
     * Claims that were unknown on the last sweep only; an empty set means nothing is pending.
     */
    private Set<K> suspects = new HashSet<>();

    /**
     * Returns the claims that were unknown on the previous sweep and still are; claims
     * unknown for the first time are remembered as suspects for the next sweep.
     */
    public List<K> sweep(Collection<K> claims, Predicate<K> known) {
        Set<K> unknown = new HashSet<>();
        List<K> orphans = new ArrayList<>();
        for (K claim : claims) {
            if (known.test(claim)) continue;
            // Second consecutive pass unknown: report it.
            if (suspects.contains(claim)) {
                // A claim listed twice in claims is reported twice.
                orphans.add(claim);
            } else {
                // First miss: not reported yet, only remembered for the next sweep.
                unknown.add(claim);
            }
        }
        // Replaced wholesale: a claim that is known again starts over if it ever
        // goes missing again.
        suspects = unknown;
        return orphans;
    }
}
