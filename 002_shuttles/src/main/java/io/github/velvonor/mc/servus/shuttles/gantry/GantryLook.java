package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.TankerLook;

/// Model dimensions of the fluid gantry, in pixels of a block.
public final class GantryLook {
	/// Top of the plinth and bottom of the cap.
	public static final float PLINTH_TOP = 2f;
	public static final float CAP_BOTTOM = 13f;

	/// Insets of the glass panes and of the fluid behind them.
	public static final float GLASS_INSET = 0.3f;
	public static final float FLUID_INSET = 1.5f;
	public static final float FLUID_GAP = 0.05f;

	/// The tanks' side plates.
	public static final float PLATE_X0 = 5f;
	public static final float PLATE_X1 = 11f;
	public static final float PLATE_Y0 = 3f;
	public static final float PLATE_Y1 = 9f;
	public static final float PLATE_OUT = 0.175f;
	public static final float PLATE_IN = 0.275f;

	/// Texture region of the tank window.
	public static final int WINDOW_U0 = 3;
	public static final int WINDOW_U1 = 13;
	public static final int WINDOW_V0 = 3;
	public static final int WINDOW_V1 = 10;

	/// The downpipes.
	public static final float PIPE_MIN = 6.75f;
	public static final float PIPE_MAX = 9.25f;
	public static final float PIPE_TOP = 4.4f;

	/// The nozzle and the stream below it.
	public static final float NOZZLE_MIN = 6.4f;
	public static final float NOZZLE_MAX = 9.6f;
	public static final float NOZZLE_BOTTOM = 2.5f;
	public static final float NOZZLE_HEIGHT = 1f;
	public static final float STREAM_GAP = 1f;
	public static final float STREAM_MIN = 7.25f;
	public static final float STREAM_MAX = 8.75f;

	private GantryLook() {
	}

	public static float spoutDrop() {
		// Subtracting 16 moves the tanker cap top down one block into this block's frame. The
		// stream gap is then added, and the result is measured from the nozzle bottom.
		return NOZZLE_BOTTOM - (TankerLook.capTopInBlock() - 16f + STREAM_GAP);
	}

	/**
	 * The model level for an amount. Anything in a tank shows at least level 1, and only a full
	 * tank shows the top level.
	 */
	public static int level(int amount, int capacity, int steps) {
		// Zero or negative inputs show an empty tank.
		if (amount <= 0 || capacity <= 0 || steps <= 0)
			return 0;
		if (amount >= capacity)
			return steps;
		// The product is taken in long so large amounts cannot overflow. With amount 500, capacity
		// 1000 and 8 steps, the level is 4.
		int level = (int) ((long) amount * steps / capacity);
		// Amount 10 of 1000 computes 0 and is raised to 1. A level below steps never reaches the
		// top, since only a full tank returns early with steps.
		return Math.max(1, Math.min(steps - 1, level));
	}
}
