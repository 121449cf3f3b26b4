package io.github.velvonor.mc.servus.foundation.machine.sink;

/** The Sink's storage layout, as pure math over two integers. */
public record SinkCapacity(
    /** Slots per row. */
    int slotsPerRow,

    /** The Upgrade slots: each installed Upgrade opens one more row. */
    int upgradeSlots) {
    /** Rows the body has: one per Upgrade slot, plus the always-open first row. */
    public int maxRows() {
        // Example: 4 Upgrade slots give 5 rows.
        return upgradeSlots + 1;
    }

    /** Physical item slots; every one exists, open or not. */
    public int maxSlots() {
        return slotsPerRow * maxRows();
    }

    /** Rows open after {@code upgrades} inserts, saturating at the slot ceiling. */
    public int openRows(int upgrades) {
        // Negative counts act as 0, and extra ones saturate: with 4 Upgrade slots, 6 Upgrades give
        // 5 rows. Math.clamp throws if upgradeSlots is negative.
        return Math.clamp(upgrades, 0, upgradeSlots) + 1;
    }

    /** Slots open after {@code upgrades} inserts. */
    public int openSlots(int upgrades) {
        return openRows(upgrades) * slotsPerRow;
    }

    /** Tanks open after {@code upgrades} inserts: one per row. */
    public int openTanks(int upgrades) {
        return openRows(upgrades);
    }

    /** The row a slot belongs to; slots are row-major. */
    public int rowOf(int slot) {
        // Example: with 9 slots per row, slot 17 is in row 1 and slot 18 in row 2.
        return slot / slotsPerRow;
    }

    /** Removal gate: an Upgrade can come out only while the last open row and its tank are empty. */
    public static boolean canRemoveUpgrade(int upgrades, boolean lastRowEmpty, boolean lastTankEmpty) {
        // With zero Upgrades this is always false, whatever the fill.
        return upgrades > 0 && lastRowEmpty && lastTankEmpty;
    }
}
