package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * The geometry of an open belt between two pulleys: two straight strands tangent to both pulleys
 * and the two arcs around them. Pulley {@code 0} is the driver, pulley {@code 1} the driven one; a
 * strand is a {@code float[]} {@code {ax, ay, bx, by}} from the driver to the driven pulley.
 */
public final class BeltDrive {

    private final float driverX;
    private final float driverY;
    private final float driverR;
    private final float drivenX;
    private final float drivenY;
    private final float drivenR;

    /** The two straight strands, one per side. */
    private final float[][] passes = new float[2][];
    /** The angle of each strand's tangent points about the pulley centres. */
    private final double[] arcs = new double[2];

    /**
     * The centres must be more than |driverR - drivenR| apart. Otherwise acos gets an argument
     * outside [-1, 1] and every derived value is NaN.
     */
    public BeltDrive(float driverX, float driverY, float driverR, float drivenX, float drivenY, float drivenR) {
        this.driverX = driverX;
        this.driverY = driverY;
        this.driverR = driverR;
        this.drivenX = drivenX;
        this.drivenY = drivenY;
        this.drivenR = drivenR;
        double dx = drivenX - driverX;
        double dy = drivenY - driverY;
        double d = Math.sqrt(dx * dx + dy * dy);
        double centres = Math.atan2(dy, dx);
        // The angle between the centre line and the tangent-point radius. Equal radii give 90
        // degrees, and a larger driven pulley gives more.
        double spread = Math.acos((driverR - drivenR) / d);
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 lies on one side of the centre line and pass 1 on the other. Both ends of a
            // strand use the same direction, because an open-belt tangent is perpendicular to both
            // radii.
            double side = centres + (pass == 0 ? -spread : spread);
            this.arcs[pass] = side;
            double ox = Math.cos(side);
            double oy = Math.sin(side);
            this.passes[pass] = new float[] {
                (float) (driverX + driverR * ox), (float) (driverY + driverR * oy),
                (float) (drivenX + drivenR * ox), (float) (drivenY + drivenR * oy)
            };
        }
    }

    /** The strand on the given side, as a defensive copy - callers cannot mutate the drive. */
    public float[] strand(int pass) {
        return this.passes[pass].clone();
    }

    /** The strand's straight length. */
    public float length(int pass) {
        float[] s = this.passes[pass];
        return (float) Math.hypot(s[2] - s[0], s[3] - s[1]);
    }

    /** Driver turns per turn of the driven pulley, from the radii. */
    public float ratio() {
        // With a driver radius of 2 and a driven radius of 6, this is 3.
        return this.drivenR / this.driverR;
    }

    /** The driver's angle in degrees, wrapped to a full turn, once the driven has turned {@code turns} times. */
    public float driverAngle(double turns) {
        double t = turns * ratio();
        // Keeps only the fraction of a turn, so the result lies in [0, 360).
        return (float) (360.0 * (t - Math.floor(t)));
    }

    /** How far the belt has moved after {@code turns} of the driven pulley. */
    public double travel(double turns) {
        // Belt speed is set by the driven pulley's rim: one driven turn moves the belt 2 * pi *
        // drivenR.
        return turns * 2.0 * Math.PI * this.drivenR;
    }

    /** Whether the strand leaves the driver turning positively about its centre, read off the
     *  cross product of the driver radius and the strand direction. */
    public boolean runsUp(int pass) {
        float[] s = this.passes[pass];
        double toDriverX = s[0] - this.driverX;
        double toDriverY = s[1] - this.driverY;
        // This is the z of the cross product between the driver radius and the strand direction.
        // It is positive when the strand leaves counter-clockwise.
        return -toDriverY * (s[2] - s[0]) + toDriverX * (s[3] - s[1]) > 0.0;
    }

    private float[] pulley(int pulley) {
        return pulley == 0 ? new float[] {this.driverX, this.driverY, this.driverR}
            : new float[] {this.drivenX, this.drivenY, this.drivenR};
    }

    /** The angle at which the belt's arc around the given pulley starts. */
    public double arcStart(int pulley) {
        // The driven arc starts at pass 0's tangent angle, and the driver arc starts at pass 1's.
        return pulley == 1 ? this.arcs[0] : this.arcs[1];
    }

    /** The angular span of the belt's arc around the given pulley. */
    public double arcSpan(int pulley) {
        double small = this.arcs[1] - this.arcs[0];
        // The driven pulley gets 2 * spread and the driver gets the rest of the circle. Equal
        // radii give pi each.
        return pulley == 1 ? small : 2.0 * Math.PI - small;
    }

    public float arcLength(int pulley) {
        return (float) (arcSpan(pulley) * pulley(pulley)[2]);
    }

    public float[] arcPoint(int pulley, double fraction) {
        float[] circle = pulley(pulley);
        double angle = arcStart(pulley) + arcSpan(pulley) * fraction;
        return new float[] {
            (float) (circle[0] + circle[2] * Math.cos(angle)), (float) (circle[1] + circle[2] * Math.sin(angle))
        };
    }

    /** The loop around both pulleys: two strands and two arcs. */
    public float loopLength() {
        // The order matches the route pointOnLoop walks.
        return length(0) + arcLength(1) + length(1) + arcLength(0);
    }

    /** Where a mark stands on the loop after {@code turns} of the driven pulley and the mark's own
     *  {@code offset} along the loop, wrapped to the loop length. */
    public float markOnLoop(double turns, double offset) {
        float loop = loopLength();
        // Java's % keeps the dividend's sign, so a negative travel or offset is wrapped up into
        // range.
        double along = (travel(turns) + offset) % loop;
        if (along < 0) {
            along += loop;
        }
        // After wrapping, rounding can land exactly on loop. That case is mapped to 0 so the
        // result stays in [0, loop).
        return along >= loop ? 0 : (float) along;
    }

    /** A point and heading on the loop at an arc-length distance from its start, travelling strand
     *  {@code 0}, around the driven pulley, strand {@code 1} back, and around the driver. */
    public float[] pointOnLoop(double distance) {
        // Negative distances are wrapped the same way as in markOnLoop.
        double along = distance % loopLength();
        if (along < 0) {
            along += loopLength();
        }
        float upper = length(0);
        float curve = arcLength(1);
        float lower = length(1);
        if (along < upper) {
            return onStrand(0, (float) along, false);
        }
        along -= upper;
        if (along < curve) {
            return onArc(1, along / curve);
        }
        along -= curve;
        if (along < lower) {
            // Strand 1 is walked from its driven end, so the distance from the driver end is lower
            // - along.
            return onStrand(1, (float) (lower - along), true);
        }
        along -= lower;
        // The clamp stops rounding at the loop's end from running past the driver arc.
        return onArc(0, Math.min(1.0, along / arcLength(0)));
    }

    private float[] onStrand(int pass, float from, boolean reversed) {
        float[] s = this.passes[pass];
        float[] point = pointAlong(pass, from);
        // travelling from the driven end the strand runs the opposite way
        double toward = Math.atan2(s[3] - s[1], s[2] - s[0]) + (reversed ? Math.PI : 0);
        return new float[] {point[0], point[1], (float) toward};
    }

    private float[] onArc(int pulley, double fraction) {
        float[] point = arcPoint(pulley, fraction);
        // heading along the tangent, perpendicular to the radius
        double leaving = arcStart(pulley) + arcSpan(pulley) * fraction + Math.PI / 2.0;
        return new float[] {point[0], point[1], (float) leaving};
    }

    /** The point at the given distance along a strand from its driver end. */
    public float[] pointAlong(int pass, float distance) {
        float[] s = this.passes[pass];
        // A zero-length strand makes this a division by zero.
        float fraction = distance / length(pass);
        return new float[] {s[0] + (s[2] - s[0]) * fraction, s[1] + (s[3] - s[1]) * fraction};
    }
}
