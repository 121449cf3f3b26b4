/*
 * Every ten ticks of each server player's own tick count, builds a map of duct load levels within
 * 48 blocks while Reveal.analysing holds, or an empty map otherwise. It sends the map only when it
 * differs from the last one sent to that player. When analysing stops, this sends a single empty
 * map.
 */
package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.data.packet.DuctBudget;
import io.github.velvonor.mc.servus.foundation.item.Reveal;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends each player the duct loads in range every {@link #INTERVAL} ticks while they are
 * analysing, and only when the per-player map changed.
 */
@EventBusSubscriber(modid = "servus_foundation")
public final class DuctLoadSync {
    private static final int INTERVAL = 10; // ticks
    private static final double RANGE = 48.0;

    /**
     * The last map sent per player UUID. A missing entry compares as empty, so nothing is sent
     * until a non-empty map first appears.
     */
    private static final Map<UUID, Map<Long, Integer>> SENT = new HashMap<>();

    private DuctLoadSync() {}

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        // The check uses each player's own tickCount, so players are not all synced on the same
        // game tick.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % INTERVAL != 0) {
            return;
        }
        final Map<Long, Integer> levels = Reveal.analysing(player) ? levels(player) : Map.of();
        final Map<Long, Integer> last = SENT.getOrDefault(player.getUUID(), Map.of());
        if (!levels.equals(last)) {
            SENT.put(player.getUUID(), levels);
            // The empty array means no extra payloads are bundled with this one.
            PacketDistributor.sendToPlayer(player, new DuctLoadPayload(levels), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this removal, a rejoining player whose loads match the stale entry would never
        // be sent them.
        SENT.remove(event.getEntity().getUUID());
    }

    /** Busy ducts within {@link #RANGE} of the player, with their packed load levels. */
    static Map<Long, Integer> levels(final ServerPlayer player) {
        // Keys sort ascending by packed position, so equal contents always produce the same entry
        // order on the wire.
        final Map<Long, Integer> levels = new TreeMap<>(); // deterministic diffs
        final ServerLevel level = player.level();
        // Squared distances are compared to avoid a square root. A duct whose centre is exactly 48
        // blocks away still counts.
        final double rangeSq = RANGE * RANGE;
        for (DataNetwork network : NetworkManager.of(level).set(DataNetwork.TYPE).networks()) {
            for (DataNetwork.DuctLoad load : network.loads()) {
                if (load.pos().getCenter().distanceToSqr(player.position()) <= rangeSq) {
                    levels.put(load.pos().asLong(),
                            DuctBudget.level(load.load(), load.bandwidth()));
                }
            }
        }
        return levels;
    }
}
