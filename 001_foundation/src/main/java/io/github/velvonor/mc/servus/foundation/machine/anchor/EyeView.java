package io.github.velvonor.mc.servus.foundation.machine.anchor;

/**
 * An eye's client-side animation state.
 */
public final class EyeView {
    public float openness;
    public float irisX;
    public float irisY;

    /**
     * A negative time marks that no sample has been taken yet.
     */
    public double time = -1.0;

    /** Seconds since the last sample, from ticks capped at five; zero on the first call. */
    public float advance(double now) {
        double dt = time < 0.0 ? 0.0 : Math.max(0.0, Math.min(5.0, now - time));
        time = now;
        // Dividing by 20 turns ticks into seconds. For example, 2 ticks gives 0.1 s.
        return (float) (dt / 20.0);
    }
}
