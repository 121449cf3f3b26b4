package io.github.velvonor.mc.servus.shuttles.shuttle.module;

/**
 * What a shuttle looks like per loadout: tier, bucketed speed and handling steps, and tool.
 */
public final class ShuttleLook {

    private ShuttleLook() {}

    /** A speed counter bucketed to its visible step (0–3). */
    public static int speedStep(int count) {
        // Counts 1–2 show step 1, 3–5 step 2, and 6 and up step 3.
        if (count <= 0) return 0;
        if (count <= 2) return 1;
        return count <= 5 ? 2 : 3;
    }

    /** A handling counter bucketed to its visible step (0–2). */
    public static int handlingStep(int count) {
        // Counts 1–3 show step 1, and 4 and up step 2.
        if (count <= 0) return 0;
        return count <= 3 ? 1 : 2;
    }

    /** Whether the tier's body has an open hold. */
    public static boolean openHold(int tier) {
        // Tier 0 and below also count as open.
        return tier <= 1;
    }

    /** Look key for one loadout, with counters bucketed to their steps. */
    public record Key(int tier, int speedStep, int handlingStep, String tool) {
        public static Key of(int tier, int speed, int handling, String tool) {
            // Speeds 3 and 5 fall in the same step, so those loadouts share one key.
            return new Key(tier, ShuttleLook.speedStep(speed), ShuttleLook.handlingStep(handling), tool);
        }
    }
}
