package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * A crank driving the beam pump: derives the crank, pin, beam and fan angles from one stroke phase,
 * so the moving parts cannot drift apart.
 */
public final class CrankDrive {

    /** How many times faster the fan turns than the crank. */
    public static final float FAN_GEAR = 3.0f;

    private final BeamStroke stroke;
    private final float period;
    /** The crank radius, px. */
    private final float radius;

    public CrankDrive(BeamStroke stroke, float period, float radius) {
        this.stroke = stroke;
        this.period = period;
        this.radius = radius;
    }

    /** The crank angle in degrees, wrapped to a full turn: one turn per period. */
    public float crankAngle(double phase) {
        // Period 40 at phase 50 is 1.25 laps, giving 90 degrees.
        double laps = phase / this.period;
        return (float) (360.0 * (laps - Math.floor(laps)));
    }

    /** The crank pin's x offset from the crank centre. */
    public float pinX(double phase) {
        return (float) (this.radius * Math.cos(Math.toRadians(crankAngle(phase))));
    }

    /** The crank pin's y offset from the crank centre. */
    public float pinY(double phase) {
        // At phase 0 the pin sits at +x and turns toward +y.
        return (float) (this.radius * Math.sin(Math.toRadians(crankAngle(phase))));
    }

    /** The beam's angle at the given phase, from the stroke. */
    public float beamAngle(double phase) {
        // The beam stays in step with the crank only if the stroke's period matches this one.
        return this.stroke.angle(phase);
    }

    /** The fan's turning in degrees, wrapped to a full turn, at {@link #FAN_GEAR} times the crank. */
    public float fanAngle(double phase) {
        float angle = crankAngle(phase) * FAN_GEAR;
        // Wraps to [0, 360): a crank at 200 degrees gives 600, which becomes 240.
        return angle - 360.0f * (float) Math.floor(angle / 360.0f);
    }
}
