/*
 * Registers the mod's network payloads when NeoForge fires its payload registration event. Three
 * payloads go from server to client, and each is handed to a static update method. Five go from
 * client to server. The duct filter request goes to UtilityDuctMenu, and the four channel requests
 * go to ChannelRequests. Each server-bound handler gets the sending player from the context, and
 * the channel handlers also get a team id that team() works out per request.
 */
package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelListPayload;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;
import io.github.velvonor.mc.servus.foundation.logistics.menu.CableChannelsPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.ChannelRequests;
import io.github.velvonor.mc.servus.foundation.logistics.menu.ClientCableChannels;
import io.github.velvonor.mc.servus.foundation.logistics.menu.CreateChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.DeleteChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.EditChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.SetDuctFilterPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.SetSideChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.UtilityDuctMenu;
import io.github.velvonor.mc.servus.foundation.team.Teams;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registro de payloads do mod.
 */
@EventBusSubscriber(modid = "servus_foundation")
public final class ServusFoundationPayloads {

    /**
     * Only static members, so the class is never instantiated.
     */
    private ServusFoundationPayloads() {
    }

    @SubscribeEvent
    public static void onRegisterPayloads(final RegisterPayloadHandlersEvent event) {
        // Every payload below is registered through this one registrar, so they all share its
        // version string "1".
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(DuctLoadPayload.TYPE, DuctLoadPayload.STREAM_CODEC,
                (payload, context) -> ClientDuctLoads.update(payload));
        registrar.playToClient(ChannelListPayload.TYPE, ChannelListPayload.STREAM_CODEC,
                (payload, context) -> ClientChannels.update(payload));
        // The handler gets the sender plus the slot and item exactly as decoded from the payload.
        registrar.playToServer(SetDuctFilterPayload.TYPE, SetDuctFilterPayload.STREAM_CODEC,
                (payload, context) -> UtilityDuctMenu.setFilterById(context.player(), payload.slot(), payload.item()));
        registrar.playToClient(CableChannelsPayload.TYPE, CableChannelsPayload.STREAM_CODEC,
                (payload, context) -> ClientCableChannels.update(payload));
        // The team is resolved again on every request from the current sender, never cached, so a
        // team change takes effect on the next packet.
        registrar.playToServer(SetSideChannelPayload.TYPE, SetSideChannelPayload.STREAM_CODEC,
                (payload, context) -> ChannelRequests.setSideChannel(context.player(), team(context.player()),
                        payload.line(), payload.channel()));
        registrar.playToServer(CreateChannelPayload.TYPE, CreateChannelPayload.STREAM_CODEC,
                (payload, context) -> ChannelRequests.create(context.player(), team(context.player()),
                        payload.line(), payload.name(), payload.colour(), payload.icon()));
        // Edit and delete name the channel by id, while create names the line it belongs to.
        registrar.playToServer(EditChannelPayload.TYPE, EditChannelPayload.STREAM_CODEC,
                (payload, context) -> ChannelRequests.edit(context.player(), team(context.player()),
                        payload.id(), payload.name(), payload.colour(), payload.icon()));
        registrar.playToServer(DeleteChannelPayload.TYPE, DeleteChannelPayload.STREAM_CODEC,
                (payload, context) -> ChannelRequests.delete(context.player(), team(context.player()),
                        payload.line(), payload.id()));
    }

    /**
     * A ServerPlayer is mapped to its team through Teams.teamOf. Any other Player falls back to
     * its own UUID, so the player then acts as a team of one.
     */
    private static UUID team(final Player player) {
        return player instanceof ServerPlayer sp
                ? Teams.teamOf(sp) : player.getUUID();
    }
}
