package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * A beam pump's periodic stroke: a sine swing of the given amplitude and period, shared so every
 * user of the stroke reaches the same angle at the same phase.
 */
public final class BeamStroke {

    private final float amplitude;
    private final float period;

    public BeamStroke(float amplitude, float period) {
        this.amplitude = amplitude;
        this.period = period;
    }

    /** The beam's angle at the given phase. */
    public float angle(double phase) {
        // Zero at phase 0, reaching +amplitude a quarter period in.
        return (float) (this.amplitude * Math.sin(2.0 * Math.PI * phase / this.period));
    }

    /** How many stroke bottoms are passed as the phase goes from {@code previous} to {@code phase};
     *  one per period. */
    public int bottoms(double previous, double phase) {
        // A stalled or backward phase counts no bottoms.
        if (phase <= previous) {
            return 0;
        }
        // A bottom is counted each time the phase crosses a quarter period past a whole period.
        double quarterStroke = this.period / 4.0;
        // With period 40, so a quarter of 10, going from 5 to 55 gives floor(45/40) - floor(-5/40)
        // = 1 - (-1) = 2, for the crossings at 10 and 50.
        return (int) (Math.floor((phase - quarterStroke) / this.period) - Math.floor((previous - quarterStroke) / this.period));
    }

    /** The rod's vertical offset at a beam angle, for a rod hanging {@code rodDepth} out from the pivot. */
    public static float rodOffset(float angle, float rodDepth) {
        // The angle is in degrees, and the offset is rodDepth * sin(angle).
        return (float) (rodDepth * Math.sin(Math.toRadians(angle)));
    }
}
