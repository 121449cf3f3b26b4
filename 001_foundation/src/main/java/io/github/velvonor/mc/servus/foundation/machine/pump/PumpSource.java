package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * Water-source rule of the pumps: the source is infinite when there is a
 * source below and at least the required number of horizontal source
 * neighbours.
 */
public final class PumpSource {

    private PumpSource() {}

    public static boolean isInfinite(boolean sourceBelow, boolean[] horizontalSources, int required) {
        // Example: with required 2, sources north and east give true. With no source below the
        // result is always false.
        return sourceBelow && count(horizontalSources) >= required;
    }

    public static int count(boolean[] horizontalSources) {
        // Counts the true entries; an empty array gives 0.
        int sources = 0;
        for (boolean source : horizontalSources) {
            if (source) sources++;
        }
        return sources;
    }
}
