/*
 * Holds the last packing status received from the server. It starts as EMPTY and is reset to it by
 * clear, and the volatile field lets any thread read the latest payload.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.packing.PackingStatusPayload;

/**
 * The packing status the client knows about.
 */
public final class ClientPackingStatus {

    private static volatile PackingStatusPayload status = PackingStatusPayload.EMPTY;

    private ClientPackingStatus() {}

    public static void update(PackingStatusPayload payload) {
        status = payload;
    }

    public static void clear() {
        status = PackingStatusPayload.EMPTY;
    }

    public static PackingStatusPayload status() {
        return status;
    }
}
