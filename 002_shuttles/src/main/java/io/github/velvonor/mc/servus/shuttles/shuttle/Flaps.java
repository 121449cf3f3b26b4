package io.github.velvonor.mc.servus.shuttles.shuttle;

/**
 * The flap angle from the distance between car and floor: fully up when close, flat when
 * far, and linear in between.
 */
public final class Flaps {
	/** Within this distance of the floor the flaps stand fully up. */
	public static final double UP_WITHIN = 0.5;
	/** From this distance on the flaps lie flat. */
	public static final double DOWN_FROM = 1.0;

	private Flaps() {
	}

	/** The opening of the flaps, in degrees, from the distance between car and floor. */
	public static double angle(double platformY, double floorY) {
		// Absolute distance, so a car below the floor is treated like one above it.
		double height = Math.abs(platformY - floorY);
		if (height <= UP_WITHIN)
			return 90.0;
		if (height >= DOWN_FROM)
			return 0.0;
		// A height of 0.75 gives 90 * 0.25 / 0.5 = 45 degrees.
		return 90.0 * (DOWN_FROM - height) / (DOWN_FROM - UP_WITHIN);
	}
}
