package io.github.velvonor.mc.servus.shuttles.rail;

/**
 * Whether a shaft stands on its footing.
 */
public final class ShaftFooting {
    private ShaftFooting() {
    }

    /** Stands when there is support above and it is not descending. */
    public static boolean stands(boolean above, boolean descending) {
        // A descending shaft never stands, even with support above.
        return above && !descending;
    }
}
