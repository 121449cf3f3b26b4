package io.github.velvonor.mc.servus.foundation.logistics.channel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Checks whether a channel id exists: against the saved list on the server, the replicated list
 * on the client.
 */
@FunctionalInterface
public interface ChannelLookup {

    boolean exists(int channel);

    static ChannelLookup of(Level level) {
        // Server levels fetch the saved list once. Clients look up ClientChannels on every call,
        // so they see each replaced list.
        if (level instanceof ServerLevel server) {
            ChannelList list = DuctChannelData.get(server.getServer()).list();
            return list::exists;
        }
        return id -> ClientChannels.list().exists(id);
    }
}
