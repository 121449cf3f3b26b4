// Stand-in for Minecraft's Mth: only what Servus calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }
}
