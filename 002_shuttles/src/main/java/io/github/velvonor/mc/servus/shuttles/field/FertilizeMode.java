package io.github.velvonor.mc.servus.shuttles.field;

/**
 * When a field gets fertilized.
 */
public enum FertilizeMode {
    /** Not at all. */
    OFF,
    /** The growing plots that were not fed yet. */
    AFTER_PLANTING,
    /** All growing plots, while the ripe share stays below the set percentage. */
    UNTIL_RIPE;

    private static final FertilizeMode[] VALUES = values();

    public static FertilizeMode byId(int id) {
        // Ids are ordinals, so the constant order must not change; unknown ids fall back to OFF.
        return id >= 0 && id < VALUES.length ? VALUES[id] : OFF;
    }
}
