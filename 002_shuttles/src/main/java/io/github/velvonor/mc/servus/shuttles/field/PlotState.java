package io.github.velvonor.mc.servus.shuttles.field;

/**
 * What a plot is, as far as the shuttle cares.
 */
public enum PlotState {
    /** Not clear, or with ground below that is neither farmland nor tillable. */
    BLOCKED,
    /** Clear, over dirt or grass: a hoe will give it farmland. */
    TILLABLE,
    /** Clear, over farmland: a seed goes in. */
    PLANTABLE,
    /** Planted, still maturing. */
    GROWING,
    /** Grown: the crop can be harvested. */
    RIPE;

    /** From the planted and ripe flags alone, without reading a block. */
    public static PlotState of(boolean planted, boolean ripe) {
        // Ripe wins over planted. Without a block read it can never yield TILLABLE or PLANTABLE,
        // so unplanted falls to BLOCKED.
        return ripe ? RIPE : planted ? GROWING : BLOCKED;
    }
}
