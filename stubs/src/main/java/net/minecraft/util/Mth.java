// Stand-in for Minecraft's Mth: only what Servus calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    public static double frac(double value) {
        return value - Math.floor(value);
    }
}
