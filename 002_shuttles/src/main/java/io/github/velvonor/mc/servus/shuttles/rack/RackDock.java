package io.github.velvonor.mc.servus.shuttles.rack;

import java.util.function.IntPredicate;

/** Rail checks along the front of a rack section. */
public final class RackDock {
	private RackDock() {}

	/**
	 * Whether any bay of a section has a rail in front of it.
	 *
	 * @param offsets     the section's bays
	 * @param frontRailAt whether the bay at an offset has a rail in front of it
	 */
	public static boolean closed(final int[] offsets, final IntPredicate frontRailAt) {
		// Stops at the first rail. An empty section has no rail.
		for (final int offset : offsets) {
			if (frontRailAt.test(offset)) return true;
		}
		return false;
	}
}
