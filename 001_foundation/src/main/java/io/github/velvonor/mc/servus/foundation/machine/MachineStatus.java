package io.github.velvonor.mc.servus.foundation.machine;

/** The work state of a machine. */
public enum MachineStatus {
    IDLE, RUNNING, WAITING, OUT_OF_FUEL, NO_POWER;

    /**
     * What the machine is doing this tick.
     *
     * @param working the machine made progress
     * @param waiting the machine is held back from restarting
     * @param hasWork there is work to do
     * @param starved the status to report when there is work but nothing to run on
     *                (such as {@link #OUT_OF_FUEL} or {@link #NO_POWER})
     */
    public static MachineStatus of(boolean working, boolean waiting, boolean hasWork,
                                   MachineStatus starved) {
        // Order matters: progress beats the restart hold, and the hold beats the starved status,
        // so a working machine never reports WAITING.
        if (working) return RUNNING;
        if (waiting) return WAITING;
        return hasWork ? starved : IDLE;
    }

    /** The status with this ordinal; an ordinal out of range reads as IDLE. */
    public static MachineStatus byOrdinal(int ordinal) {
        MachineStatus[] all = values();
        // Saved ordinals depend on constant order; appending keeps old values meaning the same,
        // while reordering changes them.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : IDLE;
    }
}
