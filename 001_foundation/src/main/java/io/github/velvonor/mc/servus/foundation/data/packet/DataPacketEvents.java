package io.github.velvonor.mc.servus.foundation.data.packet;

import io.github.velvonor.mc.servus.foundation.data.CableTiersManager;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradesManager;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Ciclo de vida dos pacotes: os gerenciadores de dados entram no reload, o armazém de sobras roda a cada
 * tick do mundo, e o que ainda está em trânsito é acertado antes do servidor fechar.
 */
@EventBusSubscriber(modid = "servus_foundation")
public final class DataPacketEvents {

    private DataPacketEvents() {
    }

    @SubscribeEvent
    public static void onAddReloadListeners(final AddServerReloadListenersEvent event) {
        // Limits, cable tiers and upgrades reload with data packs on reload.
        event.addListener(PacketLimitsManager.LISTENER_ID, PacketLimitsManager.INSTANCE);
        event.addListener(CableTiersManager.LISTENER_ID, CableTiersManager.INSTANCE);
        event.addListener(UpgradesManager.LISTENER_ID, UpgradesManager.INSTANCE);
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Runs while levels are still available, so items in transit can be returned, inserted or
        // dropped.
        DataPackets.settleAll(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        // This event also fires for client levels, which hold no packets.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        final PacketStash stash = PacketStash.of(level);

        // Skips the stash tick on the common case with nothing stored.
        if (!stash.isEmpty()) {
            stash.tick(level);
        }
    }
}
