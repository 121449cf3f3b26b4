package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Finds data networks by BlockPos (membership included). */
public final class DataNetworks {
    private DataNetworks() {}

    /**
     * The data network at {@code pos}: the network whose graph contains the block first,
     * otherwise the first network recording it as a member.
     */
    public static Optional<DataNetwork> networkAt(ServerLevel level, BlockPos pos) {
        final NetworkSet<DataNode, DataEvent, DataNetwork> set =
                NetworkManager.of(level).set(DataNetwork.TYPE);
        final NodePos node = Conversions.toNodePos(pos);
        // A cable in the graph takes precedence over member records.
        final Optional<DataNetwork> cable = set.networkAt(node);
        if (cable.isPresent()) {
            return cable;
        }
        // Every network is scanned; if several record the block, the one listed first wins.
        return set.networks().stream().filter(network -> network.hasMember(pos)).findFirst();
    }
}
