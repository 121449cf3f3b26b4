package io.github.velvonor.mc.servus.shuttles.power;

/** Per-tick wake cost for a number of chunks and the cost of START_TICKS ticks for a start. */
public final class WakeCost {
    public static final int START_TICKS = 20;

    private WakeCost() {
    }

    /**
     * Rounded up: 3 chunks at 0.4 gives 2 per tick, so toStart gives 40.
     */
    public static long perTick(int chunks, double perChunk) {
        if (chunks <= 0 || perChunk <= 0) {
            return 0;
        }
        return (long) Math.ceil(chunks * perChunk);
    }

    public static long toStart(int chunks, double perChunk) {
        return perTick(chunks, perChunk) * START_TICKS;
    }
}
