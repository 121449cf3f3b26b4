package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The fertilizing state of a head; {@link #of} checks the gates in order and the first that fails names the state.
 */
public enum FertilizeStatus {
    /**
     * byId maps ordinals to states, so the constant order must stay.
     */
    OFF,
    NOT_LINKED,
    NO_SPREADER,
    /** The spreaders exist but cannot be reached. */
    NO_WAY,
    WORKING,
    NO_STOCK,
    BELOW_RESERVE,
    /** The stock is above the reserve, but there is no supply shuttle. */
    NO_SUPPLY_SHUTTLE,
    /** The stock is above the reserve and a supply shuttle is there. */
    SUPPLY_COMING,
    /** Nothing needs fertilizing right now. */
    NOT_NEEDED,
    /** Fertilizer is already buffered. */
    WAITING;

    private static final FertilizeStatus[] VALUES = values();

    public static FertilizeStatus byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : OFF;
    }

    /** States that need the player's attention. */
    public boolean problem() {
        // Only these states are shown as problems; NO_STOCK and BELOW_RESERVE are not among them.
        return this == NO_SPREADER || this == NO_WAY || this == NO_SUPPLY_SHUTTLE;
    }

    /**
     * Shows NOT_NEEDED instead of a waiting state when nothing needs fertilizing; off, unlinked, working and problem
     * states stay as they are.
     */
    public FertilizeStatus whileNeeded(boolean needed) {
        // Example: WAITING or NO_STOCK with needed false becomes NOT_NEEDED, while NO_WAY stays
        // NO_WAY.
        return !needed && this != OFF && this != NOT_LINKED && this != WORKING && !problem() ? NOT_NEEDED : this;
    }

    /** The gate cascade of one head. */
    public static FertilizeStatus of(boolean on, boolean linked, boolean spreader, boolean reachable,
            boolean working, int buffered, long stock, int reserve, boolean supplier) {
        // The order decides which state shows. WAITING comes before NO_STOCK, so buffered
        // fertilizer hides an empty stock.
        if (!on) return OFF;
        if (!linked) return NOT_LINKED;
        if (!spreader) return NO_SPREADER;
        if (!reachable) return NO_WAY;
        if (working) return WORKING;
        if (buffered > 0) return WAITING;
        if (stock <= 0) return NO_STOCK;
        // A stock equal to the reserve counts as below it.
        if (stock <= reserve) return BELOW_RESERVE;
        return supplier ? SUPPLY_COMING : NO_SUPPLY_SHUTTLE;
    }
}
