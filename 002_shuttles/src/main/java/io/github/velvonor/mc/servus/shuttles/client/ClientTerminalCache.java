/*
 * Runs on the client logout event and empties the stock and production views, the shuttle fleets
 * and the lift states, so nothing from the last server carries over to the next one.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Drops the terminal views on logout.
 */
@EventBusSubscriber(modid = "servus_shuttles", value = Dist.CLIENT)
public final class ClientTerminalCache {

    private ClientTerminalCache() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientStock.forgetAll();
        ClientProduction.forgetAll();
        ClientShuttles.clear();
        ClientLifts.clear();
    }
}
