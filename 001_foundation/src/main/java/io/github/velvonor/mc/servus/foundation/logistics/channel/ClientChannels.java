package io.github.velvonor.mc.servus.foundation.logistics.channel;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Client-side home of the replicated list. The list is replaced whole through a volatile field,
 * so readers always see a complete snapshot.
 */
public final class ClientChannels {

    private static volatile ChannelList list = new ChannelList();
    /**
     * Holds one listener only, and a later onRecolour call replaces it. It starts as a no-op so
     * update works before any listener is set.
     */
    private static Consumer<Set<Integer>> recolourListener = ids -> {};

    private ClientChannels() {
    }

    public static ChannelList list() {
        return list;
    }

    public static int argb(int id) {
        Channel channel = list.get(id);
        return (channel == null ? Channel.DEFAULT : channel).argb();
    }

    public static void onRecolour(Consumer<Set<Integer>> listener) {
        recolourListener = listener;
    }

    /**
     * Apply a replicated list, reporting to the recolour listener every id whose displayed colour
     * changed.
     */
    public static void update(ChannelListPayload payload) {
        ChannelList old = list;
        ChannelList next = payload.toList();
        list = next;
        // Ids from both lists are compared, so added and removed channels are caught. A removed
        // channel falls back to the default colour.
        Set<Integer> ids = new HashSet<>();
        old.all().forEach(channel -> ids.add(channel.id()));
        next.all().forEach(channel -> ids.add(channel.id()));
        Set<Integer> recoloured = new HashSet<>();
        for (int id : ids) {
            if (colourIn(old, id) != colourIn(next, id)) {
                recoloured.add(id);
            }
        }
        // The listener is not called when no colour changed, for example after a pure rename.
        if (!recoloured.isEmpty()) {
            recolourListener.accept(recoloured);
        }
    }

    private static int colourIn(ChannelList channels, int id) {
        Channel channel = channels.get(id);
        return (channel == null ? Channel.DEFAULT : channel).argb();
    }
}
