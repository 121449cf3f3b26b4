package io.github.velvonor.mc.servus.foundation.client;

/**
 * ARGB colour helpers for the client package.
 */
final class Argb {

    private Argb() {}

    /** {@code colour} at full alpha if it has no alpha set, otherwise unchanged. */
    static int opaque(int colour) {
        // The top byte is the alpha. Zero means none was given, so 0x123456 becomes 0xFF123456.
        return (colour >>> 24) == 0 ? colour | 0xFF000000 : colour;
    }
}
