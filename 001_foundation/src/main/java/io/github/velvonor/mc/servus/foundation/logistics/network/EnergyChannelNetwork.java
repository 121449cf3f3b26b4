/*
 * Energy moves between the blocks next to each duct end. endpoint() builds one capability cache
 * for each configured side. Each tick, onTick sorts every end that has a live storage into a
 * source or a sink for its channel. It then runs EnergyDistributor once for each channel that has
 * both, using the duct's per-tick energy rate.
 */
package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.energy.EnergyDistributor;
import io.github.velvonor.mc.servus.foundation.energy.EnergySink;
import io.github.velvonor.mc.servus.foundation.energy.EnergySource;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctStatsManager;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.EnergyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/**
 * The energy line over the duct graph.
 *
 * <p>Sources and sinks are re-derived every tick from each end's mode and what
 * its storage can currently do. Energy is distributed per channel, never
 * across channels.</p>
 */
public final class EnergyChannelNetwork extends LineNetwork<EnergyChannelNetwork.Endpoint> {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "energy_channel");

    public static final NetworkType<UtilityDuctBlockEntity, DuctEvent, EnergyChannelNetwork> TYPE =
            new NetworkType<>(ID, RULE, EnergyChannelNetwork::new);

    /**
     * Mode and channel are fixed when the end is built, but the storage is looked up again through
     * the cache on every tick.
     */
    record Endpoint(SideMode mode, int channel, BlockCapabilityCache<EnergyHandler, Direction> cache) {}

    public EnergyChannelNetwork(
            int id, NetworkSet<UtilityDuctBlockEntity, DuctEvent, ?> owner) {
        super(id, owner, Line.ENERGY, new HashMap<>());
    }

    @Override
    protected Endpoint endpoint(UtilityDuctBlockEntity duct, Direction side, BlockPos target, SideMode mode, int channel) {
        // The cache asks the neighbour for the face that touches the duct. For example, a duct
        // side NORTH queries the target's SOUTH face.
        return new Endpoint(
                mode, channel, BlockCapabilityCache.create(Capabilities.Energy.BLOCK, level, target, side.getOpposite()));
    }

    @Override
    protected void onTick() {
        // With no level, or no ends at all, there is nothing to sort or move.
        if (level == null || endpoints.isEmpty()) {
            return;
        }

        Map<Integer, List<EnergySource>> sources = new HashMap<>();
        Map<Integer, List<EnergySink>> sinks = new HashMap<>();

        for (List<Endpoint> endpoints : endpoints.values()) {
            for (Endpoint endpoint : endpoints) {
                // When the view is null the end takes no part this tick; it is checked again on
                // the next one.
                EnergyView storage = EnergyView.of(endpoint.cache().getCapability());
                if (storage == null) {
                    continue;
                }

                int channel = endpoint.channel();
                // An end that allows insertion into the duct is a candidate source, and one that
                // allows extraction is a candidate sink.
                boolean mayPull = endpoint.mode().allowsInsert();
                boolean mayPush = endpoint.mode().allowsExtract();

                // Source wins over sink when both could apply, so an end never
                // pushes and pulls in the same tick.
                if (mayPull && storage.canExtract()) {
                    sources.computeIfAbsent(channel, c -> new ArrayList<>()).add(storage::extractEnergy);
                } else if (mayPush && storage.canReceive()) {
                    sinks.computeIfAbsent(channel, c -> new ArrayList<>()).add(storage::receiveEnergy);
                }
            }
        }

        // The rate is read once per tick and passed to the distribution of each channel.
        int rate = DuctStatsManager.INSTANCE.energyPerTick();
        sources.forEach((channel, channelSources) -> {
            // Only channels that have sources are visited, so sinks alone do nothing. A channel
            // with sources but no sinks is skipped; for example, channel 3 with two sources moves
            // no energy.
            List<EnergySink> channelSinks = sinks.get(channel);
            if (channelSinks != null) {
                EnergyDistributor.distribute(channelSources, channelSinks, rate);
            }
        });
    }
}
