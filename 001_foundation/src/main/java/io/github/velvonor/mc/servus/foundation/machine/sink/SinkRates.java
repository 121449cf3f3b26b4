package io.github.velvonor.mc.servus.foundation.machine.sink;

import java.util.List;

/**
 * The sink's extraction rates, indexed by the chimney height. A height at or
 * past the end of the shortest list is unlimited.
 *
 * @param itemsPerSecond item budget per second
 * @param fluidPerSecond fluid budget per second, in mB
 * @param energyPerTick  energy budget per tick
 */
public record SinkRates(
        List<Integer> itemsPerSecond,
        List<Integer> fluidPerSecond,
        List<Integer> energyPerTick
) {

    /** Stands for no limit. */
    public static final double UNLIMITED = Double.POSITIVE_INFINITY;

    /** Numeric stand-in for an unlimited rate on the readout. */
    public static final int UNLIMITED_DISPLAY = -1;

    /** Ticks between batch pushes. */
    public static final int BATCH_TICKS = 20;

    public SinkRates {
        // Copies the lists so later changes to the caller's lists cannot alter the rates.
        // List.copyOf also rejects a null list or a null entry.
        itemsPerSecond = List.copyOf(itemsPerSecond);
        fluidPerSecond = List.copyOf(fluidPerSecond);
        energyPerTick = List.copyOf(energyPerTick);
    }

    /** The lowest height at which every resource is unlimited. */
    public int unlimitedHeight() {
        // The shortest list decides. With 5, 5 and 3 entries, height 3 is unlimited for all three,
        // and item and fluid entries 3 and 4 are never read. An empty list makes every height
        // unlimited.
        return Math.min(itemsPerSecond.size(),
                Math.min(fluidPerSecond.size(), energyPerTick.size()));
    }

    /** True at {@linkplain #unlimitedHeight() this height or above}: nothing holds the sink back. */
    public boolean isUnlimited(int height) {
        return height >= unlimitedHeight();
    }

    /** Items one batch may carry, or infinite. */
    public double itemsPerBatch(int height) {
        // A batch runs every BATCH_TICKS = 20 ticks, which is one second, so the per-second entry
        // is also the per-batch amount.
        return isUnlimited(height) ? UNLIMITED : entry(itemsPerSecond, height) * 1.0;
    }

    /** Fluid one batch may carry, in mB, or infinite. */
    public double fluidPerBatch(int height) {
        return isUnlimited(height) ? UNLIMITED : entry(fluidPerSecond, height) * 1.0;
    }

    /** Energy per tick, or infinite. */
    public double energy(int height) {
        return isUnlimited(height) ? UNLIMITED : entry(energyPerTick, height);
    }

    /** Items per second for the readout, {@link #UNLIMITED_DISPLAY} when unlimited. */
    public int itemsDisplay(int height) {
        return isUnlimited(height) ? UNLIMITED_DISPLAY : entry(itemsPerSecond, height);
    }

    /** Fluid per second for the readout, {@link #UNLIMITED_DISPLAY} when unlimited. */
    public int fluidDisplay(int height) {
        return isUnlimited(height) ? UNLIMITED_DISPLAY : entry(fluidPerSecond, height);
    }

    /** Energy per tick for the readout, {@link #UNLIMITED_DISPLAY} when unlimited. */
    public int energyDisplay(int height) {
        return isUnlimited(height) ? UNLIMITED_DISPLAY : entry(energyPerTick, height);
    }

    /** Floors a negative height at 0 and a negative entry at 0. */
    private static int entry(List<Integer> table, int height) {
        // Callers check isUnlimited first, so the index is always below the shortest list's size.
        // A negative height reads entry 0.
        return Math.max(0, table.get(Math.max(0, height)));
    }
}
