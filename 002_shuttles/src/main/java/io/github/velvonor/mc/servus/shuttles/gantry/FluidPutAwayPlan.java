package io.github.velvonor.mc.servus.shuttles.gantry;

/**
 * How much the gantry hands to a shuttle when fluid is waiting.
 *
 * <p>Fluid is sent whenever at least {@code minLoad} of it is free. Below that it stays put, unless
 * the tank is full.</p>
 */
public final class FluidPutAwayPlan {
	private FluidPutAwayPlan() {
	}

	/**
	 * How much goes out this cycle: at most what is free, what the shuttle can hold at all and the
	 * room it has left.
	 */
	public static int amount(int free, boolean full, int minLoad, int shuttleCapacity, int room) {
		// With free 1200, capacity 1000 and room 400, the result is 400.
		if (free <= 0 || room <= 0 || shuttleCapacity <= 0)
			return 0;
		// With free 300 and minLoad 500, nothing goes out unless the tank is full. In that case
		// 300 may go.
		if (free < minLoad && !full)
			return 0;
		return Math.min(free, Math.min(shuttleCapacity, room));
	}
}
