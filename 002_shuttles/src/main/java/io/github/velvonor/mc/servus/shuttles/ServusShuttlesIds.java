/*
 * Holds the mod id used by the entry point and the event subscribers.
 */
package io.github.velvonor.mc.servus.shuttles;

public final class ServusShuttlesIds {
    public static final String MOD_ID = "servus_shuttles";

    private ServusShuttlesIds() {
    }
}
