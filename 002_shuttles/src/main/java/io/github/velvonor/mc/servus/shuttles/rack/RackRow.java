package io.github.velvonor.mc.servus.shuttles.rack;

/**
 * Builds a rack one bay after another: bolt it next to the rack facing the same
 * way, and the two buddy up into one wide section. A bay with nothing on either
 * rim stands alone as a plain single rack.
 */
public final class RackRow {
	private RackRow() {}

	/** Whether this bay joins a {@code width}-bay row on its left without exceeding {@code max} bays. */
	public static boolean joinLeft(final int width, final int max) {
		// A max of zero or less is treated as 1, which forbids any join. For width 3 and max 4,
		// the join is allowed.
		return width > 0 && width < Math.max(1, max);
	}

	/**
	 * Whether this bay, together with its {@code left}-bay left row when {@code leftSpace} says it joined, joins a
	 * {@code width}-bay row on its right without exceeding {@code max} bays.
	 */
	public static boolean joinRight(final boolean leftSpace, final int left, final int width, final int max) {
		// Counts this bay plus its joined left row. For left 2, width 1 and max 4: 3 + 1 = 4,
		// allowed. Width 2 would exceed it.
		final var row = leftSpace ? left + 1 : 1;
		return width > 0 && row + width <= Math.max(1, max);
	}
}
