package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Which channels are currently occupied, read off the live networks.
 */
public final class ChannelUses {

    /**
     * DATA has no network type, so it never contributes channel uses.
     */
    private static final List<NetworkType<UtilityDuctBlockEntity, DuctEvent, ? extends LineNetwork<?>>> TYPES =
            List.of(ItemChannelNetwork.TYPE, EnergyChannelNetwork.TYPE, FluidChannelNetwork.TYPE);

    private ChannelUses() {}

    /**
     * Use counts per channel over every loaded item, energy and fluid network
     * on the server.
     */
    public static Map<Integer, Integer> loaded(MinecraftServer server) {
        // A fresh map; a channel id used on several networks or levels sums to one count. For
        // example, 2 uses in the overworld and 3 in the nether give 5.
        Map<Integer, Integer> uses = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            NetworkManager manager = NetworkManager.of(level);
            for (NetworkType<UtilityDuctBlockEntity, DuctEvent, ? extends LineNetwork<?>> type : TYPES) {
                for (LineNetwork<?> network : manager.set(type).networks()) {
                    network.channelUses().forEach((id, count) -> uses.merge(id, count, Integer::sum));
                }
            }
        }
        return uses;
    }

    /**
     * Use counts per channel on the network the duct's {@code line} belongs to.
     * Empty when the duct has no such line or no network holds it.
     */
    public static Map<Integer, Integer> onCable(UtilityDuctBlockEntity duct, Line line) {
        if (line == Line.DATA || !duct.has(line)) {
            // DATA carries no channels.
            return Map.of();
        }
        // Also empty when the duct's line is not yet part of any network.
        return duct.<LineNetwork<?>>network(line).map(LineNetwork::channelUses).orElse(Map.of());
    }
}
