package io.github.velvonor.mc.servus.foundation.machine.sink;

/**
 * Fill counters over the Sink's item slots and fluid tanks, so emptiness checks need no scan of the
 * stacks. Slot indices are row-major.
 */
public final class SinkFill {
    private final int slotsPerRow;
    private final boolean[] slots;
    private final int[] filledInRow;
    private final boolean[] tanks;

    private int filledSlots;
    private int filledTanks;

    public SinkFill(int slotCount, int slotsPerRow, int tankCount) {
        this.slotsPerRow = slotsPerRow;
        this.slots = new boolean[slotCount];
        // Ceiling division gives a partial last row its own counter: 10 slots at 9 per row give 2
        // rows.
        this.filledInRow = new int[(slotCount + slotsPerRow - 1) / slotsPerRow];
        this.tanks = new boolean[tankCount];
    }

    /** Records an item slot's fill change. */
    public void slot(int slot, boolean filled) {
        // Repeating the current state is a no-op, so each slot is counted at most once.
        if (slots[slot] == filled) {
            return;
        }

        slots[slot] = filled;
        int change = filled ? 1 : -1;
        filledInRow[slot / slotsPerRow] += change;
        filledSlots += change;
    }

    /** Records a fluid tank's fill change. */
    public void tank(int tank, boolean filled) {
        // Same no-op rule as for slots, so filledTanks never drifts.
        if (tanks[tank] == filled) {
            return;
        }

        tanks[tank] = filled;
        filledTanks += filled ? 1 : -1;
    }

    /** Whether anything is stored. */
    public boolean any() {
        return filledSlots > 0 || filledTanks > 0;
    }

    public boolean rowEmpty(int row) {
        // Throws for a row outside the counter array.
        return filledInRow[row] == 0;
    }

    public boolean tankEmpty(int tank) {
        return !tanks[tank];
    }
}
