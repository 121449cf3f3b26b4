package io.github.velvonor.mc.servus.shuttles.pattern;

/** How many of a {@link PatternStorageBlockEntity}'s nine lights are lit,
 *  derived from its storage fill. Empty lights nothing; any content lights at
 *  least the first lane. */
public final class PatternLights {

    public static final int LIGHTS = 9;

    private PatternLights() {}

    /** Lit lanes for {@code stored} of {@code capacity}. */
    public static int lit(int stored, int capacity) {
        if (stored <= 0 || capacity <= 0) {
            return 0;
        }
        if (stored >= capacity) {
            return LIGHTS;
        }
        // Round UP: any content must light its lane.
        int lit = (stored * LIGHTS + capacity - 1) / capacity;
        return Math.max(1, Math.min(LIGHTS, lit));
    }
}
