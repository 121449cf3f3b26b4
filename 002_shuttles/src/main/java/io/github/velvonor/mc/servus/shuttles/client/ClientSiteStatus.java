/*
 * Holds the last site controller status from the server. It starts as EMPTY and returns to it on
 * clear, and the volatile field makes each new payload visible to readers on other threads.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.controller.SiteStatusPayload;

/**
 * The site controller's state the client knows about.
 */
public final class ClientSiteStatus {

    private static volatile SiteStatusPayload status = SiteStatusPayload.EMPTY;

    private ClientSiteStatus() {}

    public static void update(SiteStatusPayload payload) {
        status = payload;
    }

    public static void clear() {
        status = SiteStatusPayload.EMPTY;
    }

    public static SiteStatusPayload status() {
        return status;
    }
}
