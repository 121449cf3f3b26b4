package io.github.velvonor.mc.servus.shuttles.field;

/**
 * How far a head reaches out from its rails. Pure on purpose.
 */
public final class FieldRadius {
    private FieldRadius() {
    }

    /**
     * The base radius plus upgrades, never past the larger of base and max.
     */
    public static int of(int base, int max, int upgrades) {
        int floor = Math.max(0, base);
        // Negative base and upgrades count as 0. A max below base leaves base as the ceiling.
        // Example: base 2, max 5, upgrades 4 gives 5.
        return Math.min(Math.max(floor, max), floor + Math.max(0, upgrades));
    }

    /**
     * How many radius upgrades fit between {@code base} and the configured ceiling.
     */
    public static int maxUpgrades(int base, int max) {
        // Example: base 2, max 5 gives 3. max ≤ base gives 0.
        return Math.max(0, max - Math.max(0, base));
    }
}
