/*
 * Forwards three NeoForge server events to SiteWakes. After each server tick (the Post phase) it
 * runs the wake tick. On stopping it releases all wakes and then clears WirelessIncoming. Once
 * startup finishes it clears the team slots. The class needs no instance: the subscriber
 * annotation with the mod id registers its static handlers.
 */
package io.github.velvonor.mc.servus.shuttles.site;

import io.github.velvonor.mc.servus.shuttles.packing.WirelessIncoming;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Routes the NeoForge server events to the site wakes. */
@EventBusSubscriber(modid = "servus_shuttles")
public final class SiteEvents {
    private SiteEvents() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        SiteWakes.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SiteWakes.releaseAll(event.getServer());
        WirelessIncoming.clear();
    }

    /** Clears the team slots once the server has started. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        SiteWakes.clearTeamSlots(event.getServer());
    }
}
