/*
 * Fixed dimensions for drawing the tanker: a floor offset, a scale, the cap's top and the glass
 * box's bounds.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

public final class TankerLook {
	public static final float FLOOR = 2f;
	public static final float SCALE = 0.8f;
	public static final float CAP_TOP = 17.3f;
	public static final float GLASS_LEFT = 4.2f;
	public static final float GLASS_RIGHT = 11.8f;
	public static final float GLASS_Y0 = 12.0f;
	public static final float GLASS_Y1 = 14.0f;
	public static final float GLASS_Z0 = 6.4f;
	public static final float GLASS_Z1 = 9.6f;

	private TankerLook() {}

	// Cap top after scaling, measured from the block's bottom.
	public static float capTopInBlock() {
		// With the constants, 2 + 17.3 × 0.8 = 15.84.
		return FLOOR + CAP_TOP * SCALE;
	}
}
