/*
 * Holds the last station state from the server. It starts as EMPTY and returns to it on clear, and
 * the volatile field makes each new payload visible to readers on other threads.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.station.StationStatePayload;

/**
 * The station state the client knows about.
 */
public final class ClientStationState {

    private static volatile StationStatePayload state = StationStatePayload.EMPTY;

    private ClientStationState() {}

    public static void update(StationStatePayload payload) {
        state = payload;
    }

    public static void clear() {
        state = StationStatePayload.EMPTY;
    }

    public static StationStatePayload state() {
        return state;
    }
}
