package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.List;

/**
 * How many ends of one lane a channel was seen at, in each role.
 *
 * <p>{@code in} counts the {@code INPUT}/{@code BOTH} ends on the channel,
 * {@code out} the {@code OUTPUT}/{@code BOTH} ends.
 */
public record EndpointTally(int in, int out) {

    /** One end of a lane, reduced to what the tally needs. */
    public record Side(int channel, SideMode mode) {}

    /**
     * Ends on other channels are ignored. BOTH counts toward in and out, DISABLED toward neither.
     * For example, INPUT, BOTH and OUTPUT on this channel give in 2, out 2.
     */
    public static EndpointTally of(int channel, List<Side> sides) {
        int in = 0;
        int out = 0;

        for (Side side : sides) {
            if (side.channel() != channel) {
                continue;
            }

            if (takes(side.mode())) {
                in++;
            }

            if (delivers(side.mode())) {
                out++;
            }
        }

        return new EndpointTally(in, out);
    }

    private static boolean takes(SideMode mode) {
        return mode == SideMode.INPUT || mode == SideMode.BOTH;
    }

    private static boolean delivers(SideMode mode) {
        return mode == SideMode.OUTPUT || mode == SideMode.BOTH;
    }
}
