package io.github.velvonor.mc.servus.foundation.logistics.duct;

/** Texture-space projection for the utility-duct model, in pixel units. */
public final class DuctUv {

    public record Uv(float u, float v) {
    }

    private DuctUv() {
    }

    /** The texel under {@code point} on a tube face. A face whose normal runs along the tube is
        mapped around {@code middle} on both axes; a side face takes u from the run axis and v
        from the remaining axis, offset by {@code middle}. */
    public static Uv side(float[] point, int normalAxis, int runAxis, float[] middle) {
        // An end face: its normal runs along the tube.
        if (normalAxis == runAxis) {
            int v = across(runAxis);
            // Axes are 0, 1 and 2, so 3 minus two distinct axes gives the third one.
            int u = 3 - normalAxis - v;
            return new Uv(8 + point[u] - middle[u], 8 + point[v] - middle[v]);
        }
        int v = 3 - normalAxis - runAxis;
        return new Uv(point[runAxis], 8 + point[v] - middle[v]);
    }

    /** A horizontal axis crossing {@code runAxis}: z for x, otherwise x. */
    public static int across(int runAxis) {
        // A vertical run (axis 1) also crosses to x.
        return runAxis == 0 ? 2 : 0;
    }

    /** The texel under {@code point} on a face spanning [min,max], stretched onto the
        {@code radius}-wide centre strip of the texture. */
    public static Uv fitting(float[] point, int normalAxis, float[] min, float[] max, int radius) {
        // The face's u is z when the normal is x, otherwise x; v is the remaining axis.
        int u = normalAxis == 0 ? 2 : 0;
        int v = 3 - normalAxis - u;
        return new Uv(stretch(point[u], min[u], max[u], radius),
                stretch(point[v], min[v], max[v], radius));
    }

    private static float stretch(float value, float min, float max, int radius) {
        float span = max - min;
        // a degenerate span maps to the strip's middle
        float t = span <= 0f ? 0.5f : (value - min) / span;
        // With radius 2, t = 0 gives 6, t = 1 gives 10, and a degenerate span gives 8.
        return (8 - radius) + t * 2 * radius;
    }
}
