/*
 * Sends the full channel list to clients at two moments: to a player as they log in, and to every
 * player whenever DuctChannelData reports a successful change through broadcast. Each send carries
 * the whole list rather than a change, so a client only needs the latest payload.
 */
package io.github.velvonor.mc.servus.foundation.logistics.channel;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Keeps every client's channel list current, and sends it to whoever joins. */
@EventBusSubscriber(modid = "servus_foundation")
public final class ChannelSync {

    private ChannelSync() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player,
                    ChannelListPayload.of(DuctChannelData.get(player.level().getServer()).list()));
        }
    }

    /** Push the whole list to everyone. */
    static void broadcast(ChannelList list) {
        // Package-private, so only this package, DuctChannelData among it, can trigger a
        // broadcast.
        PacketDistributor.sendToAllPlayers(ChannelListPayload.of(list));
    }
}
