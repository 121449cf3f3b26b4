package io.github.velvonor.mc.servus.foundation.machine.anchor;

/**
 * Timing and geometry for the Ender Anchor's eye: opening and closing, blinks
 * on a jittered rhythm, and the iris following a target. Times are in seconds.
 */
public final class EyeMotion {
    /** Openness gained or lost per second. */
    public static final float OPEN_SPEED = 1.0f;

    /** Seconds between blink attempts, and the start jitter inside each one. */
    public static final double WINDOW = 6.0;
    public static final double JITTER = 3.0;
    /** How long one blink lasts. */
    public static final double BLINK = 0.15;
    /** How far the iris moves off centre. */
    public static final float IRIS_RADIUS = 1.0f;

    /** Gaze reach in blocks. */
    public static final double RANGE = 8.0;
    /** Ease rate for the iris smoothing. */
    public static final float EASE = 8.0f;

    private EyeMotion() {
    }

    public static float openness(float previous, boolean active, float dt) {
        // At OPEN_SPEED 1 a closed eye opens fully in one second. The result is clamped to [0, 1].
        float next = previous + (active ? OPEN_SPEED : -OPEN_SPEED) * dt;
        return Math.max(0.0f, Math.min(1.0f, next));
    }

    /**
     * 0 open, 1 shut.
     */
    public static float blink(long seed, double time) {
        // Windows are WINDOW seconds long. For example, time 13 falls in window 2.
        long window = (long) Math.floor(time / WINDOW);

        // A window's blink can run into the next one, so the previous counts too.
        for (long w = window - 1; w <= window; w++) {
            double start = blinkStart(seed, w);

            if (time >= start && time < start + BLINK) {
                // half climbs from 0 to 2 over the blink, so the result rises to 1 at the midpoint
                // and falls back to 0.
                double half = (time - start) / BLINK * 2.0;
                return (float) (half <= 1.0 ? half : 2.0 - half);
            }
        }

        return 0.0f;
    }

    /** When the blink in the given window starts. */
    public static double blinkStart(long seed, long window) {
        // The start lies in [w·WINDOW, w·WINDOW + JITTER).
        return window * WINDOW + unit(seed, window) * JITTER;
    }

    /** A deterministic value in [0, 1) from the seed and the window. */
    private static double unit(long seed, long window) {
        long h = seed * 0x9E3779B97F4A7C15L + window * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2⁻⁵³ give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /**
     * How far the lid is closed: fully while the eye is shut, otherwise as far
     * as the blink takes it.
     */
    public static float lid(float openness, float blink) {
        // Openness 0 gives 1 whatever the blink. For example, openness 1 with blink 0.5 gives 0.5.
        return 1.0f - openness * (1.0f - blink);
    }

    /** @return the iris offset {x, y} from the centre */
    public static float[] iris(double dx, double dy, double dz, int quarters) {
        // Rotate the offset into the eye's own frame, a quarter turn at a time.
        double x = dx;
        double z = dz;

        for (int i = 0, n = Math.floorMod(quarters, 4); i < n; i++) {
            // Each quarter turn maps (x, z) to (z, −x).
            double nx = z;
            z = -x;
            x = nx;
        }

        double distance = Math.sqrt(x * x + dy * dy + z * z);

        // Out of reach, on the far side, or at the centre: look straight ahead.
        if (z >= 0.0 || distance > RANGE || distance < 1.0E-6) {
            return new float[]{0.0f, 0.0f};
        }

        // Dividing by the distance keeps the offset within IRIS_RADIUS. For example, (3, 0, −4)
        // gives {0.6, 0}.
        return new float[]{(float) (IRIS_RADIUS * x / distance), (float) (IRIS_RADIUS * dy / distance)};
    }

    /** Eases toward the target independently of the frame rate. */
    public static float smooth(float previous, float target, float dt) {
        // One tick (dt 0.05) covers about a third of the gap. Two half steps land where one full
        // step does.
        return previous + (target - previous) * (float) (1.0 - Math.exp(-EASE * dt));
    }
}
