/*
 * Base for networks of one duct line that keeps, per duct position, a list of endpoints built by
 * the subclass for each side that is not DISABLED. The lists are rebuilt when a node is added on
 * the server or a ConfigChanged event arrives, dropped when a node is removed, and merged when a
 * network of the same class is absorbed. After each change the endpointsChanged hook lets
 * subclasses invalidate derived state. The server level is learned from the first server-side node
 * added or from an absorbed network, and nothing is built until it is known.
 */
package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.graph.ConnectionRule;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Base for networks of one duct line: tracks the enabled sides of each duct as endpoints.
 */
public abstract class LineNetwork<P> extends ServusNetwork<UtilityDuctBlockEntity, DuctEvent> {

    /** Ducts connect when the side toward the neighbour is open. */
    static final ConnectionRule<UtilityDuctBlockEntity> RULE =
            (a, nodeA, sideA, b, nodeB) -> UtilityDuctBlockEntity.sideOpen(nodeA, sideA);

    private final Line line;
    /**
     * Keyed by duct position; each list holds at most six endpoints, one for each side whose mode
     * is not DISABLED.
     */
    protected final Map<NodePos, List<P>> endpoints;
    /**
     * Stays null until a node in a server level is added or an absorbed network supplies one.
     */
    protected ServerLevel level;

    protected LineNetwork(
            int id,
            NetworkSet<UtilityDuctBlockEntity, DuctEvent, ?> owner,
            Line line,
            Map<NodePos, List<P>> endpoints) {
        super(id, owner);
        this.line = line;
        this.endpoints = endpoints;
    }

    protected abstract P endpoint(
            UtilityDuctBlockEntity duct, Direction side, BlockPos target, SideMode mode, int channel);

    /** Number of endpoint sides per channel across this network. */
    public Map<Integer, Integer> channelUses() {
        // Three endpoint sides on channel 2 and one on channel 5 give {2=3, 5=1}.
        Map<Integer, Integer> uses = new HashMap<>();
        for (EndpointTally.Side side : blockSides()) {
            uses.merge(side.channel(), 1, Integer::sum);
        }
        return uses;
    }

    /** Channel and mode of every endpoint side of this network's ducts; empty while no level is known. */
    public List<EndpointTally.Side> blockSides() {
        List<EndpointTally.Side> sides = new ArrayList<>();
        if (level == null) {
            return sides;
        }
        // Reads each duct's live sides through hasArm and isEndpoint instead of the stored
        // endpoint lists, and uses only the map's keys; positions no longer holding a duct are
        // skipped.
        for (NodePos pos : endpoints.keySet()) {
            if (level.getBlockEntity(Conversions.toBlockPos(pos)) instanceof UtilityDuctBlockEntity duct) {
                for (Direction side : Direction.values()) {
                    if (duct.hasArm(line, side) && duct.isEndpoint(side)) {
                        sides.add(new EndpointTally.Side(duct.channel(line, side), duct.mode(line, side)));
                    }
                }
            }
        }
        return sides;
    }

    protected void endpointsChanged() {
    }

    @Override
    protected void handle(DuctEvent event) {
        // Config changes are applied only once a level is known and the position still holds a
        // duct; other event types are ignored here.
        if (event instanceof DuctEvent.ConfigChanged changed) {
            BlockEntity blockEntity =
                    level == null ? null : level.getBlockEntity(Conversions.toBlockPos(changed.pos()));
            if (blockEntity instanceof UtilityDuctBlockEntity duct) {
                rebuild(changed.pos(), duct);
            }
        }
    }

    @Override
    protected void onNodeAdded(NodePos id, UtilityDuctBlockEntity node) {
        // Client-side nodes add no endpoints and do not set the level.
        if (node.getLevel() instanceof ServerLevel server) {
            level = server;
            rebuild(id, node);
        }
    }

    private void rebuild(NodePos id, UtilityDuctBlockEntity duct) {
        BlockPos origin = Conversions.toBlockPos(id);
        // Six is the number of directions, the most endpoints one duct can have.
        List<P> list = new ArrayList<>(6);
        for (Direction side : Direction.values()) {
            SideMode mode = duct.mode(line, side);
            if (mode != SideMode.DISABLED) {
                list.add(
                        endpoint(duct, side, origin.relative(side), mode, duct.channel(line, side)));
            }
        }
        // Replaces any earlier list for this duct, so a config change never duplicates its
        // endpoints.
        endpoints.put(id, list);
        endpointsChanged();
    }

    @Override
    protected void onNodeRemoved(NodePos id, UtilityDuctBlockEntity node) {
        endpoints.remove(id);
        endpointsChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onAbsorb(ServusNetwork<UtilityDuctBlockEntity, DuctEvent> other) {
        // The exact class check guards the unchecked cast, and networks of another class
        // contribute no endpoints; on duplicate positions the absorbed network's lists replace
        // these.
        if (other.getClass() == getClass()) {
            LineNetwork<P> that = (LineNetwork<P>) other;
            endpoints.putAll(that.endpoints);
            if (level == null) {
                level = that.level;
            }
            endpointsChanged();
        }
    }

    @Override
    protected void onDisposed() {
        endpoints.clear();
    }
}
