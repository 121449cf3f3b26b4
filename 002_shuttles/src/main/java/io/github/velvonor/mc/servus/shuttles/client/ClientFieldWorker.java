/*
 * Holds the latest field worker name and spreader received from the server, both empty until the
 * first update. The two fields are written one after the other, so a reader may briefly see the
 * new name with the old spreader.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.field.FieldWorkerPayload;

/**
 * The field worker the client has been told about.
 */
public final class ClientFieldWorker {

    private static volatile String name = "";
    private static volatile String spreader = "";

    private ClientFieldWorker() {}

    public static void update(FieldWorkerPayload payload) {
        name = payload.name();
        spreader = payload.spreader();
    }

    public static String name() {
        return name;
    }

    public static String spreader() {
        return spreader;
    }
}
