package io.github.velvonor.mc.servus.shuttles.field;

/**
 * Why a field controller is, or is not, working its plot. One reason at a time, most fundamental first. Whether it can work is
 * {@link #problem()}, and while it waits the display may show it as paused through {@link #whilePaused}.
 */
public enum FieldWork {
    /** Nothing linked here. */
    NOT_LINKED,
    /** Linked, but the controller is not online. */
    NO_CONTROLLER,
    /** No crop set yet. */
    NO_CROP,
    /** No harvester. */
    NO_HARVESTER,
    /** The plot cannot be reached. */
    NO_WAY,
    /** Working the plot. */
    WORKING,
    /** A harvest is due. */
    HARVEST_DUE,
    /** Not planting: waiting for the crops to ripen. */
    WAITING_RIPE,
    /** Not hydrated. */
    DRY,
    /** Ready to till or plant. */
    READY,
    /** Seeds needed, and none to plant with. */
    NO_SEEDS,
    /** Seeds needed, and a supplier is bringing them. */
    SEEDS_COMING,
    /** Seeds needed, but no supply shuttle to fetch them. */
    NO_SUPPLY_SHUTTLE,
    /** Plots planted and nothing to till or plant. */
    GROWING,
    /** Nothing plantable, tillable or growing. */
    NO_PLOTS,
    /** Waiting or growing while the harvest is paused. */
    HARVEST_PAUSED,
    /**
     * byId maps ids by ordinal, so reordering or inserting constants changes what every stored or
     * sent id means.
     */
    ;

    /** {@link #values()} allocates a fresh array on every call. */
    private static final FieldWork[] VALUES = values();

    /**
     * Where the seeds for planting stand.
     */
    public enum Seeds {
        /** Enough in the buffer. */
        BUFFERED,
        /** None buffered, but a supplier is bringing them. */
        COMING,
        /** None buffered, and no supply shuttle to fetch them. */
        NO_SHUTTLE,
        /** None buffered and none in stock. */
        NONE,
        ;

        /** Out of the facts: enough buffered; else whether any are in stock; else whether a supplier is on it. */
        public static Seeds of(boolean buffered, boolean inStock, boolean supplier) {
            // Buffered seeds win over everything else. Out of stock is NONE even when a supplier
            // is set, e.g. of(false, false, true) is NONE.
            if (buffered) {
                return BUFFERED;
            }
            if (!inStock) {
                return NONE;
            }
            return supplier ? COMING : NO_SHUTTLE;
        }
    }

    /**
     * Whether the field is held up by something the player has to fix.
     */
    public boolean problem() {
        return switch (this) {
            // Every state not listed here, the NO_* states, DRY and NO_PLOTS, counts as a problem.
            case WORKING, HARVEST_DUE, WAITING_RIPE, READY, SEEDS_COMING, GROWING, HARVEST_PAUSED -> false;
            default -> true;
        };
    }

    /**
     * For display: {@link #HARVEST_PAUSED} instead of waiting or growing while paused.
     */
    public FieldWork whilePaused(boolean paused) {
        // Only WAITING_RIPE and GROWING are swapped, so a paused WORKING still shows WORKING.
        return paused && (this == WAITING_RIPE || this == GROWING) ? HARVEST_PAUSED : this;
    }

    /** Looks up by ordinal; anything out of range is {@link #NOT_LINKED}. */
    public static FieldWork byId(int id) {
        // Any id outside 0..length-1, such as -1, gives NOT_LINKED rather than an exception.
        return id >= 0 && id < VALUES.length ? VALUES[id] : NOT_LINKED;
    }

    /**
     * The state, one fact per parameter: first the missing parts, then whether it is working or a harvest is due, then whether it is
     * planting. When planting: whether there are plots to till or plant, whether it is hydrated, and finally whether tilling or buffered
     * seeds let it go on.
     */
    public static FieldWork of(boolean linked, boolean online, boolean cropSet, boolean harvester, boolean reachable, boolean working,
            boolean harvestDue, boolean plantMode, boolean hydrated, int tillable, int plantable, int planted, Seeds seeds) {
        if (!linked) {
            return NOT_LINKED;
        } else if (!online) {
            return NO_CONTROLLER;
        } else if (!cropSet) {
            return NO_CROP;
        } else if (!harvester) {
            return NO_HARVESTER;
        } else if (!reachable) {
            return NO_WAY;
        } else if (working) {
            return WORKING;
        } else if (harvestDue) {
            return HARVEST_DUE;
        } else if (!plantMode) {
            return WAITING_RIPE;
        } else if (tillable <= 0 && plantable <= 0) {
            return planted > 0 ? GROWING : NO_PLOTS;
        } else if (!hydrated) {
            return DRY;
        } else if (tillable > 0 || seeds == Seeds.BUFFERED) {
            return READY;
        } else {
            return switch (seeds) {
                case COMING -> SEEDS_COMING;
                case NO_SHUTTLE -> NO_SUPPLY_SHUTTLE;
                // BUFFERED is caught above, so default only ever means NONE.
                default -> NO_SEEDS;
            };
        }
    }
}
