package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.data.packet.DeliveryReason;
import io.github.velvonor.mc.servus.foundation.data.packet.DuctBudget;
import io.github.velvonor.mc.servus.foundation.data.packet.PacketLimits;
import io.github.velvonor.mc.servus.foundation.data.packet.PacketLimitsManager;
import io.github.velvonor.mc.servus.foundation.data.packet.PathPick;
import io.github.velvonor.mc.servus.foundation.data.packet.Shipment;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;
import io.github.velvonor.mc.servus.foundation.production.ItemSupplier;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;

/** One data network: every conductive face's neighbour, sorted into members. */
public final class DataNetwork extends ServusNetwork<DataNode, DataEvent> {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "servus_foundation", "data");

    /** How often to top worn-out upkeep holders up (in ticks), and how long to wait on a request. */
    public static final int UPKEEP_INTERVAL = 40;
    /**
     * At the standard 20 ticks per second this is 1200 ticks, one minute; it is the deadline
     * handed to a holder after a supplier accepts.
     */
    public static final int UPKEEP_TIMEOUT = 20 * 60;

    /** The data network type: an edge forms where the source node's face is open. */
    public static final NetworkType<DataNode, DataEvent, DataNetwork> TYPE = new NetworkType<>(
            ID,
            (from, fromNode, side, to, toNode) -> fromNode.dataSideOpen(Conversions.toDirection(side)),
            DataNetwork::new);

    /** The five capability caches probed at one face; which are present gives the roles. */
    private record Probe(
            BlockCapabilityCache<?, Direction> production,
            BlockCapabilityCache<?, Direction> provider,
            BlockCapabilityCache<?, Direction> sink,
            BlockCapabilityCache<?, Direction> link,
            BlockCapabilityCache<?, Direction> upkeep) {
        /**
         * Either a provider or a sink is enough for STOCK; a face with none of the five
         * capabilities yields an empty set, not null.
         */
        Set<DataRole> roles() {
            final Set<DataRole> roles = EnumSet.noneOf(DataRole.class);
            if (production.getCapability() != null) {
                roles.add(DataRole.PRODUCER);
            }
            if (provider.getCapability() != null || sink.getCapability() != null) {
                roles.add(DataRole.STOCK);
            }
            if (link.getCapability() != null) {
                roles.add(DataRole.LINK);
            }
            if (upkeep.getCapability() != null) {
                roles.add(DataRole.UPKEEP);
            }
            return roles;
        }
    }

    private final DataMembers members = new DataMembers();
    /**
     * Cables keep six probes, one per neighbour; non-cable nodes keep a single probe of themselves
     * in selfProbes.
     */
    private final Map<NodePos, Probe[]> probes = new HashMap<>();
    private final Map<NodePos, Probe> selfProbes = new HashMap<>();
    /** This network's packets in flight. */
    private final List<Shipment> shipments = new ArrayList<>();
    /**
     * Each ducted carrier's bandwidth budget: built from its {@link CableTier} when first used,
     * ticked where it is owned, and dropped when its carrier is.
     */
    private final Map<NodePos, DuctBudget> budgets = new HashMap<>();
    /** Outstanding upkeep requests per holder. */
    private final UpkeepBook<BlockPos> upkeep = new UpkeepBook<>();
    /** Ticks since the upkeep holders were last looked at. */
    private int upkeepTimer;
    /**
     * Null until a server-side node is added; while null, onTick does nothing and shipments are
     * dropped unsettled.
     */
    private ServerLevel level;

    public DataNetwork(int id, NetworkSet<DataNode, DataEvent, ?> owner) {
        super(id, owner);
    }

    /**
     * Everything this network knows, as stable snapshots: the members, in world positions, with
     * their current role set.
     */
    public List<DataMember> dataMembers() {
        // A fresh copy is built on every call, so callers never see later membership changes.
        final List<DataMember> result = new ArrayList<>();
        members.all().forEach((pos, roles) ->
                result.add(new DataMember(Conversions.toBlockPos(pos), roles)));
        return Collections.unmodifiableList(result);
    }

    /** Members in one role — one {@link #dataMembers()} snapshot's worth of endpoints. */
    public List<DataMember> dataMembers(DataRole role) {
        // Each call takes its own snapshot, so counts from two calls can differ if members change
        // in between.
        return dataMembers().stream().filter(member -> member.has(role)).toList();
    }

    /** Whether {@code pos} is a recorded member of this network. */
    public boolean hasMember(BlockPos pos) {
        return members.contains(Conversions.toNodePos(pos));
    }

    /** The cables this network is made of. */
    public int cables() {
        int count = 0;
        for (NodePos pos : members()) {
            // A position the graph no longer holds counts as not a cable.
            if (owner().graph().node(pos).map(DataNode::dataCable).orElse(false)) {
                count++;
            }
        }
        return count;
    }

    /** The level this network lives in, recorded from its nodes. */
    public ServerLevel level() {
        return level;
    }

    /** Whether {@code pos} is on this network: a node it owns or a recorded member. */
    public boolean reaches(BlockPos pos) {
        final NodePos node = Conversions.toNodePos(pos);
        // Unlike hasMember, this also accepts the network's own cable positions.
        return owns(node) || members.contains(node);
    }

    // --- shipments and ducts ---

    public List<Shipment> shipments() {
        return Collections.unmodifiableList(shipments);
    }

    public void addShipment(Shipment shipment) {
        shipments.add(shipment);
    }

    /** The fastest route between two blocks, per {@link PathPick}, weighted by {@link #bandwidth}. */
    public Optional<List<NodePos>> packetRoute(BlockPos from, BlockPos to) {
        final NodePos source = Conversions.toNodePos(from);
        final NodePos target = Conversions.toNodePos(to);
        return route(source, endpoints(source), target);
    }

    private Optional<List<NodePos>> route(NodePos source, Set<NodePos> starts, NodePos target) {
        // The same block at both ends is no route at all, never a one-node route.
        if (source.equals(target)) {
            return Optional.empty();
        }
        return PathPick.best(starts, endpoints(target), owner().graph()::neighbors, this::bandwidth)
                .map(path -> {
                    final List<NodePos> route = new ArrayList<>();
                    // PathPick may start or end on a neighbouring cable; the outside blocks are
                    // then added. Example: source S beside cable A, path [A, B], target B gives
                    // [S, A, B].
                    if (!path.get(0).equals(source)) {
                        route.add(source);
                    }
                    route.addAll(path);
                    if (!path.get(path.size() - 1).equals(target)) {
                        route.add(target);
                    }
                    return route;
                })
                .filter(route -> route.size() >= 2);
    }

    /** One cable crossing on a route, with its travel direction in node order. */
    public record Hop(NodePos pos, boolean forward) {}

    /** A node's bandwidth for route picking; unbounded where there is no tier. */
    public double bandwidth(NodePos pos) {
        final CableTier tier = tierOf(pos);
        // An untiered node reports infinite bandwidth rather than zero.
        return tier == null ? Double.POSITIVE_INFINITY : tier.itemsPerSecond();
    }

    /**
     * The tiered cables a route crosses, each stamped with its travel direction there: forward
     * when the previous node does not sort after the next one in {@link PathPick#NODE_ORDER}.
     */
    public List<Hop> hops(List<NodePos> route) {
        final List<Hop> hops = new ArrayList<>();
        final int last = route.size() - 1;
        for (int i = 0; i <= last; i++) {
            final NodePos at = route.get(i);
            if (tierOf(at) == null) {
                continue;
            }
            // The indexes are clamped, so the first hop compares itself with its successor and the
            // last compares its predecessor with itself. Example: on [A, B, C], B compares A with
            // C.
            final NodePos before = route.get(Math.max(0, i - 1));
            final NodePos after = route.get(Math.min(last, i + 1));
            // A one-node route compares a node with itself, which gives 0, so it counts as
            // forward.
            hops.add(new Hop(at, PathPick.NODE_ORDER.compare(before, after) <= 0));
        }
        return hops;
    }

    private CableTier tierOf(NodePos pos) {
        return owner().graph().node(pos).map(DataNode::dataTier).orElse(null);
    }

    /**
     * The items one packet may carry over a route: the smallest allowance of any duct on it, or
     * {@link Integer#MAX_VALUE} on an unducted route.
     */
    public int pathAllowance(List<Hop> hops) {
        // Stays at MAX_VALUE when no hop has a budget, e.g. hops on cables this network does not
        // own.
        int allowed = Integer.MAX_VALUE;
        for (Hop hop : hops) {
            final DuctBudget budget = budget(hop.pos());
            if (budget != null) {
                allowed = Math.min(allowed, budget.allowance(hop.forward()));
            }
        }
        return allowed;
    }

    /** Charges a launched packet's items against every duct it rides. */
    public void consumePath(List<Hop> hops, int items) {
        for (Hop hop : hops) {
            // Charging may create budgets, just as pathAllowance may, for owned tiered cables not
            // yet tracked.
            final DuctBudget budget = budget(hop.pos());
            if (budget != null) {
                budget.consume(hop.forward(), items);
            }
        }
    }

    /** A carrier's budget, materialised on first use with its tier's rates. */
    private DuctBudget budget(NodePos pos) {
        DuctBudget budget = budgets.get(pos);
        if (budget != null) {
            return budget;
        }
        final CableTier tier = tierOf(pos);
        // Nothing is cached for an untiered or foreign node, so a later call checks it again.
        if (tier != null && owns(pos)) {
            budget = new DuctBudget(tier.itemsPerSecond(), tier.duplex());
            budgets.put(pos, budget);
            return budget;
        }
        return null;
    }

    /** A ducted carrier's recent load, or zero where it has no budget. */
    public int load(NodePos pos) {
        final DuctBudget budget = budgets.get(pos);
        return budget == null ? 0 : budget.load();
    }

    /** One busy duct's load against its bandwidth. */
    public record DuctLoad(BlockPos pos, int load, double bandwidth) {
        /** The load's share of the bandwidth; full when there is no bandwidth. */
        public double share() {
            // A zero or negative bandwidth reads as fully loaded instead of dividing by it.
            return bandwidth <= 0 ? 1.0 : load / bandwidth;
        }
    }

    /** This network's busy ducts, highest {@link DuctLoad#share} first, then by position. */
    public List<DuctLoad> loads() {
        final List<DuctLoad> result = new ArrayList<>();
        budgets.forEach((pos, budget) -> {
            if (!budget.idle()) {
                result.add(new DuctLoad(Conversions.toBlockPos(pos), budget.load(), budget.rate()));
            }
        });
        // Ties on share are broken by packed position, so the order is deterministic.
        result.sort(Comparator.comparingDouble(DuctLoad::share).reversed()
                .thenComparingLong(load -> load.pos().asLong()));
        return result;
    }

    /** The busiest duct, if any. */
    public Optional<DuctLoad> busiest() {
        final List<DuctLoad> all = loads();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
    }

    private void tickBudgets() {
        // The rate is re-read from the tier each tick, so a tier change takes effect without
        // rebuilding the budget.
        budgets.entrySet().removeIf(entry -> {
            final CableTier tier = tierOf(entry.getKey());
            if (tier == null || !owns(entry.getKey())) {
                return true; // the carrier is gone or elsewhere: its budget with it
            }
            final DuctBudget budget = entry.getValue();
            budget.setRate(tier.itemsPerSecond(), tier.duplex());
            budget.tick();
            // A dropped budget is rebuilt fresh on its next use.
            return budget.idle(); // idle budgets are dropped
        });
    }

    /**
     * The nodes of this network a route to or from {@code pos} can use: {@code pos} itself if
     * owned, otherwise owned neighbours whose face towards it is open.
     */
    private Set<NodePos> endpoints(NodePos pos) {
        // Empty when pos is neither owned nor beside an owned node with an open face; routing then
        // has nothing to start from.
        final Set<NodePos> result = new HashSet<>();
        if (owns(pos)) {
            result.add(pos);
            return result;
        }
        for (Side side : Side.ALL) {
            final NodePos next = pos.relative(side);
            if (owns(next) && owner().graph().node(next)
                    .map(node -> node.dataSideOpen(Conversions.toDirection(side.opposite())))
                    .orElse(false)) {
                result.add(next);
            }
        }
        return result;
    }

    private boolean owns(NodePos pos) {
        // Identity comparison: another network at the same position does not count.
        return owner().networkAt(pos).orElse(null) == this;
    }

    /** Once per game tick: budgets tick, packets move, and upkeep is checked every interval. */
    @Override
    protected void onTick() {
        // The timer only advances once a level is known.
        if (level == null) {
            return; // no node recorded the level yet
        }
        if (!budgets.isEmpty()) {
            tickBudgets();
        }
        if (!shipments.isEmpty()) {
            final PacketLimits limits = PacketLimitsManager.INSTANCE.limits();
            // Limits are read once per tick for all shipments; a shipment whose tick returns true
            // is removed.
            shipments.removeIf(shipment -> shipment.tick(this, level, limits));
        }
        if (++upkeepTimer >= UPKEEP_INTERVAL) {
            upkeepTimer = 0;
            keepUpkeep(level);
        }
    }

    /** Asks suppliers for the upkeep each loaded holder is still missing. */
    private void keepUpkeep(final ServerLevel server) {
        final List<DataMember> holders = dataMembers(DataRole.UPKEEP);
        // Entries for holders that left the network are forgotten first, even when no holders
        // remain.
        upkeep.retain(holders.stream().map(DataMember::pos).toList());
        if (holders.isEmpty()) {
            return;
        }
        // Suppliers are gathered only when some holder actually needs a request; every member is a
        // candidate, filtered by capability later.
        List<DataMember> suppliers = null;
        final long now = server.getGameTime();
        for (DataMember member : holders) {
            if (!server.isLoaded(member.pos())) {
                continue;
            }
            final UpkeepHolder holder = server.getCapability(
                    ServusFoundationCapabilities.UPKEEP, member.pos(), null);
            // Holders without an upkeep item or with a level of zero or less are never asked for.
            if (holder == null || holder.upkeepItem().isEmpty() || holder.upkeepLevel() <= 0) {
                continue;
            }
            final int count = holder.upkeepCount();
            final int missing = upkeep.ask(member.pos(), count, holder.upkeepLevel(), now);
            if (missing <= 0) {
                continue; // fresh, or already asked
            }
            if (suppliers == null) {
                suppliers = new ArrayList<>(dataMembers());
                // Sorting by packed position means the same supplier is asked first every time.
                suppliers.sort(Comparator.comparingLong(m -> m.pos().asLong())); // stable order
            }
            askSuppliers(server, suppliers, member.pos(), holder, count, missing, now);
        }
    }

    /**
     * Asks the loaded suppliers in order, skipping the holder itself, until one answers with a
     * positive amount; that answer is booked with the upkeep timeout.
     */
    private void askSuppliers(final ServerLevel server, final List<DataMember> suppliers,
                              final BlockPos target, final UpkeepHolder holder,
                              final int count, final int missing, final long now) {
        for (DataMember candidate : suppliers) {
            if (candidate.pos().equals(target) || !server.isLoaded(candidate.pos())) {
                continue;
            }
            final ItemSupplier supplier = server.getCapability(
                    ServusFoundationCapabilities.SUPPLIER, candidate.pos(), null);
            if (supplier == null) {
                continue;
            }
            // The item is passed as a one-item template; the amount travels separately as missing.
            final int asked = supplier.supply(target, holder.upkeepItem().copyWithCount(1), missing);
            if (asked > 0) {
                // Only a positive answer is booked; if no supplier answers, nothing is booked and
                // the next interval asks again.
                this.upkeep.asked(target, asked, count, now, UPKEEP_TIMEOUT);
                holder.upkeepRequested(asked, now + UPKEEP_TIMEOUT);
                return;
            }
        }
    }

    /** Settles every packet in flight as a broken route, then drops them all. */
    public void settleAll() {
        if (level != null) {
            // Without a level, packets are dropped without being settled.
            for (Shipment shipment : new ArrayList<>(shipments)) {
                shipment.settle(level, DeliveryReason.ROUTE_BROKEN);
            }
        }
        shipments.clear();
    }

    /** The final settle of {@link #settleAll}. */
    @Override
    protected void onDisposed() {
        settleAll();
    }

    @Override
    protected void handle(DataEvent event) {
        // Only positions this network probes are refreshed; events for others are ignored.
        if (event instanceof DataEvent.SidesChanged changed) {
            if (probes.containsKey(changed.cable())) {
                readSides(changed.cable());
            }
            if (selfProbes.containsKey(changed.cable())) {
                readSelf(changed.cable());
            }
        }
    }

    @Override
    protected void onNodeAdded(NodePos pos, DataNode node) {
        // Client-side nodes are skipped; each server node overwrites the recorded level.
        if (!(node.dataLevel() instanceof ServerLevel server)) {
            return;
        }
        level = server;
        final BlockPos blockPos = Conversions.toBlockPos(pos);
        // The callback looks the network up again when it fires, so it reaches whichever network
        // owns pos after merges or splits.
        final Runnable invalidated = () -> postTo(server, pos);
        if (!node.dataCable()) {
            // A non-cable node is probed as itself.
            selfProbes.put(pos, probe(server, blockPos, null, node, invalidated));
            post(new DataEvent.SidesChanged(pos));
            return;
        }
        // A new cable may offer in-flight packets a better route.
        shipments.forEach(Shipment::reroute);
        // readSides reads this array by Side.ordinal(), so Side and Direction are relied on to
        // share one order.
        final Probe[] sides = new Probe[6];
        for (Direction direction : Direction.values()) {
            sides[direction.ordinal()] = probe(
                    server, blockPos.relative(direction), direction.getOpposite(), node, invalidated);
        }
        probes.put(pos, sides);
        post(new DataEvent.SidesChanged(pos));
    }

    /** A cable's tier changed: in-flight shipments reroute. */
    public void tierChanged(NodePos pos) {
        shipments.forEach(Shipment::reroute);
    }

    @Override
    protected void onNodeRemoved(NodePos pos, DataNode node) {
        probes.remove(pos);
        selfProbes.remove(pos);
        members.removeCable(pos);
        budgets.remove(pos);
        // The remaining shipments reroute around the removed node.
        shipments.forEach(Shipment::reroute);
    }

    @Override
    protected void onAbsorb(final ServusNetwork<DataNode, DataEvent> other) {
        if (other instanceof DataNetwork that) {
            members.absorb(that.members);
            probes.putAll(that.probes);
            selfProbes.putAll(that.selfProbes);
            shipments.addAll(that.shipments);
            // Clearing the absorbed network's list keeps its dispose-time settleAll from settling
            // these packets a second time.
            that.shipments.clear();
            budgets.putAll(that.budgets);
            that.budgets.clear();
            shipments.forEach(Shipment::reroute);
            // The level is taken over only when this network has none yet.
            if (level == null) {
                level = that.level;
            }
            // Absorbed positions are re-read so their members are recomputed under this network.
            that.probes.keySet().forEach(cable -> post(new DataEvent.SidesChanged(cable)));
            that.selfProbes.keySet().forEach(carrier -> post(new DataEvent.SidesChanged(carrier)));
        }
    }

    private void readSides(NodePos pos) {
        final Probe[] sides = probes.get(pos);
        final DataNode node = owner().graph().node(pos).orElse(null); // absent after removal
        for (Side side : Side.ALL) {
            final NodePos target = pos.relative(side);
            final BlockPos targetPos = Conversions.toBlockPos(target);
            // A face counts only if the node exists, the face is open, the target is loaded, and
            // the target is neither a graph node nor a DataNode block entity; otherwise the
            // position is touched with no roles.
            final boolean member = level != null && node != null
                    && node.dataSideOpen(Conversions.toDirection(side))
                    && level.isLoaded(targetPos)
                    && !owner().graph().contains(target)
                    && !(level.getBlockEntity(targetPos) instanceof DataNode);
            members.touch(pos, side, target,
                    member ? sides[side.ordinal()].roles() : Set.of());
        }
    }

    private void readSelf(NodePos pos) {
        final Probe probe = selfProbes.get(pos);
        final boolean loaded = level != null && level.isLoaded(Conversions.toBlockPos(pos));
        // An unloaded node is recorded with no roles.
        members.self(pos, loaded ? probe.roles() : Set.of());
    }

    private static Probe probe(
            ServerLevel level,
            BlockPos target,
            Direction face,
            DataNode node,
            Runnable invalidated) {
        return new Probe(
                cache(ServusFoundationCapabilities.PRODUCTION, level, target, face, node, invalidated),
                cache(ServusFoundationCapabilities.STOCK_PROVIDER, level, target, face, node, invalidated),
                cache(ServusFoundationCapabilities.STOCK_SINK, level, target, face, node, invalidated),
                cache(ServusFoundationCapabilities.DATA_LINK, level, target, face, node, invalidated),
                cache(ServusFoundationCapabilities.UPKEEP, level, target, face, node, invalidated));
    }

    private static <T> BlockCapabilityCache<T, Direction> cache(
            BlockCapability<T, Direction> capability,
            ServerLevel level,
            BlockPos target,
            Direction face,
            DataNode node,
            Runnable invalidated) {
        // The cache stays valid while the node is not removed; each invalidation posts a
        // SidesChanged.
        return BlockCapabilityCache.create(
                capability, level, target, face, () -> !node.dataRemoved(), invalidated);
    }

    /** Posts onto the addressed cable's network, wherever it stands. */
    public static void sidesChanged(ServerLevel level, BlockPos pos) {
        postTo(level, Conversions.toNodePos(pos));
    }

    private static void postTo(ServerLevel level, NodePos node) {
        NetworkManager.of(level)
                .set(TYPE)
                .networkAt(node)
                .ifPresent(network -> network.post(new DataEvent.SidesChanged(node)));
    }
}
