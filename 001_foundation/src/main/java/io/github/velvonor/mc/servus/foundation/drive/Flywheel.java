package io.github.velvonor.mc.servus.foundation.drive;

/**
 * A turning part's motion: it spins up while driven and coasts to rest otherwise.
 *
 * <p>Ticked in lockstep with the block entity, so motion does not depend on framerate. The
 * {@linkplain #angle partial tick} smooths between ticks - which is why {@link #tick} keeps the previous angle.
 */
public final class Flywheel {

    /** Ticks to spin up to full speed once driven. */
    public static final int SPIN_UP_TICKS = 4;

    /** Ticks to coast to a standstill after the drive stops. */
    public static final int COAST_TICKS = 20;

    /** Speeds below this count as stopped. */
    private static final float STOPPED = 1E-4F;

    private final float degreesPerTick;
    private final float spinUpStep;
    private final float coastStep;

    /** The current fraction of {@link #degreesPerTick} applied each tick, `0`-`1`. */
    private float speed;

    private float angle;
    private float previousAngle;

    /** A flywheel that sweeps this many degrees a tick at full speed. */
    public Flywheel(final float degreesPerTick) {
        this(degreesPerTick, SPIN_UP_TICKS, COAST_TICKS);
    }

    public Flywheel(final float degreesPerTick, final int spinUpTicks, final int coastTicks) {
        this.degreesPerTick = degreesPerTick;
        // The floor of one avoids division by zero. The defaults give 0.25 a tick (full speed in 4
        // ticks) and 0.05 a tick (rest in 20).
        this.spinUpStep = 1F / Math.max(1, spinUpTicks);
        this.coastStep = 1F / Math.max(1, coastTicks);
    }

    /**
     * Advances one tick, speeding up while {@code driven} and coasting down otherwise.
     */
    public void tick(final boolean driven) {
        speed = driven ? Math.min(1F, speed + spinUpStep) : Math.max(0F, speed - coastStep);
        // Snaps any float residue from repeated subtraction to zero, so turning() reports a stop.
        if (speed < STOPPED) {
            speed = 0F;
        }
        previousAngle = angle;
        angle += speed * degreesPerTick;
        // Wraps once per tick, so degreesPerTick must not exceed 360.
        if (angle >= 360F) {
            angle -= 360F;
            // Shifts by the same 360 so interpolation doesn't sweep back round the circle. From
            // 350 to 386, wrapped to 26 with previous -10, the midpoint reads 8, not 188.
            previousAngle -= 360F;
        }
    }

    /** The current fraction of full speed. */
    public float speed() {
        return speed;
    }

    /** Whether the flywheel still turns. */
    public boolean turning() {
        return speed > 0F;
    }

    /**
     * The angle, in degrees, at {@code partialTick} - between the last tick's and this one's, so the swing
     * runs smooth instead of jumping once per tick.
     */
    public float angle(final float partialTick) {
        return previousAngle + (angle - previousAngle) * partialTick;
    }
}
