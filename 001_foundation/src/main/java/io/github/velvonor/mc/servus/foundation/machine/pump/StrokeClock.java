package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * The shared stroke timing of a {@link PumpBlockEntity}. The phase only advances while the pump is working;
 * otherwise the clock stands still and counts no bottoms.
 */
public final class StrokeClock {
	/** A full stroke in ticks. */
	public static final float PERIOD = 40f;
	/** The stroke itself over one period. */
	public static final BeamStroke STROKE = new BeamStroke(PERIOD * 0.3f, PERIOD);

	/**
	 * Phase in ticks; it grows without bound and is never wrapped to PERIOD here.
	 */
	private double phase;

	/** Advance the clock by one game tick; the bottoms counted since, 0 while not working. */
	public int tick(boolean working) {
		if (!working) return 0;
		// The old phase is kept so bottoms are counted over the step from it to the new one.
		var before = phase;
		phase += 1;
		return STROKE.bottoms(before, phase);
	}

	/** The phase a renderer may interpolate: standing still while not working. */
	public double phase(float partialTick, boolean working) {
		// partialTick is added only while working, so a stopped pump's drawn phase matches the
		// stored one.
		return working ? phase + partialTick : phase;
	}

}
