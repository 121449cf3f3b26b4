package io.github.velvonor.mc.servus.foundation.data;

/**
 * The bandwidth of one tier of data cable, as read from a data pack entry:
 * {@code cable_tiers.json} maps the tier block id to its stats.
 *
 * @param itemsPerSecond how many items per second the cable moves in each direction
 * @param duplex         each direction runs at {@code itemsPerSecond} of its own
 */
public record CableTier(double itemsPerSecond, boolean duplex) {

	/** The fallback for unknown or vanished tiers: a plain base cable's bandwidth. */
	public static final CableTier BASE = new CableTier(32, false);

	/**
	 * A negative rate from a data pack is clamped to 0 rather than rejected.
	 */
	public CableTier {
		itemsPerSecond = Math.max(0, itemsPerSecond);
	}

	/** The total number of items per second the cable moves, both directions together. */
	public double capacity() {
		// For example, the fast cable moves 128 per direction and is duplex, so its capacity is
		// 256.
		return duplex ? itemsPerSecond * 2 : itemsPerSecond;
	}
}
