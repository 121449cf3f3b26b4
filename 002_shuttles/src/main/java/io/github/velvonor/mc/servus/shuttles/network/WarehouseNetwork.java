/*
 * Holds the live state of one connected warehouse of storage nodes and acts as the host that the
 * ShuttleFleet calls back into to load, unload, lock and deliver cargo. When nodes join, leave or
 * merge, each member is sorted into kind sets (sources, stations, garages, gantries, connectors,
 * elevators) and dirty flags are raised. onTick then works those flags off in a fixed order:
 * lamps, controller upkeep, shaft regrouping, the fleet's own tick, lock sweeps, replanning,
 * station drains, gantry reads, outbound restocks, stock rules, field and fluid jobs, and last the
 * budgeted source poll that feeds the item index. Item requests go through plan and startJobs:
 * indexed stock is ranked by rail cost, locked at racks under fresh job ids and handed to the
 * fleet as pick jobs, whose cargo is delivered or held per destination. Most request paths refuse
 * or do nothing unless status() is ONLINE, which needs exactly one controller member.
 */
package io.github.velvonor.mc.servus.shuttles.network;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.field.FieldDue;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeads;
import io.github.velvonor.mc.servus.shuttles.field.FieldStatus;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.field.SupplyPlan;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidPutAwayPlan;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidRestockPlan;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidRouting;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryTanks;
import io.github.velvonor.mc.servus.shuttles.gantry.TankRef;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.index.ReservationTally;
import io.github.velvonor.mc.servus.shuttles.index.WarehouseIndex;
import io.github.velvonor.mc.servus.shuttles.lock.LockHolder;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.lock.SlotFill;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.order.StockRules;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.WirelessIncoming;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.shuttle.CounterData;
import io.github.velvonor.mc.servus.shuttles.shuttle.FertilizeJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.FieldJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.FleetSaves;
import io.github.velvonor.mc.servus.shuttles.shuttle.FluidJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.LiftCar;
import io.github.velvonor.mc.servus.shuttles.shuttle.PickJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.PutAwayJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.RailCosts;
import io.github.velvonor.mc.servus.shuttles.shuttle.RequestPlan;
import io.github.velvonor.mc.servus.shuttles.shuttle.Shafts;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleFleet;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.shuttle.SupplyJob;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;
import io.github.velvonor.mc.servus.shuttles.zone.PutAwayPlan;
import io.github.velvonor.mc.servus.shuttles.zone.PutAwayRank;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

// The storage network: every connected storage, rail and connector block.
// It is online only with exactly one controller among its members.
public final class WarehouseNetwork extends ServusNetwork<StorageNodeBlockEntity, WarehouseEvent> implements ShuttleFleet.Host {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_shuttles", "warehouse");
    /**
     * A link between two nodes forms only when all three tests pass: the connection rule allows
     * the two kinds on that side, railSideAccepted allows the rail's docking side, and the from
     * node itself links towards that side. The constructor reference is how new networks of this
     * type are made.
     */
    public static final NetworkType<StorageNodeBlockEntity, WarehouseEvent, WarehouseNetwork> TYPE = new NetworkType<>(
        ID,
        (from, fromNode, side, to, toNode) -> WarehouseConnectionRule.accepts(fromNode.kind(), side, toNode.kind())
            && railSideAccepted(fromNode, side, toNode)
            && fromNode.linksTowards(side, toNode),
        WarehouseNetwork::new
    );

    // Blocked stations retry their put-aways this often.
    private static final int BLOCKED_RETRY_TICKS = 20;
    // The lock-orphan check: every block with lock state, every so often.
    private static final int CLAIM_SWEEP_TICKS = 100;

    // Every storage block exposing an ItemView, polled incrementally.
    // Ordered so the poll budget round-robins fairly.
    private final Set<BlockPos> sources = new LinkedHashSet<>();
    /**
     * Members of none of the stock, station, garage or gantry kinds land here, elevators included.
     * isTravelNode treats only these as rails a shuttle may cross, and pushLamps leaves them
     * alone.
     */
    private final Set<BlockPos> connectors = new HashSet<>();
    // Elevator nodes, grouped into shafts again whenever they change.
    private final Set<NodePos> elevators = new HashSet<>();
    /**
     * Maps each elevator node to its shaft. It is rebuilt in onTick from `elevators` while
     * shaftsDirty is set, and shaftOf reads it. It starts as an empty immutable map and goes back
     * to one on dispose.
     */
    private Map<NodePos, Shafts.Shaft> shaftFloors = Map.of();
    /**
     * Raised when an elevator joins or leaves, on every absorb, and when an elevator reports a
     * lift upgrade change; cleared just before the regrouping runs.
     */
    private boolean shaftsDirty;
    /**
     * Zone definitions per stock-holding position; they decide the put-away tiers, the zone names
     * in the fill report and the zone summaries.
     */
    private final WarehouseZones zones = new WarehouseZones();
    /**
     * Also raised by a poll that finds a source holding less than before; while it stays set, each
     * tick tells the fleet that room changed.
     */
    private boolean zonesDirty;  // a zone or a rack's room changed: blocked stations retry
    // Inbound, outbound and packing stations.
    private final Set<BlockPos> stations = new HashSet<>();
    // Shuttle garages; their slots make up the fleet.
    private final Set<BlockPos> garages = new HashSet<>();
    // The station worklist: a station joins it when its buffer changes or
    // blocked stations retry, so tick work follows changes, not size.
    private final Set<BlockPos> pendingStations = new LinkedHashSet<>();
    // Stations whose put-aways found no target: retried when zones or room
    // change, and periodically.
    private final Set<BlockPos> blockedStations = new LinkedHashSet<>();
    /**
     * Counts ticks only while some station is blocked; on reaching BLOCKED_RETRY_TICKS it resets
     * and every blocked station rejoins the worklist.
     */
    private int blockedRetry;
    // Fluid gantries; pending ones get their tanks re-read next tick.
    private final Set<BlockPos> gantries = new LinkedHashSet<>();
    /**
     * Filled on join, on absorb, on fluid-change events and after each drain or fill made for the
     * fleet; readGantries empties it.
     */
    private final Set<BlockPos> pendingGantries = new LinkedHashSet<>();
    /**
     * Fluid amounts per gantry tank. readGantries gives a tank a non-empty entry only for
     * storage-mode gantries holding fluid, so import and export tanks index as empty and do not
     * count as fluid stock.
     */
    private final WarehouseIndex<TankRef, FluidChannelNetwork.FluidKey> fluidIndex = new WarehouseIndex<>();
    // Each gantry's last read tank snapshots.
    private final Map<BlockPos, List<TankView>> tankViews = new HashMap<>();
    // Delivered pick cargo the destination could not take yet.
    private final Map<BlockPos, List<HeldLoad>> held = new HashMap<>();
    // Item counts per source, from the polls.
    private final WarehouseIndex<BlockPos, ItemKey> index = new WarehouseIndex<>();
    // Per-rack slot fill, recorded by the poll, for the fill report.
    private final Map<BlockPos, RackFill> rackFill = new HashMap<>();
    // Per-source outbound lock totals, fed by lock change callbacks — never
    // polled.
    private final ReservationTally<BlockPos, ItemKey> reservedOut = new ReservationTally<>();
    /**
     * Positions waiting for an early poll. Together with dirtySet it forms a queue without
     * duplicates: markDirty adds to both only when the set did not already hold the position, and
     * pollSources removes from both.
     */
    private final ArrayDeque<BlockPos> dirtyQueue = new ArrayDeque<>();
    /**
     * Mirrors dirtyQueue for fast membership checks. dropSource removes a position here but leaves
     * it in the queue, where pollSources later skips it because it is no longer a source.
     */
    private final Set<BlockPos> dirtySet = new HashSet<>();
    /**
     * An indexed copy of sources for the round-robin poll, so the cursor can address positions by
     * number.
     */
    private final List<BlockPos> pollOrder = new ArrayList<>();
    private boolean pollOrderStale = true;  // sources joined or left: rebuild
    /**
     * Index into pollOrder of the last round-robin poll. It is advanced before each read and taken
     * modulo the list size, so it stays in range even after the list is rebuilt shorter.
     */
    private int cursor;
    /**
     * Set by any membership change and by absorb; pushLamps clears it and rewrites the ONLINE lamp
     * of member blocks.
     */
    private boolean lampsDirty;
    /**
     * The server level, learned from the first server-side node that joins or from an absorbed
     * network. Until then it is null, onTick does nothing and many queries return empty results.
     */
    private ServerLevel level;
    /**
     * Number of controller members. status() derives from it alone: 0 is NO_CONTROLLER, 1 is
     * ONLINE, anything else MULTIPLE_CONTROLLERS.
     */
    private int controllers;
    /**
     * Position of one controller, used by controller(), stockRules(), the span update and queue
     * saves. It can be null while controllers is 1, for example when the only remaining controller
     * was not loaded during the search in onNodeRemoved.
     */
    private BlockPos controllerPos;

    /**
     * Stock rule bookkeeping, handed this network; it is ticked every tick right after the
     * outbound check.
     */
    private final StockRuleKeeper rules = new StockRuleKeeper(this);

    /**
     * outboundTimer, fieldTimer and fluidTimer each count one per tick and fire when they reach
     * the interval the stats manager reports at that moment, then restart from zero.
     */
    private int outboundTimer;
    private int fieldTimer;
    private int fluidTimer;
    // Test seam: the tanker min-load gate without the stats system.
    private int tankerMinLoadForTests = -1;

    // ---- the shuttle fleet ----
    private final ShuttleFleet fleet = new ShuttleFleet(this);
    // Locks whose job the fleet no longer knows, collected across sweeps.
    private final OrphanSweep<LockKey> lockSweep = new OrphanSweep<>();

    /**
     * Counts ticks towards CLAIM_SWEEP_TICKS; the sweep it triggers still returns early unless the
     * network is online and its whole site is loaded.
     */
    private int claimTimer;
    // Racks broken for good: their picks replan on other racks.
    private final Set<BlockPos> brokenSources = new LinkedHashSet<>();
    // First-come order for put-away ranking: racks in the order they joined.
    private Map<BlockPos, Integer> joinOrder;
    /**
     * Starts raised so that the first controller tick records the chunk span; updateSpan clears it
     * only once the controller is loaded.
     */
    private boolean spanDirty = true;
    /**
     * Counts ticks towards the site snapshot interval. It only advances inside tickController, so
     * it only runs while exactly one controller is counted.
     */
    private int snapshotTimer;
    /**
     * The index version last pushed to the site registry; snapshotStock skips the push while the
     * index still reports this version.
     */
    private long snapshotVersion = -1;
    /**
     * Cleared only when a controller is present to receive the update.
     */
    private boolean wirelessDirty = true;  // controller or packing stations changed: site wireless state due

    /**
     * Everything starts empty: no controllers, so status is NO_CONTROLLER, and no level until a
     * server-side node joins through onNodeAdded.
     */
    public WarehouseNetwork(int id, NetworkSet<StorageNodeBlockEntity, WarehouseEvent, ?> owner) {
        super(id, owner);
    }

    // Between a rail and a rail-docking block, the link holds only on a side
    // the docking block accepts rails from.
    private static boolean railSideAccepted(StorageNodeBlockEntity from, Side side, StorageNodeBlockEntity to) {
        // Example: a rack with a rail to its east. Asked from the rack's side, side is east and
        // `to` is the rail, so the rack must accept rails from the east. Asked from the rail's
        // side, side is west and the rack is `to`, so it is tested on west's opposite, again east.
        // A block that docks no rails is not restricted on any side.
        boolean fromRail = from.kind() == WarehouseConnectionRule.NodeKind.RAIL;
        boolean toRail = to.kind() == WarehouseConnectionRule.NodeKind.RAIL;
        if (fromRail == toRail) {
            return true; // rail-to-rail and non-rail links are not restricted
        }
        if (toRail) { // `from` docks the rail on `side`
            return !from.docksRail() || from.acceptsRail(side);
        }
        return !to.docksRail() || to.acceptsRail(side.opposite()); // `to` docks the rail on the opposite side
    }

    /**
     * Sorts a joining node into the kind sets, counts controllers, raises the refresh flags and
     * finally takes back any state the node stashed when it last left.
     */
    @Override
    protected void onNodeAdded(NodePos pos, StorageNodeBlockEntity node) {
        // A node without a ServerLevel is ignored outright: nothing is recorded for it, not even a
        // controller count.
        if (!(node.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        level = serverLevel;
        BlockPos blockPos = Conversions.toBlockPos(pos);
        // Every stock holder gets a zone entry, but only one that exposes an ItemView becomes a
        // polled source.
        if (node.holdsStock()) {
            if (node.stock() != null) {
                addSource(blockPos);
            }
            if (node instanceof HeavyRackBlockEntity heavy) {
                // Persisted lock totals must count from the very first poll.
                reservedOut.set(blockPos, heavy.items().outLocked());
            }
            zones.set(blockPos, node.zoneDefinition());
            zonesDirty = true;
        } else if (node.kind() == WarehouseConnectionRule.NodeKind.STATION) {
            stations.add(blockPos);
            pendingStations.add(blockPos);
        } else if (node instanceof ShuttleGarageBlockEntity garage) {
            garages.add(blockPos);
            fleet.adoptGarage(blockPos, garage.slots(), garage.isActive());
        } else if (node.kind() == WarehouseConnectionRule.NodeKind.GANTRY) {
            gantries.add(blockPos);
            pendingGantries.add(blockPos);
        } else {
            connectors.add(blockPos);
            if (node.kind() == WarehouseConnectionRule.NodeKind.ELEVATOR) {
                elevators.add(pos);
                shaftsDirty = true;
            }
        }
        // Checked apart from the kind branches above, so a controller is counted here and also
        // filed under its kind. With several controllers the last one to join is recorded, but the
        // status is offline anyway.
        if (node instanceof WarehouseControllerBlockEntity) {
            controllers++;
            controllerPos = blockPos;
        }
        // Restoring comes last because a stashed garage fleet is only applied to a position
        // already registered as a garage above.
        membershipChanged(node);
        restoreState(node, blockPos);
    }

    /**
     * Unregisters a leaving node from every set, whatever its kind, and settles what happens to
     * state tied to its position depending on whether it leaves for good.
     */
    @Override
    protected void onNodeRemoved(NodePos pos, StorageNodeBlockEntity node) {
        BlockPos blockPos = Conversions.toBlockPos(pos);
        boolean forGood = node.leavingForGood();
        // The stash is taken first, while the fleet still knows the garage and the held cargo is
        // still mapped; releaseGarage and held.remove below would otherwise leave nothing to save.
        if (!forGood) {
            // Not leaving for good: the block keeps the network's state about
            // it and hands it back when it rejoins.
            node.stashWarehouseState(saveState(node));
        }
        // Removing a position from sets it never joined changes nothing, so no kind test is needed
        // here.
        connectors.remove(blockPos);
        if (elevators.remove(pos)) {
            shaftsDirty = true;
        }
        stations.remove(blockPos);
        pendingStations.remove(blockPos);
        blockedStations.remove(blockPos);
        zones.remove(blockPos);
        dropSource(blockPos);
        // Only racks leaving for good are marked broken, and the next online tick replans their
        // picks on other racks. A rack that only unloads keeps its picks.
        if (forGood && node instanceof HeavyRackBlockEntity) {
            brokenSources.add(blockPos);
        }
        if (garages.remove(blockPos)) {
            fleet.releaseGarage(blockPos, forGood);
        }
        if (gantries.remove(blockPos)) {
            pendingGantries.remove(blockPos);
            dropTanks(blockPos);
        }
        // Held cargo leaves the map either way; when the node only unloads, it is already in the
        // stash taken above. Without a level no items are dropped.
        List<HeldLoad> heldHere = held.remove(blockPos);
        if (forGood && heldHere != null && level != null) {
            // Removed for good: held cargo drops as items.
            for (HeldLoad load : heldHere) {
                Block.popResource(level, blockPos, load.stack());
            }
        }
        // Example of the recovery below: controllers A and B, with B recorded. Removing B leaves
        // the count at 1 and the position null, so findController looks for A; if A is not loaded,
        // the position stays null. Removing A instead leaves B recorded.
        if (node instanceof WarehouseControllerBlockEntity) {
            if (!forGood) {
                // The queue went into the stashed state (see saveState).
                fleet.clearQueue();
            }
            controllers--;
            if (blockPos.equals(controllerPos)) {
                controllerPos = null;
            }
            if (controllers == 1 && controllerPos == null) {
                controllerPos = findController(blockPos);
            }
        }
        membershipChanged(node);
    }

    // The position of a loaded controller among the members other than `removed`, or null.
    private BlockPos findController(BlockPos removed) {
        // The removed position is skipped explicitly, and only a loaded controller block entity
        // qualifies.
        for (NodePos member : members()) {
            BlockPos pos = Conversions.toBlockPos(member);
            if (!pos.equals(removed) && loaded(pos) instanceof WarehouseControllerBlockEntity) {
                return pos;
            }
        }
        return null;
    }

    // Any membership change: lamps, site span and the fleet's homes refresh;
    // the wireless state only when a packing station or controller changed.
    private void membershipChanged(StorageNodeBlockEntity node) {
        // Lamps, span and the fleet's homes react to every join or leave of any kind.
        lampsDirty = true;
        spanDirty = true;
        wirelessDirty |= node instanceof PackingStationBlockEntity ||
            node instanceof WarehouseControllerBlockEntity;
        fleet.refreshHomes();
    }

    /**
     * Merges another network into this one. Counts are summed and sets are unioned, while this
     * network's level and controller position win where they are set. Sources are copied with
     * their index snapshots, so their stock stays visible without a re-poll. All absorbed stations
     * and gantries are re-queued, so their drains and tank views are rebuilt here, and caches
     * derived from membership are marked stale.
     */
    protected void onAbsorb(ServusNetwork<StorageNodeBlockEntity, WarehouseEvent> other) {
        if (!(other instanceof WarehouseNetwork that)) {
            return;
        }
        if (level == null) {
            level = that.level;
        }
        controllers += that.controllers;
        if (controllerPos == null) {
            controllerPos = that.controllerPos;
        }
        connectors.addAll(that.connectors);
        elevators.addAll(that.elevators);
        // Shafts are regrouped after every merge, because elevators from both sides may now stand
        // in one column.
        shaftsDirty = true;
        stations.addAll(that.stations);
        pendingStations.addAll(that.stations);
        garages.addAll(that.garages);
        gantries.addAll(that.gantries);
        pendingGantries.addAll(that.gantries);
        // Cargo held for the same destination in both networks ends up in one list.
        that.held.forEach((pos, loads) -> held.computeIfAbsent(pos, p -> new ArrayList<>()).addAll(loads));
        zones.absorb(that.zones);
        // Positions are added directly rather than through addSource, so they are not marked
        // dirty; the round-robin poll reaches them once pollOrder is rebuilt.
        that.sources.forEach(pos -> {
            sources.add(pos);
            index.update(pos, that.index.snapshot(pos));
        });
        rackFill.putAll(that.rackFill);
        reservedOut.absorb(that.reservedOut);
        pollOrderStale = true;
        // Rebuilt lazily from the merged sources. This network's sources come before the absorbed
        // ones because sources keeps insertion order.
        joinOrder = null;
        lampsDirty = true;
        spanDirty = true;
        wirelessDirty = true;
        fleet.absorb(that.fleet);
    }

    /**
     * Empties membership, caches and worklists and zeroes the controller count, so status()
     * reports NO_CONTROLLER afterwards.
     */
    protected void onDisposed() {
        sources.clear();
        reservedOut.clear();
        rackFill.clear();
        connectors.clear();
        elevators.clear();
        shaftFloors = Map.of();
        stations.clear();
        garages.clear();
        gantries.clear();
        pendingGantries.clear();
        tankViews.clear();
        held.clear();
        pendingStations.clear();
        blockedStations.clear();
        zones.clear();
        dirtyQueue.clear();
        dirtySet.clear();
        pollOrder.clear();
        controllers = 0;
    }

    // ---- persistence: the network's live memory, stashed on the node ----

    // What the network remembers about a node that the node cannot restore
    // from its own nbt: a garage's fleet, the controller's queue and cargo
    // held at the node's position.
    public CompoundTag saveState(StorageNodeBlockEntity node) {
        // Without a level there are no registries to encode stacks and jobs with, so an empty tag
        // is returned, which restoreState treats as nothing stashed.
        CompoundTag tag = new CompoundTag();
        if (node.getLevel() == null) {
            return tag;
        }
        HolderLookup.Provider registries = node.getLevel().registryAccess();
        BlockPos pos = node.getBlockPos();
        if (node instanceof ShuttleGarageBlockEntity) {
            // The garage entry is written only when the fleet has something to record for it; an
            // empty result leaves the key out.
            CompoundTag garage = fleet.saveGarage(pos, registries);
            if (!garage.isEmpty()) {
                tag.put("Garage", garage);
            }
        }
        // The queue is saved with the controller only when jobs are queued. When the controller
        // only unloads, onNodeRemoved then clears the fleet's queue, so this stash holds the only
        // copy.
        if (node instanceof WarehouseControllerBlockEntity && fleet.queued() > 0) {
            tag.put("Queue", fleet.saveQueue(registries));
        }
        List<HeldLoad> loads = held.getOrDefault(pos, List.of());
        if (!loads.isEmpty()) {
            ListTag list = new ListTag();
            // Each held load keeps its pick job next to the stack, because restoreState only takes
            // cargo back together with a pick job.
            for (HeldLoad load : loads) {
                CompoundTag entry = new CompoundTag();
                entry.put("Job", FleetSaves.saveJob(load.job(), registries));
                entry.put("Stack", ValueIo.saveStack(registries, load.stack()));
                list.add(entry);
            }
            tag.put("Held", list);
        }
        return tag;
    }

    // Applies whatever state the block stashed; an empty stash changes nothing.
    private void restoreState(StorageNodeBlockEntity node, BlockPos pos) {
        // An empty stash, or a node without a level, leaves the network unchanged.
        CompoundTag tag = node.takeWarehouseState();
        if (tag.isEmpty() || node.getLevel() == null) {
            return;
        }
        HolderLookup.Provider registries = node.getLevel().registryAccess();
        // The garage part applies only where onNodeAdded registered a garage at this position.
        if (tag.contains("Garage") && garages.contains(pos)) {
            fleet.restoreGarage(pos, tag.getCompoundOrEmpty("Garage"), registries);
        }
        // A stashed queue is restored whatever kind of node carried it.
        if (tag.contains("Queue")) {
            fleet.restoreQueue(tag.getListOrEmpty("Queue"), registries);
        }
        // A missing Held key reads as an empty list, so the loop simply does not run.
        ListTag loads = tag.getListOrEmpty("Held");
        for (int i = 0; i < loads.size(); i++) {
            CompoundTag entry = loads.getCompoundOrEmpty(i);
            ItemStack stack = ValueIo.parseStack(registries, entry.getCompoundOrEmpty("Stack"));
            Optional<ShuttleJob> job = FleetSaves.loadJob(entry.getCompoundOrEmpty("Job"), registries);
            // held cargo always belongs to a pick job
            if (!stack.isEmpty() && job.isPresent() && job.get() instanceof PickJob pick) {
                // Loads accumulate per position, so cargo already held there stays next to the
                // restored loads; entries with an empty stack, an unreadable job or a non-pick job
                // are dropped.
                held.computeIfAbsent(pos, p -> new ArrayList<>()).add(new HeldLoad(pick, stack));
            }
        }
    }

    // ---- fleet host contract ----

    @Override
    public void stateChanged(BlockPos pos) {
        // Marks the block entity at the position as changed so the level saves it; before a level
        // is known nothing happens.
        if (level != null) {
            level.blockEntityChanged(pos);
        }
    }

    @Override
    public void queueChanged() {
        if (controllerPos != null) {
            stateChanged(controllerPos); // the controller saves the queue
        }
    }

    /**
     * Re-adopts the garage with its current slots and active flag, the same call made when it
     * joins.
     */
    public void garageChanged(ShuttleGarageBlockEntity garage) {
        fleet.adoptGarage(garage.getBlockPos(), garage.slots(), garage.isActive());
    }

    public void recallGarage(BlockPos pos) {
        fleet.recall(pos);
    }

    public int garageOut(BlockPos pos) {
        return fleet.outOf(pos);
    }

    public int garageOutSlots(BlockPos pos) {
        return fleet.outSlots(pos);
    }

    public int queuedJobs() {
        return fleet.queued();
    }

    public int ridingJobs() {
        return fleet.riding();
    }

    public Component garageSummary(BlockPos pos) {
        // The fleet supplies the per-garage text; only the prefix is added here.
        return Component.literal("Garage: " + fleet.garageSummary(pos));
    }

    public LiftCar lift(BlockPos bottom) {
        return fleet.lift(bottom);
    }

    public List<ShuttleView> shuttleViews(BlockPos garage) {
        return fleet.views(garage);
    }

    public boolean sendShuttleAlong(BlockPos garage, int slot, List<BlockPos> path) {
        // The path is converted to node positions; the fleet decides whether the shuttle goes and
        // reports that as the result.
        return fleet.sendAlong(garage, slot,
            path.stream().map(Conversions::toNodePos).toList());
    }

    // The route the fleet's own search finds between two blocks.
    public List<BlockPos> plannedWay(BlockPos from, BlockPos to) {
        // The search starts from the single node at `from`, and the resulting node path is
        // converted back to block positions.
        return fleet.costsFrom(List.of(Conversions.toNodePos(from)))
            .pathTo(Conversions.toNodePos(to)).stream().map(Conversions::toBlockPos).toList();
    }

    @Override
    public boolean isRack(BlockPos pos) {
        return loaded(pos) instanceof HeavyRackBlockEntity;
    }

    private PutAwayPlan.Tiers<BlockPos> tiers(ItemKey key) {
        // Zones turn the key into put-away tiers over all of this network's sources.
        return zones.tiers(key, sources);
    }

    // The grouping stage shared by every put-away query: zones decide the
    // tiers, racks already holding the item are passed along as holders.
    private List<List<BlockPos>> targetTiers(ItemKey key, PutAwayPlan.Tiers<BlockPos> tiers) {
        List<BlockPos> holders = new ArrayList<>();
        // The filter keeps index positions that are not current sources of this network out of the
        // holders.
        for (BlockPos pos : index.sourcesHolding(key)) {
            if (sources.contains(pos)) { // only this network's sources
                holders.add(pos);
            }
        }
        return zones.targets(tiers, sources, holders);
    }

    // Racks with room for the stack, best first, as PutAwayRank orders them by
    // tier, fill, rail cost from `costs` and join order (costs == null ranks
    // every rack at cost zero). Unreachable racks and those `accepts` rejects
    // are left out.
    private List<BlockPos> rankTargets(ItemStack stack, PutAwayPlan.Tiers<BlockPos> tiers,
                                      RailCosts.Search<NodePos> costs,
                                      java.util.function.Predicate<BlockPos> accepts) {
        ItemKey key = ItemKey.of(stack);
        // The stack's maximum size bounds the room a rack can offer, and a room of zero or less
        // removes the rack from the ranking.
        int max = stack.getMaxStackSize();
        List<List<BlockPos>> tierLists = targetTiers(key, tiers);
        List<PutAwayRank.Bay<BlockPos>> bays = new ArrayList<>();
        for (int tier = 0; tier < tierLists.size(); tier++) {
            for (BlockPos pos : tierLists.get(tier)) {
                // Non-racks and unloaded racks have no lock-aware slots and are skipped, as are
                // racks that the caller's filter rejects.
                LockedSlots slots = rackSlots(pos);
                if (slots == null || !accepts.test(pos)) {
                    continue;
                }
                List<SlotFill.Slot<ItemKey>> states = slots.states();
                int room = SlotFill.room(states, key, max);
                if (room <= 0) {
                    continue;
                }
                // Without a search every rack costs zero, so ranking falls back on tier, fill and
                // join order. With a search, the cost is the cheapest way to any rail the rack
                // docks at.
                double cost = costs == null ? 0 : costs.costToAny(dockRails(Conversions.toNodePos(pos)));
                if (Double.isInfinite(cost)) {
                    continue; // no rail route from the carrier's side
                }
                // The tier index comes from the outer loop, so racks in the first tier list carry
                // tier 0.
                bays.add(new PutAwayRank.Bay<>(pos, tier, SlotFill.holds(states, key),
                    SlotFill.partial(states, key, max), SlotFill.freeSlots(states),
                    slots.getSlots(), room, cost, joinOrder(pos)));
            }
        }
        List<BlockPos> ranked = new ArrayList<>();
        // PutAwayRank decides the final order, with the free-slot bucket read from the stats
        // manager on each call.
        for (PutAwayRank.Bay<BlockPos> bay : PutAwayRank.order(
            bays, io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager.INSTANCE.freeSlotBucket())) {
            ranked.add(bay.id());
        }
        return ranked;
    }

    // The join order (see `joinOrder`), rebuilt lazily after the source set
    // changes; unknown positions sort last.
    private int joinOrder(BlockPos pos) {
        // Example: sources that joined as A, B, C get A=0, B=1, C=2, and a position not among the
        // sources gets Integer.MAX_VALUE. Any source join or leave, and every absorb, sets the map
        // back to null.
        if (joinOrder == null) {
            joinOrder = new HashMap<>();
            for (BlockPos source : sources) {
                joinOrder.put(source, joinOrder.size());
            }
        }
        return joinOrder.getOrDefault(pos, Integer.MAX_VALUE);
    }

    // The lock-aware slots of a loaded rack source, or null.
    private LockedSlots rackSlots(BlockPos pos) {
        // Requires membership in sources as well as a loaded heavy rack, so a rack's slots are
        // reachable through this network only while the rack is one of its sources.
        return sources.contains(pos) && loaded(pos) instanceof HeavyRackBlockEntity rack
            ? rack.items() : null;
    }

    // The fill report: racks from the recorded polls (with their zone), tanks
    // from the storage gantries' last views.
    public io.github.velvonor.mc.servus.shuttles.storage.StorageFill.Report storageFill() {
        List<io.github.velvonor.mc.servus.shuttles.storage.StorageFill.Bay> bays = new ArrayList<>(rackFill.size());
        // Racks without a zone report an empty key and name; only racks recorded by a poll appear
        // at all.
        rackFill.forEach((pos, fill) -> {
            ZoneDefinition zone = zones.zoneOf(pos);
            bays.add(zone == null
                ? new io.github.velvonor.mc.servus.shuttles.storage.StorageFill.Bay("", "", fill.used(), fill.total())
                : new io.github.velvonor.mc.servus.shuttles.storage.StorageFill.Bay(
                    zone.key(), zone.name(), fill.used(), fill.total()));
        });
        List<io.github.velvonor.mc.servus.shuttles.storage.StorageFill.Tank> tanks = new ArrayList<>();
        // Each storage gantry contributes its tanks as last read, with amount and capacity.
        for (BlockPos gantry : storageGantries()) {
            for (TankView view : tankViews(gantry)) {
                tanks.add(new io.github.velvonor.mc.servus.shuttles.storage.StorageFill.Tank(
                    view.fluid().getAmount(), view.capacity()));
            }
        }
        return io.github.velvonor.mc.servus.shuttles.storage.StorageFill.of(bays, tanks);
    }

    // Gantries in storage mode.
    public List<BlockPos> storageGantries() {
        // A gantry's mode is taken from its first tank view; a gantry not yet read has no views
        // and is left out.
        List<BlockPos> list = new ArrayList<>();
        for (BlockPos pos : gantries()) {
            List<TankView> views = tankViews(pos);
            if (!views.isEmpty() && views.get(0).mode() == GantryMode.STORAGE) {
                list.add(pos);
            }
        }
        return list;
    }

    // Block counts and summaries of the zones.
    public Map<String, Integer> zoneBlockCounts() {
        return zones.blockCounts();
    }

    /**
     * One zone's display data: key, shown name, block count, and its item and tag entries as
     * strings.
     */
    public record ZoneSummary(String key, String display, int blocks,
                              List<String> items, List<String> tags) {
    }

    public List<ZoneSummary> zoneSummaries() {
        return zones.summaries();
    }

    // ---- ShuttleFleet.Host ----

    @Override
    public ServerLevel level() {
        // Null until a server-side node joins or an absorb brings a level.
        return level;
    }

    @Override
    public Set<NodePos> travelNeighbours(NodePos node) {
        Set<NodePos> result = new HashSet<>();
        for (NodePos neighbour : owner().graph().neighbors(node)) {
            if (isTravelNode(neighbour)) {
                result.add(neighbour);
            }
        }
        return result;
    }

    @Override
    public boolean isTravelNode(NodePos node) {
        // only this network's connectors carry shuttles
        return connectors.contains(Conversions.toBlockPos(node)) && members().contains(node);
    }

    /**
     * The rail nodes a shuttle stops at to serve `storage`; an unloaded position docks nowhere and
     * yields an empty set.
     */
    @Override
    public Set<NodePos> dockRails(NodePos storage) {
        Set<NodePos> result = new HashSet<>();
        BlockPos pos = Conversions.toBlockPos(storage);
        if (level == null || !level.isLoaded(pos)) {
            return result;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof HeavyRackBlock) {
            // The whole rack section docks: each bay at the rail it faces.
            for (BlockPos bay : HeavyRackBlock.section(level, pos)) {
                // Each bay's own FACING decides which neighbouring node counts as its front rail.
                NodePos front = Conversions.toNodePos(
                    bay.relative(level.getBlockState(bay).getValue(HeavyRackBlock.FACING)));
                if (isTravelNode(front)) {
                    result.add(front);
                }
            }
            return result;
        }
        if (loaded(pos) instanceof FluidGantryBlockEntity gantry) {
            // A gantry docks only at its rail side.
            NodePos rail = Conversions.toNodePos(pos.relative(gantry.railSide()));
            if (isTravelNode(rail)) {
                result.add(rail);
            }
            return result;
        }
        for (Side side : Side.ALL) { // anything else docks on any side
            NodePos beside = storage.relative(side);
            if (isTravelNode(beside)) {
                result.add(beside);
            }
        }
        return result;
    }

    /**
     * The raw index lookup; unlike stockAt, it does not filter positions against sources.
     */
    public List<BlockPos> sourcesHolding(ItemKey key) {
        return index.sourcesHolding(key);
    }

    /**
     * Takes up to one stack of the key from a source's ItemView, scanning slots in order. Example:
     * asking for 100 of a key that stacks to 64 caps the want at 64; a slot giving 40 and a later
     * slot giving 24 end the loop with one stack of 64. A position that is not a loaded source
     * yields an empty stack.
     */
    public ItemStack extractFrom(BlockPos pos, ItemKey key, int amount) {
        ItemView handler = handlerOf(pos);
        if (handler == null) {
            return ItemStack.EMPTY;
        }
        ItemStack result = ItemStack.EMPTY;
        int wanted = Math.min(amount, key.stack(1).getMaxStackSize());
        for (int slot = 0; slot < handler.getSlots() && wanted > 0; slot++) {
            if (key.matches(handler.getStackInSlot(slot))) {
                ItemStack taken = handler.extractItem(slot, wanted, false);
                result = combine(result, taken);
                wanted -= taken.getCount();
            }
        }
        if (!result.isEmpty()) {
            markDirty(pos); // re-poll the source soon
        }
        return result;
    }

    /**
     * The first non-empty piece becomes the result object itself, and later pieces grow it in
     * place.
     */
    private static ItemStack combine(ItemStack result, ItemStack taken) {
        if (taken.isEmpty()) {
            return result;
        }
        if (result.isEmpty()) {
            return taken;
        }
        result.grow(taken.getCount());
        return result;
    }

    @Override
    public double liftSpeed() {
        // Read from the stats manager on each call.
        return io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager.INSTANCE.liftSpeed();
    }

    @Override
    public Shafts.Shaft shaftOf(NodePos node) {
        return shaftFloors.get(node);
    }

    public boolean canReach(BlockPos pos) {
        return fleet.canReach(pos);
    }

    // Plans and starts picks to an outbound station; returns the refusal, or
    // an empty string.
    public String feedStation(OutboundStationBlockEntity station, ItemKey key, int amount) {
        // Request id 0 ties the picks to no request.
        return planAndStart(station.getBlockPos(), key, amount, 0).refusal();
    }

    // The outcome of a shipment request: an empty `refusal` means it shipped.
    // `packingStation` is the chosen station, when one was chosen.
    public record Shipping(String refusal,
                           Optional<PackingStationBlockEntity.Shipment> shipment,
                           BlockPos packingStation) {
        public boolean shipped() {
            // An empty refusal string means success; any other string names the reason.
            return refusal.isEmpty();
        }
    }
    private static Shipping refused(String refusal) {
        // A refusal carries neither a shipment nor a chosen station.
        return new Shipping(refusal, Optional.empty(), null);
    }

    // Ships through a packing station whose data network reaches the target.
    public Shipping ship(BlockPos target, ItemKey key, int amount) {
        return ship(target, key, amount, 0);
    }

    public Shipping ship(BlockPos target, ItemKey key, int amount, int requestId) {
        // Candidates are this network's loaded packing stations whose own data network reaches the
        // target.
        if (status() != Status.ONLINE || level == null) {
            return refused("offline");
        }
        List<PackingStationBlockEntity> candidates = new ArrayList<>();
        for (BlockPos pos : stations) {
            if (loaded(pos) instanceof PackingStationBlockEntity point
                && DataNetworks.networkAt(level, pos).filter(n -> n.reaches(target)).isPresent()) {
                candidates.add(point);
            }
        }
        return shipThrough(candidates, target, null, null, key, amount, requestId, "no_packing_station");
    }

    // Ships to a receiver on another site through any of this site's packing
    // stations, if the controller is wireless capable.
    public Shipping shipWireless(BlockPos receiver, String receiverSite, ItemKey key,
                                       int amount, int requestId) {
        return shipWireless(receiver, receiverSite, key, amount, requestId, null);
    }

    public Shipping shipWireless(BlockPos receiver, String receiverSite, ItemKey key,
                                       int amount, int requestId, BlockPos terminal) {
        // There are two offline cases: the network itself is offline, or it is online but its
        // controller is not loaded. An incapable controller is refused as no_power_there when it
        // has the wireless upgrade and as no_wireless_there without it.
        if (status() != Status.ONLINE || level == null) {
            return refused("offline");
        }
        Optional<WarehouseControllerBlockEntity> controller = controller();
        if (controller.isEmpty()) {
            return refused("offline");
        }
        if (!controller.get().capable()) {
            return refused(controller.get().hasWirelessUpgrade() ? "no_power_there" : "no_wireless_there");
        }
        List<PackingStationBlockEntity> candidates = new ArrayList<>();
        for (BlockPos pos : packingStations()) {
            // The receiver's own position is excluded from the candidates.
            if (!pos.equals(receiver) && loaded(pos) instanceof PackingStationBlockEntity point) {
                candidates.add(point);
            }
        }
        return shipThrough(candidates, receiver, receiverSite, terminal, key, amount, requestId, "no_packing_there");
    }

    // Shared by both paths: choose a station by rack trip cost (candidates
    // pre-sorted by position), plan the picks, add the shipment.
    private Shipping shipThrough(java.util.List<PackingStationBlockEntity> candidates, BlockPos target,
                                  String site, BlockPos terminal, ItemKey key, int amount, int requestId, String none) {
        // Sorting by packed position gives PackingStationChoice the same candidate order on every
        // call.
        candidates.sort(java.util.Comparator.comparing(point -> point.getBlockPos().asLong()));
        // Only racks holding the key feed the trip estimate; other sources are ignored here.
        java.util.List<BlockPos> racks = sourcesHolding(key).stream().filter(this::isRack).toList();
        java.util.Optional<PackingStationBlockEntity> chosen = io.github.velvonor.mc.servus.shuttles.packing.PackingStationChoice
            .choose(candidates, point -> trip(racks, point.getBlockPos()));
        if (chosen.isEmpty()) {
            return refused(none);
        }
        BlockPos destination = chosen.get().getBlockPos();
        // The plan is made towards the chosen station. An empty plan is refused, with that station
        // still reported.
        boolean reachable = fleet.canReach(destination);
        RequestPlan.Plan<BlockPos> plan = plan(key, amount, destination, reachable);
        if (plan.jobs().isEmpty()) {
            return new Shipping(refusal(plan, reachable), Optional.empty(), destination);
        }
        // A null site means a local shipment; otherwise it is a wireless one naming the site and
        // terminal. Either way it records the planned amount, which can be less than asked.
        PackingStationBlockEntity.Shipment shipment = site == null
            ? chosen.get().addShipment(target, key, plan.planned())
            : chosen.get().addWirelessShipment(target, site, key, plan.planned(), terminal);
        // Jobs start only after the shipment exists at the station.
        startJobs(plan, requestId, key, destination);
        return new Shipping("", Optional.of(shipment), destination);
    }

    // The cheapest rail cost from the station to any of the racks: 0 without
    // racks, Integer.MAX_VALUE when none is reachable.
    private int trip(java.util.List<BlockPos> racks, BlockPos packingStation) {
        // Example: racks costing 12.4 and 7.6 from the station's docking rails give 7.6, which
        // rounds to 8.
        if (racks.isEmpty()) {
            return 0;
        }
        io.github.velvonor.mc.servus.shuttles.shuttle.RailCosts.Search<NodePos> costs =
            fleet.costsFrom(dockRails(Conversions.toNodePos(packingStation)));
        double best = Double.POSITIVE_INFINITY;
        for (BlockPos rack : racks) {
            best = Math.min(best, costs.costToAny(dockRails(Conversions.toNodePos(rack))));
        }
        return java.lang.Double.isInfinite(best) ? Integer.MAX_VALUE : (int) Math.round(best);
    }

    // ---- stock ----

    // What is not locked yet; sources without lock-aware slots count in full.
    @Override
    public long available(ItemKey key) {
        long sum = 0;
        for (java.util.Map.Entry<BlockPos, Integer> entry : stockAt(key).entrySet()) {
            LockedSlots slots = rackSlots(entry.getKey());
            // For racks, the live lock-aware count replaces the indexed count, so stock locked for
            // jobs since the last poll is already left out.
            sum += slots != null ? slots.available(key) : entry.getValue();
        }
        return sum;
    }

    // Gross count of the key, reservations included.
    public long stockCount(ItemKey key) {
        long sum = 0;
        for (int amount : stockAt(key).values()) {
            sum += amount;
        }
        return sum;
    }

    // Per-source indexed counts of a key, limited to this network's sources.
    private java.util.Map<BlockPos, Integer> stockAt(ItemKey key) {
        java.util.Map<BlockPos, Integer> stock = new java.util.LinkedHashMap<>();
        for (BlockPos pos : index.sourcesHolding(key)) {
            Integer count = index.snapshot(pos).get(key);
            // Zero or missing counts are dropped, and the index's order of holders is kept.
            if (count != null && count > 0 && sources.contains(pos)) {
                stock.put(pos, count);
            }
        }
        return stock;
    }

    private java.util.List<RequestPlan.Stock<BlockPos>> stockOf(ItemKey key, BlockPos destination) {
        // Per-rack stock for planning, with rail costs from the destination's docking rails.
        // Sources without lock-aware slots count zero and drop out, so only racks are planned
        // from; a rack with no route is kept but marked unreachable.
        RailCosts.Search<NodePos> costs = fleet.costsFrom(dockRails(Conversions.toNodePos(destination)));
        List<RequestPlan.Stock<BlockPos>> stock = new ArrayList<>();
        for (BlockPos pos : stockAt(key).keySet()) {
            LockedSlots slots = rackSlots(pos);
            int count = slots == null ? 0 : slots.available(key);
            if (count > 0) {
                double cost = costs.costToAny(dockRails(Conversions.toNodePos(pos)));
                stock.add(new RequestPlan.Stock<>(pos, count, !Double.isInfinite(cost), cost));
            }
        }
        return stock;
    }

    // Wireless shipments still on their way to a station.
    public int incomingWireless(BlockPos station) {
        // Zero before a level is known; otherwise counted by dimension and station position.
        return level == null ? 0 : WirelessIncoming.count(level.dimension(), station);
    }

    // Every loaded packing station, sorted by position.
    public List<BlockPos> packingStations() {
        // The position sort keeps the order stable across calls.
        List<BlockPos> points = new ArrayList<>();
        if (level == null) {
            return points;
        }
        for (BlockPos pos : stations) {
            if (loaded(pos) instanceof PackingStationBlockEntity) {
                points.add(pos);
            }
        }
        points.sort(java.util.Comparator.comparingLong(BlockPos::asLong));
        return points;
    }

    // The controller, when the network is online and it is loaded.
    public Optional<WarehouseControllerBlockEntity> controller() {
        // Being online with a recorded position is not enough: the block entity there must be
        // loaded and be a controller.
        if (status() != Status.ONLINE || controllerPos == null) {
            return Optional.empty();
        }
        return loaded(controllerPos) instanceof WarehouseControllerBlockEntity controller ? Optional.of(controller) : Optional.empty();
    }

    @Override
    public boolean drawPower(long amount) {
        // A draw of zero or less succeeds even without a controller; any positive draw fails when
        // no controller is available.
        if (amount <= 0) {
            return true;
        }
        return controller().map(c -> c.drawEnergy(amount)).orElse(false);
    }

    @Override
    public boolean noPower() {
        // A missing controller counts as having no power.
        return controller().map(WarehouseControllerBlockEntity::noPower).orElse(true);
    }

    public Optional<BlockPos> controllerPos() {
        // ofNullable, because the position can be unknown even while online.
        return status() == Status.ONLINE ? Optional.ofNullable(controllerPos) : Optional.empty();
    }

    // Drops the queued jobs of a request.
    public void dropQueuedFor(int requestId) {
        fleet.removeQueued(requestId);
    }

    // ---- outbound: keep the stations' buffers stocked ----

    private void tickOutbound() {
        // Runs every outbound check interval; an offline network starts no restocks.
        if (status() != Status.ONLINE) {
            return;
        }
        for (BlockPos pos : new ArrayList<>(stations)) { // a copy: planning starts jobs
            if (loaded(pos) instanceof OutboundStationBlockEntity station) {
                restock(pos, station);
            }
        }
    }

    /**
     * Tops up each kept item of an outbound station and reports the first shortfall. Example: the
     * station keeps 128 of a key that stacks to 64, its buffer holds 30 and 20 are on the way, so
     * it has 50 and misses 78. With one free buffer slot, only 64 are asked for. If the plan finds
     * 40, the key is recorded as short, with the plan's refusal or out_of_stock.
     */
    private void restock(BlockPos pos, OutboundStationBlockEntity station) {
        ItemStack shortStack = ItemStack.EMPTY;
        String shortReason = "";
        boolean pending = false;
        for (int slot = 0; slot < station.keep().getSlots(); slot++) {
            ItemStack wanted = station.keep().getStackInSlot(slot);
            if (wanted.isEmpty()) {
                continue;
            }
            ItemKey key = ItemKey.of(wanted);
            int onTheWay = pendingTo(pos, key);
            pending |= onTheWay > 0;
            int have = station.bufferCount(key) + onTheWay;
            if (have >= wanted.getCount()) {
                continue;
            }
            // no more than the buffer's free slots can take
            int missing = Math.min(wanted.getCount() - have,
                station.buffer().freeSlots() * key.stack(1).getMaxStackSize());
            if (missing <= 0) { // a full buffer counts as pending
                pending = true;
                continue;
            }
            Started started = planAndStart(pos, key, missing, 0);
            pending |= started.planned() > 0;
            // Only the first short key is reported; later shortfalls still get whatever stock the
            // plan finds.
            if (started.planned() < missing && shortStack.isEmpty()) {
                shortStack = key.stack(1);
                shortReason = started.refusal().isEmpty() ? "out_of_stock" : started.refusal();
            }
        }
        // The state is written on every pass, so a station with nothing short has its shortage
        // cleared.
        station.setRestockState(shortStack, shortReason, pending);
    }

    // How much of a key is already on its way to a destination: queued,
    // riding or held.
    private int pendingTo(BlockPos destination, ItemKey key) {
        return fleet.queuedAmount(destination, key)
            + fleet.ridingAmount(destination, key)
            + heldAmount(destination, key);
    }

    /**
     * Matched by the job's key, counting the held stacks themselves.
     */
    private int heldAmount(BlockPos destination, ItemKey key) {
        int count = 0;
        for (HeldLoad load : held.getOrDefault(destination, List.of())) {
            if (load.job().key().equals(key)) {
                count += load.stack().getCount();
            }
        }
        return count;
    }

    // ---- stock rules ----

    public Optional<StockRules> stockRules() {
        // Needs only a loaded controller at the recorded position, not an online network.
        return controllerPos != null && loaded(controllerPos) instanceof WarehouseControllerBlockEntity controller
            ? Optional.of(controller.rules()) : Optional.empty();
    }

    public void setStockRule(ItemKey key, int min, int max) {
        rules.set(key, min, max);
    }

    public boolean removeStockRule(ItemKey key) {
        return rules.remove(key);
    }

    public List<RuleRow> ruleRows() {
        return rules.rows();
    }

    // ---- orders ----

    // Places an order with the CPU on this site's data network; returns the
    // refusal, or an empty string.
    public String order(ItemKey key, int amount) {
        // Refuses when offline; without a CPU on the site's data network the refusal is no_cpu.
        // The order carries request id 0.
        if (status() != Status.ONLINE || level == null) {
            return "offline";
        }
        Optional<DataNetwork> line = CpuOrders.network(level, this);
        return line.map(dataNetwork
            -> CpuOrders.create(level, dataNetwork, key, amount, 0).refusal())
            .orElse("no_cpu");
    }

    /**
     * Plans towards the destination and starts the jobs. The planned amount in the result can fall
     * short of the request, and the refusal is empty whenever the plan had jobs.
     */
    private Started planAndStart(BlockPos destination, ItemKey key, int amount, int requestId) {
        if (status() != Status.ONLINE) {
            return new Started("offline", 0);
        }
        boolean reachable = fleet.canReach(destination);
        RequestPlan.Plan<BlockPos> plan = plan(key, amount, destination, reachable);
        if (plan.jobs().isEmpty()) {
            return new Started(refusal(plan, reachable), 0);
        }
        startJobs(plan, requestId, key, destination);
        return new Started("", plan.planned());
    }

    private RequestPlan.Plan<BlockPos> plan(ItemKey key, int amount, BlockPos destination, boolean destinationReachable) {
        // The planner gets the amount, the key's stack size, the destination's reachability and
        // the per-rack stock with rail costs.
        return RequestPlan.plan(
            amount,
            key.stack(1).getMaxStackSize(),
            destinationReachable,
            stockOf(key, destination)
        );
    }

    // Why nothing was planned: no stock at all is out_of_stock; with shuttles
    // but an unreachable destination it is no_rail; otherwise needs_shuttle.
    private String refusal(RequestPlan.Plan<BlockPos> plan, boolean destinationReachable) {
        if (!plan.needsShuttle()) {
            return "out_of_stock";
        }
        return fleet.hasShuttles() && !destinationReachable ? "no_rail" : "needs_shuttle";
    }

    // Job ids come from a saved counter, so they never repeat across saves.
    private int nextJobId() {
        // The counter is fetched through the level's server, so a level must be known.
        return CounterData.get(level.getServer(), CounterData.Kind.JOB_IDS).take();
    }

    private void startJobs(RequestPlan.Plan<BlockPos> plan, int requestId, ItemKey key, BlockPos destination) {
        // Each plan job gets a fresh id and locks its share at the source rack. The pick carries
        // the amount actually locked, which may be less than planned, and a job whose lock fails
        // has still used up an id.
        for (RequestPlan.Job<BlockPos> job : plan.jobs()) {
            LockedSlots slots = rackSlots(job.source());
            int id = nextJobId();
            int locked = slots == null ? 0 : slots.lockOut(id, key, job.count());
            if (locked <= 0) {
                continue; // the stock is already locked by another job
            }
            PickJob pick = new PickJob(id, requestId, key, locked, job.source(), destination);
            // try to reserve room at the destination up front
            readyToSend(pick);
            fleet.requestPick(pick);
        }
    }

    // ---- jobs & locks ----

    @Override
    public boolean readyToSend(PickJob job) {
        if (level == null || !level.isLoaded(job.terminal())) {
            return false; // destination not loaded: wait
        }
        if (loaded(job.terminal()) instanceof DeliveryTarget target) {
            // A delivery target must lock room for the whole amount at once;
            // a partial lock is given back.
            LockedSlots slots = target.deliveries();
            // A job that already holds its intake lock is ready at once, so repeated calls do not
            // lock twice.
            if (slots.holds(job.id())) {
                return true;
            }
            int locked = slots.lockIn(job.id(), job.key(), job.amount(), true);
            // Example: a 64-item pick whose target locks only 40 releases those 40 and waits for a
            // later call.
            if (locked >= job.amount()) {
                return true;
            }
            if (locked > 0) {
                slots.release(job.id());
            }
            return false;
        }
        // A loaded destination that takes no deliveries does not hold the pick back.
        return true;
    }

    // The destination is loaded but no longer takes deliveries.
    @Override
    public boolean destinationGone(PickJob job) {
        // An unloaded destination is not reported gone; only a loaded one that stopped being a
        // delivery target is.
        return level != null && level.isLoaded(job.terminal())
            && !(loaded(job.terminal()) instanceof DeliveryTarget);
    }

    @Override
    public ItemStack loadPutAway(PutAwayJob job) {
        // Takes whatever the inbound station's buffer holds locked for this job; a missing station
        // or one of another kind yields an empty stack.
        return loaded(job.station()) instanceof InboundStationBlockEntity station
            ? station.buffer().extractAs(job.id()) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack loadPick(PickJob job) {
        // Takes the stock the rack locked for this job and queues a re-poll when anything left it.
        LockedSlots slots = rackSlots(job.source());
        if (slots == null) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = slots.extractAs(job.id());
        if (!taken.isEmpty()) {
            markDirty(job.source());
        }
        return taken;
    }

    @Override
    public ItemStack unloadInto(BlockPos target, int jobId, ItemStack cargo) {
        // Inserts into the room locked for this job and returns what did not fit; a re-poll is
        // queued only when something went in.
        LockedSlots slots = rackSlots(target);
        if (slots == null || cargo.isEmpty()) {
            return cargo;
        }
        ItemStack left = slots.insertAs(jobId, cargo);
        if (left.getCount() != cargo.getCount()) {
            markDirty(target);
        }
        return left;
    }

    // Locks room for the cargo in the best ranked racks, with rail costs from
    // `from`; returns the racks that took a share, in order.
    @Override
    public List<BlockPos> storeTargets(int jobId, ItemStack cargo, Set<NodePos> from, Function<NodePos, Set<NodePos>> ways) {
        // Example: 100 items, where the best rack locks 64 and the next locks 36, stop at both, in
        // rank order. Racks come from rankTargets, so rackSlots is non-null for each of them.
        List<BlockPos> stops = new ArrayList<>();
        if (cargo.isEmpty()) {
            return stops;
        }
        ItemKey key = ItemKey.of(cargo);
        io.github.velvonor.mc.servus.shuttles.shuttle.RailCosts.Search<NodePos> costs =
            fleet.costsFrom(from, ways);
        int left = cargo.getCount();
        for (BlockPos pos : rankTargets(cargo, tiers(key), costs, p -> true)) {
            if (left <= 0) {
                break;
            }
            int locked = rackSlots(pos).lockIn(jobId, key, left, false);
            if (locked > 0) {
                stops.add(pos);
                left -= locked;
            }
        }
        return stops;
    }

    // Locks stock of a key for a job, planned with rail costs from `from`;
    // returns the amount locked per rack.
    @Override
    public Map<BlockPos, Integer> lockStock(int jobId, ItemKey key, int amount, Set<NodePos> from, Function<NodePos, Set<NodePos>> ways) {
        Map<BlockPos, Integer> locked = new java.util.LinkedHashMap<>();
        // An empty start set returns nothing, as does a non-positive amount.
        if (amount <= 0 || from.isEmpty()) {
            return locked;
        }
        io.github.velvonor.mc.servus.shuttles.shuttle.RailCosts.Search<NodePos> costs =
            fleet.costsFrom(from, ways);
        List<RequestPlan.Stock<BlockPos>> stock = new ArrayList<>();
        for (BlockPos pos : stockAt(key).keySet()) {
            LockedSlots slots = rackSlots(pos);
            int count = slots == null ? 0 : slots.available(key);
            if (count > 0) {
                double cost = costs.costToAny(dockRails(Conversions.toNodePos(pos)));
                stock.add(new RequestPlan.Stock<>(pos, count, !Double.isInfinite(cost), cost));
            }
        }
        // The plan treats every rack as reachable and caps no job at a stack size; the returned
        // map sums locks per rack when a rack appears more than once.
        for (RequestPlan.Job<BlockPos> job : RequestPlan.plan(
            amount, Integer.MAX_VALUE, true, stock).jobs()) {
            int got = rackSlots(job.source()).lockOut(jobId, key, job.count());
            if (got > 0) {
                locked.merge(job.source(), got, Integer::sum);
            }
        }
        return locked;
    }

    @Override
    public List<ItemStack> takeLocked(BlockPos source, int jobId) {
        // Takes every stack locked for the job at a rack, queuing a re-poll if any was taken.
        LockedSlots slots = rackSlots(source);
        if (slots == null) {
            return List.of();
        }
        List<ItemStack> taken = slots.extractAllAs(jobId);
        if (!taken.isEmpty()) {
            markDirty(source);
        }
        return taken;
    }

    @Override
    public List<ItemStack> unloadAllInto(BlockPos target, int jobId, List<ItemStack> stacks) {
        // Unlike unloadInto, a re-poll is queued whenever a non-empty list was offered, even if
        // nothing fit.
        LockedSlots slots = rackSlots(target);
        if (slots == null || stacks.isEmpty()) {
            return stacks;
        }
        List<ItemStack> left = slots.insertAllAs(jobId, stacks);
        markDirty(target);
        return left;
    }

    // Whether any rack has room for the cargo.
    @Override
    public boolean anyRoomFor(ItemStack cargo) {
        // No cost search is passed, so rail reachability plays no part here.
        return !rankTargets(cargo, tiers(ItemKey.of(cargo)), null, p -> true).isEmpty();
    }

    @Override
    public void releaseLocks(int jobId, Collection<BlockPos> at) {
        // Releases the job's locks in every lock-aware inventory at each loaded position; the
        // fleet hears of freed room only when something was actually released.
        boolean any = false;
        for (BlockPos pos : at) {
            if (loaded(pos) instanceof LockHolder holder) {
                for (LockedSlots slots : holder.lockedSlots()) {
                    any |= slots.release(jobId);
                }
            }
        }
        if (any) {
            fleet.roomChanged();
        }
    }

    @Override
    public void strandedChanged(BlockPos garage, boolean stranded) {
        // Unloaded garages are not updated.
        if (loaded(garage) instanceof ShuttleGarageBlockEntity entity) {
            entity.setStranded(stranded);
        }
    }

    public List<ShuttleFleet.Stranded> stranded(BlockPos garage) {
        return fleet.stranded(garage);
    }

    public Optional<ItemStack> shuttleOnJob(int jobId) {
        return fleet.shuttleOnJob(jobId);
    }

    private void replanBrokenSources() {
        // The set is copied and emptied first, so each broken rack is handled once. Each dropped
        // pick gives back its destination's intake lock and is planned again under its own request
        // id, and whatever the new plan cannot cover is reported as a short load. Example: a
        // 64-item pick replanned to 40 reports 24 missing to a packing station.
        List<BlockPos> broken = List.copyOf(brokenSources);
        brokenSources.clear();
        for (BlockPos source : broken) {
            for (PickJob job : fleet.dropPicksFrom(source)) {
                // free the destination's intake lock before replanning
                releaseLocks(job.id(), List.of(job.terminal()));
                Started started = planAndStart(job.terminal(), job.key(), job.amount(), job.requestId());
                if (started.planned() < job.amount()) {
                    pickLoaded(job, started.planned());
                }
            }
        }
    }

    @Override
    public void pickLoaded(PickJob job, int loaded) {
        // Only packing-station destinations record shortfalls; a full load records nothing.
        if (loaded < job.amount() && loaded(job.terminal()) instanceof PackingStationBlockEntity point) {
            point.shortfall(job.key(), job.amount() - loaded);
        }
    }

    @Override
    public void pickDropped(PickJob job, int count) {
        // The whole dropped count is recorded as a shortfall at a packing-station destination.
        if (loaded(job.terminal()) instanceof PackingStationBlockEntity point) {
            point.shortfall(job.key(), count);
        }
    }

    @Override
    public ItemStack deliverTo(PickJob job, ItemStack stack) {
        // Returns what could not be delivered: the whole stack when the destination is unloaded or
        // takes no deliveries.
        if (stack.isEmpty() || level == null || !level.isLoaded(job.terminal())
            || !(loaded(job.terminal()) instanceof DeliveryTarget target)) {
            return stack;
        }
        // into the job's own intake lock first, then any free room
        ItemStack left = target.deliveries().insertAs(job.id(), stack);
        return target.deliveries().insertItem(left, false);
    }

    @Override
    public void deliverInstant(PickJob job, ItemStack stack) {
        // Whatever is left is held for the destination and its block marked changed; OutputChanged
        // events retry it later.
        ItemStack left = deliverTo(job, stack);
        if (!left.isEmpty()) {
            held.computeIfAbsent(job.terminal(), pos -> new ArrayList<>()).add(new HeldLoad(job, left));
            stateChanged(job.terminal());
        }
    }

    // Retries delivering the cargo held for a destination.
    private void retryHeld(BlockPos terminalPos) {
        // Each load is tried again. Loads with a remainder are kept, and the destination's entry
        // disappears once everything went through; the destination is marked changed either way.
        List<HeldLoad> loads = held.get(terminalPos);
        if (loads == null) {
            return;
        }
        List<HeldLoad> remaining = new ArrayList<>();
        for (HeldLoad load : loads) {
            ItemStack left = deliverTo(load.job(), load.stack());
            if (!left.isEmpty()) {
                remaining.add(new HeldLoad(load.job(), left));
            }
        }
        if (remaining.isEmpty()) {
            held.remove(terminalPos);
        } else {
            held.put(terminalPos, remaining);
        }
        stateChanged(terminalPos);
    }

    // ---- polling and source maintenance ----

    private void addSource(BlockPos pos) {
        // A source added again is marked dirty even when it was already known, which forces an
        // early poll.
        if (sources.add(pos)) {
            pollOrderStale = true;
            joinOrder = null;
        }
        markDirty(pos);
    }

    private void dropSource(BlockPos pos) {
        // Lock totals and fill are dropped unconditionally; the index entry and the dirty mark are
        // dropped only when the position really was a source. A stale entry left in dirtyQueue is
        // skipped later by pollSources.
        reservedOut.remove(pos);
        rackFill.remove(pos);
        if (sources.remove(pos)) {
            index.remove(pos);
            dirtySet.remove(pos);
            pollOrderStale = true;
            joinOrder = null;
        }
    }

    private ItemView handlerOf(BlockPos pos) {
        // The ItemView of a loaded source, or null for positions that are not this network's
        // sources.
        return sources.contains(pos) && loaded(pos) instanceof StorageNodeBlockEntity node ? node.stock() : null;
    }

    private BlockEntity loaded(BlockPos pos) {
        // Unloaded positions read as null instead of being loaded by the lookup.
        return level != null && level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
    }

    /**
     * Dispatches events from member blocks; each kind only takes effect for a position this
     * network tracks in the matching role.
     */
    @Override
    protected void handle(WarehouseEvent event) {
        if (event instanceof WarehouseEvent.Dirty dirty) {
            if (sources.contains(dirty.pos())) {
                markDirty(dirty.pos());
            }
        } else if (event instanceof WarehouseEvent.OutputChanged output) {
            // the destination's output changed: retry the cargo held for it
            retryHeld(output.pos());
        } else if (event instanceof WarehouseEvent.Intake intake) {
            // a station's buffer changed: back onto the worklist
            if (stations.contains(intake.pos())) {
                pendingStations.add(intake.pos());
            }
        } else if (event instanceof WarehouseEvent.FluidChanged fluid) {
            if (gantries.contains(fluid.pos())) {
                pendingGantries.add(fluid.pos());
            }
        } else if (event instanceof WarehouseEvent.LiftUpgradesChanged lift) {
            if (elevators.contains(Conversions.toNodePos(lift.pos()))) {
                shaftsDirty = true;
            }
        } else if (event instanceof WarehouseEvent.ZoneChanged zoned) {
            // The zone is re-read from the node only when it is loaded and still holds stock.
            if (loaded(zoned.pos()) instanceof StorageNodeBlockEntity node && node.holdsStock()) {
                zones.set(zoned.pos(), node.zoneDefinition());
                zonesDirty = true;
            }
        }
    }

    // Re-reads the tanks of gantries that reported changes.
    private void readGantries() {
        // Iterates over a copy because entries are removed while reading.
        for (BlockPos pos : List.copyOf(pendingGantries)) {
            pendingGantries.remove(pos);
            if (!(loaded(pos) instanceof FluidGantryBlockEntity gantry)) {
                continue;
            }
            List<TankView> views = new ArrayList<>(2);
            // Every gantry is read as exactly two tanks, 0 and 1, the same two refs that dropTanks
            // removes.
            for (int tank = 0; tank < 2; tank++) {
                TankRef ref = new TankRef(pos, tank);
                // The fluid is copied so the view is a snapshot that later tank changes do not
                // touch.
                net.neoforged.neoforge.fluids.FluidStack fluid = gantry.tank(tank).getFluid().copy();
                views.add(new TankView(ref, gantry.mode(), java.util.Optional.ofNullable(gantry.lock(tank)), fluid, gantry.tank(tank).getCapacity()));
                // only storage tanks count as fluid stock
                fluidIndex.update(ref, gantry.mode() == GantryMode.STORAGE && !fluid.isEmpty()
                    ? Map.of(FluidChannelNetwork.FluidKey.of(fluid), fluid.getAmount()) : Map.of());
            }
            tankViews.put(pos, List.copyOf(views));
        }
    }

    private void dropTanks(BlockPos gantry) {
        // Both tank refs leave the fluid index together with the views.
        fluidIndex.remove(new TankRef(gantry, 0));
        fluidIndex.remove(new TankRef(gantry, 1));
        tankViews.remove(gantry);
    }

    public WarehouseIndex<TankRef, FluidChannelNetwork.FluidKey> fluidIndex() {
        return fluidIndex;
    }

    // All gantries, sorted by position.
    public List<BlockPos> gantries() {
        List<BlockPos> list = new ArrayList<>(gantries);
        list.sort(Comparator.comparingLong(BlockPos::asLong));
        return list;
    }

    public List<TankView> tankViews(BlockPos gantry) {
        // Empty for a gantry that has not been read since it joined.
        return tankViews.getOrDefault(gantry, List.of());
    }

    private void markDirty(BlockPos pos) {
        // Queued only when not already marked, so repeated changes before a poll cost one poll.
        if (dirtySet.add(pos)) {
            dirtyQueue.add(pos);
        }
    }

    // ---- the tick ----

    protected void onTick() {
        // Runs the network's per-tick work in a fixed order. Shafts are regrouped before
        // fleet.tick so the fleet moves on current shafts, and polling comes last so sources
        // marked dirty by this tick's loads and unloads are read in the same tick. Nothing runs
        // before a level is known.
        if (level == null) {
            return;
        }
        if (lampsDirty) {
            // Lamps are rewritten even when offline, so blocks show the lost status.
            pushLamps();
        }
        if (controllers == 1) {
            // Controller upkeep runs only while exactly one controller is counted.
            tickController();
        }
        if (shaftsDirty) {
            shaftsDirty = false;
            List<Shafts.Shaft> shafts = Shafts.group(elevators);
            shaftFloors = Shafts.floorsOf(shafts);
            fleet.refreshShafts(shafts);
        }
        fleet.tick();
        if (++claimTimer >= CLAIM_SWEEP_TICKS) {
            claimTimer = 0;
            sweepLocks();
        }
        if (!brokenSources.isEmpty() && status() == Status.ONLINE) {
            replanBrokenSources();
        }
        // zonesDirty is cleared inside tickStations, which runs after this, so the fleet hears of
        // the change first.
        if (zonesDirty) {
            fleet.roomChanged();
        }
        tickStations();
        if (!pendingGantries.isEmpty()) {
            readGantries();
        }
        if (++outboundTimer >= ShuttlesStatsManager.INSTANCE.outboundCheckInterval()) {
            outboundTimer = 0;
            tickOutbound();
        }
        rules.tick(level);
        if (++fieldTimer >= ShuttlesStatsManager.INSTANCE.fieldCheckInterval()) {
            fieldTimer = 0;
            tickFields();
        }
        if (++fluidTimer >= ShuttlesStatsManager.INSTANCE.fluidCheckInterval()) {
            fluidTimer = 0;
            tickFluids();
        }
        if (!sources.isEmpty()) {
            pollSources();
        }
    }

    private void tickController() {
        // The span is recorded only once a controller position is known.
        if (spanDirty && controllerPos != null) {
            updateSpan();
        }
        if (wirelessDirty) {
            // The flag is cleared only inside the callback, so it stays raised until a controller
            // is available to take the update.
            controller().ifPresent(controller -> {
                wirelessDirty = false;
                SiteRegistry.of(level).updateWireless(controller, controller.hasWirelessUpgrade(),
                    controller.poweredForWireless(), !packingStations().isEmpty());
            });
        }
        controller().ifPresent(WarehouseControllerBlockEntity::tickPower);
        // At every snapshot interval the stock is pushed if it changed, and the controller's
        // energy is reported to the site registry.
        if (++snapshotTimer >= ShuttlesStatsManager.INSTANCE.siteSnapshotInterval()) {
            snapshotTimer = 0;
            snapshotStock();
            controller().ifPresent(controller -> SiteRegistry.of(level).updateEnergy(controller));
        }
    }

    // Dirty sources first, then the rest of the budget round-robin over all.
    private void pollSources() {
        int budget = ShuttlesStatsManager.INSTANCE.sourcesPerTick();
        // Budget is spent only on positions still in sources; stale queue entries are discarded
        // without cost.
        while (budget > 0 && !dirtyQueue.isEmpty()) {
            BlockPos pos = dirtyQueue.poll();
            dirtySet.remove(pos);
            if (sources.contains(pos)) {
                poll(pos);
                budget--;
            }
        }
        if (pollOrderStale) {
            pollOrder.clear();
            pollOrder.addAll(sources);
            pollOrderStale = false;
        }
        for (int i = 0; i < budget && !pollOrder.isEmpty(); i++) {
            // Example: with three sources and the cursor at 2, the cursor wraps to 0. A budget
            // larger than the list polls some sources twice in one tick.
            cursor = (cursor + 1) % pollOrder.size();
            BlockPos pos = pollOrder.get(cursor);
            if (sources.contains(pos)) {
                poll(pos);
            }
        }
    }

    private void tickStations() {
        // With no stations there is nothing to drain, and the blocked-station bookkeeping is
        // skipped too.
        if (stations.isEmpty()) {
            return;
        }
        if (zonesDirty) {
            zonesDirty = false;
            pendingStations.addAll(blockedStations);
        }
        if (!blockedStations.isEmpty() && ++blockedRetry >= BLOCKED_RETRY_TICKS) {
            blockedRetry = 0;
            pendingStations.addAll(blockedStations);
        }
        // When offline, the worklist is kept for later rather than emptied.
        if (pendingStations.isEmpty() || status() != Status.ONLINE) {
            return;
        }
        // Iterates over a copy because drain may put the station straight back; stations that are
        // not inbound leave the worklist without work.
        for (BlockPos pos : new ArrayList<>(pendingStations)) {
            pendingStations.remove(pos);
            if (loaded(pos) instanceof InboundStationBlockEntity station) {
                drain(pos, station);
            }
        }
    }

    // Releases locks whose job the fleet has not known for a while; runs only
    // while the whole site is loaded.
    private void sweepLocks() {
        if (status() != Status.ONLINE || !siteLoaded()) {
            return;
        }
        // Every current lock is listed by holder position, inventory index, slot and job.
        List<LockKey> locks = new ArrayList<>();
        for (BlockPos pos : lockHolders()) {
            if (loaded(pos) instanceof LockHolder holder) {
                List<LockedSlots> inventories = holder.lockedSlots();
                for (int inventory = 0; inventory < inventories.size(); inventory++) {
                    for (LockedSlots.Locked locked : inventories.get(inventory).locked()) {
                        locks.add(new LockKey(pos, inventory, locked.slot(), locked.lock().jobId()));
                    }
                }
            }
        }
        // lockSweep decides which locks count as orphans, given whether the fleet knows each job;
        // a holder that has gone or lost that inventory is skipped.
        for (LockKey orphan : lockSweep.sweep(locks, lock -> fleet.knows(lock.jobId()))) {
            if (!(loaded(orphan.pos()) instanceof LockHolder holder)
                || orphan.inventory() >= holder.lockedSlots().size()) {
                continue;
            }
            LockedSlots slots = holder.lockedSlots().get(orphan.inventory());
            // Released only if the lock is still in place, because it could have changed since it
            // was listed.
            if (slots.locksOf(orphan.slot()).stream().anyMatch(lock -> lock.jobId() == orphan.jobId())) {
                slots.release(orphan.slot(), orphan.jobId());
                // A station whose lock was freed goes back onto the worklist so its slot is
                // drained again.
                if (stations.contains(orphan.pos())) {
                    pendingStations.add(orphan.pos());
                }
                fleet.roomChanged();
            }
        }
    }

    private List<BlockPos> lockHolders() {
        // Stations, sources and served field heads are the blocks searched for locks.
        List<BlockPos> holders = new ArrayList<>(stations);
        holders.addAll(sources);
        for (FieldHeadBlockEntity head : servedHeads()) {
            holders.add(head.getBlockPos());
        }
        return holders;
    }

    // Whether every chunk the controller records for the site is loaded.
    private boolean siteLoaded() {
        Optional<WarehouseControllerBlockEntity> controller = controller();
        if (controller.isEmpty()) {
            return false;
        }
        // The span holds packed chunk keys that SiteChunks splits back into coordinates; any chunk
        // that is not present makes the site count as not loaded.
        for (long key : controller.get().span()) {
            if (!level.getChunkSource().hasChunk(SiteChunks.x(key), SiteChunks.z(key))) {
                return false;
            }
        }
        return true;
    }

    // Starts put-aways for an inbound station's unlocked buffer slots, within
    // the per-tick budget, and records why the first homeless item is blocked.
    private void drain(BlockPos pos, InboundStationBlockEntity station) {
        int budget = ShuttlesStatsManager.INSTANCE.putAwayPerTick();
        ItemKey blockedKey = null;
        String blockedZone = null;
        boolean blockedByRack = false;
        boolean more = false;
        // Reachability of the station is checked once per drain; the rail cost search from it is
        // built lazily, at most once, and only when a slot needs ranking.
        boolean stationReached = fleet.canReach(pos);
        RailCosts.Search<NodePos> costs = null;
        for (int slot = 0; slot < station.buffer().getSlots(); slot++) {
            ItemStack stack = station.buffer().getStackInSlot(slot);
            // A locked slot already belongs to a put-away in progress.
            if (stack.isEmpty() || station.buffer().isLocked(slot)) {
                continue;
            }
            // Out of budget with slots left: the station is requeued below.
            if (budget <= 0) {
                more = true;
                break;
            }
            ItemKey key = ItemKey.of(stack);
            // Joining an open put-away uses up budget just like starting a new one.
            if (joinOpenPutAway(pos, station, slot, stack)) {
                budget--;
                continue;
            }
            PutAwayPlan.Tiers<BlockPos> tiers = tiers(key);
            if (costs == null && stationReached) {
                costs = fleet.costsFrom(dockRails(Conversions.toNodePos(pos)));
            }
            // An unreachable station ranks no targets at all, so every item it holds counts as
            // blocked.
            List<BlockPos> ranked = stationReached ? rankTargets(stack, tiers, costs, p -> true) : List.of();
            if (ranked.isEmpty()) {
                // Only the first homeless key is examined for the reason; later ones are skipped.
                if (blockedKey == null) {
                    blockedKey = key;
                    blockedZone = zones.matchedZone(tiers);
                    // room exists somewhere, just not reachable from here
                    blockedByRack = !rankTargets(stack, tiers, null, p -> true).isEmpty();
                }
                continue;
            }
            budget--;
            BlockPos target = ranked.get(0);
            int id = nextJobId();
            // The rack may lock less than the whole stack; the slot is locked for exactly the
            // amount the job will carry.
            int amount = rackSlots(target).lockIn(id, key, stack.getCount(), false);
            station.buffer().lock(slot, new SlotLock(SlotLock.Kind.OUT, key, amount, id));
            fleet.requestPutAway(new PutAwayJob(id, pos, slot, key, amount, target));
        }
        if (more) {
            pendingStations.add(pos);
        }
        if (blockedKey != null) {
            blockedStations.add(pos);
            // Example: room that only the cost search rules out gives NO_SHUTTLE; no room anywhere
            // but a loaded target rack gives NO_ROOM; no loaded target at all gives NO_STORAGE.
            PutAwayPlan.Reason reason = blockedByRack ? PutAwayPlan.Reason.NO_SHUTTLE
                : hasStorage(blockedKey) ? PutAwayPlan.Reason.NO_ROOM : PutAwayPlan.Reason.NO_STORAGE;
            station.setBlocked(reason, blockedKey, blockedZone);
        } else {
            // A drain that found a target for every item it looked at unblocks the station.
            blockedStations.remove(pos);
            station.clearBlocked();
        }
    }

    // Adds the slot to an open put-away of the same item from this station,
    // up to one stack in total, if its target rack takes more.
    private boolean joinOpenPutAway(BlockPos pos, InboundStationBlockEntity station, int slot, ItemStack stack) {
        ItemKey key = ItemKey.of(stack);
        Optional<PutAwayJob> open = fleet.openPutAway(pos, key);
        if (open.isEmpty()) {
            return false;
        }
        LockedSlots target = rackSlots(open.get().target());
        // Room is one stack minus what the open job already locked out of this station's buffer.
        // Example: for an item that stacks to 64 with 40 locked, room is 24; a slot of 30 joins
        // with 24 and is locked for that amount.
        int room = stack.getMaxStackSize() - station.buffer().lockedAmount(open.get().id(), SlotLock.Kind.OUT);
        if (target == null || room <= 0) {
            return false;
        }
        int joined = target.extendIn(open.get().id(), key, Math.min(room, stack.getCount()));
        if (joined <= 0) {
            return false;
        }
        station.buffer().lock(slot, new SlotLock(SlotLock.Kind.OUT, key, joined, open.get().id()));
        return true;
    }

    // Whether any rack the key could go to is loaded at all.
    private boolean hasStorage(ItemKey key) {
        for (List<BlockPos> tier : targetTiers(key, tiers(key))) {
            for (BlockPos pos : tier) {
                // handlerOf is non-null only for loaded sources of this network.
                if (handlerOf(pos) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public Optional<BlockPos> putAwayTarget(ItemStack stack, Predicate<BlockPos> allowed) {
        // No rail costs are used, only the caller's filter.
        return rankTargets(stack, tiers(ItemKey.of(stack)), null, allowed).stream().findFirst();
    }

    // ---- fields ----

    private void tickFields() {
        // Asks each served head to read its produce stock, then starts at most one job of each
        // kind per head when none is running and one is due. The fleet's capabilities are read
        // once per sweep.
        if (status() != Status.ONLINE) {
            return;
        }
        boolean harvesters = fleet.hasFieldShuttles(JobNeeds.HARVESTER);
        boolean spreaders = fleet.hasFieldShuttles(JobNeeds.SPREADER);
        boolean suppliers = fleet.hasShuttles();
        for (FieldHeadBlockEntity head : servedHeads()) {
            head.readProduceStock(this);
            BlockPos pos = head.getBlockPos();
            // Supply runs need any shuttle; harvest and fertilize runs need a shuttle with the
            // matching JobNeeds that reaches the head.
            if (suppliers && !fleet.hasSupplyJob(pos) && supplyDue(head)) {
                fleet.requestSupply(new SupplyJob(nextJobId(), pos));
            }
            if (harvesters && !fleet.hasFieldJob(pos) && fleet.fieldReachable(pos, JobNeeds.HARVESTER)) {
                boolean seeds = head.supplyCount(SupplyBuffer.Part.SEEDS) > 0;
                if (FieldDue.due(head.harvestCalled(), head.plantMode(), head.hydrated(), head.tillableCount(),
                    head.plantableCount(), seeds)) {
                    fleet.requestField(new FieldJob(nextJobId(), pos));
                }
            }
            if (spreaders && head.fertilizing() && !fleet.hasFertilizeJob(pos)
                && fleet.fieldReachable(pos, JobNeeds.SPREADER)) {
                // The call time is recorded right after the request, so fertilizeDue can space out
                // the next one.
                long now = level.getGameTime();
                if (head.fertilizeDue(now)) {
                    fleet.requestFertilize(new FertilizeJob(nextJobId(), pos));
                    head.fertilizeCalled(now);
                }
            }
        }
    }

    // Serving field heads whose first rail belongs to this network.
    private List<FieldHeadBlockEntity> servedHeads() {
        List<FieldHeadBlockEntity> heads = new ArrayList<>();
        // The first rail in the head's rail collection decides which network the head belongs to.
        for (FieldHeadBlockEntity head : FieldHeads.heads(level)) {
            if (head.status() == FieldStatus.SERVING && !head.rails().isEmpty()
                && members().contains(Conversions.toNodePos(head.rails().iterator().next()))) {
                heads.add(head);
            }
        }
        return heads;
    }

    private boolean supplyDue(FieldHeadBlockEntity head) {
        // Due when any supply part with a configured item is due. The planner sees the head's
        // count, level and reserve, next to the warehouse's unlocked stock of that item.
        for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
            Item item = head.supplyItem(part);
            if (item != null && SupplyPlan.due(new SupplyPlan.Part(head.supplyCount(part), head.supplyLevel(part),
                available(ItemKey.of(new ItemStack(item))), head.supplyReserve(part)))) {
                return true;
            }
        }
        return false;
    }

    // ---- fluid jobs: tankers move fluid between gantry tanks ----

    // Import tanks with content get put-away runs to storage tanks, export
    // tanks below their kept level get restock runs; then every gantry's
    // activity lamp is set from this sweep.
    private void tickFluids() {
        if (status() != Status.ONLINE || gantries.isEmpty()) {
            return;
        }
        // A tanker capacity of zero starts no runs, and import tanks holding fluid then count as
        // having no tanker.
        int capacity = fleet.tankerCapacity();
        // tanker reachability per gantry, computed once per sweep
        Map<BlockPos, Boolean> reach = new HashMap<>();
        Map<BlockPos, Fluid> noRooms = new HashMap<>(); // import gantries whose fluid has no storage tank
        Set<BlockPos> noTankers = new HashSet<>();      // import gantries no tanker reaches
        List<BlockPos> all = gantries();
        for (BlockPos pos : all) {
            Fluid noRoom = null;
            boolean noTanker = false;
            for (TankView view : tankViews(pos)) {
                // Only import tanks that hold fluid and have no run already started from them are
                // considered.
                if (view.mode() != GantryMode.IMPORT || view.fluid().isEmpty()
                    || fleet.hasFluidRun(view.ref())) {
                    continue;
                }
                if (capacity > 0 && reach.computeIfAbsent(pos, fleet::tankerReaches)) {
                    FluidChannelNetwork.FluidKey key = FluidChannelNetwork.FluidKey.of(view.fluid());
                    List<FluidRouting.Target<TankRef>> targets = routeFluid(key, pos, reach);
                    if (!targets.isEmpty()) {
                        // Example: an import tank holding 8000 with 3000 already queued offers
                        // 5000 to FluidPutAwayPlan, together with whether the tank is full, the
                        // minimum load, the tanker capacity and the best target's room.
                        int held = view.fluid().getAmount();
                        int amount = FluidPutAwayPlan.amount(
                            held - fleet.fluidQueuedFrom(view.ref()),
                            held >= view.capacity(),
                            tankerMinLoad(), capacity, targets.getFirst().room());
                        if (amount > 0) {
                            TankRef target = targets.getFirst().id();
                            fleet.requestFluid(new FluidJob(nextJobId(), pos,
                                view.ref().tank(), target.gantry(), target.tank(), key,
                                amount, FluidJob.Purpose.PUT_AWAY));
                        }
                    } else {
                        // Only the first fluid without a storage tank is kept for the lamp.
                        noRoom = noRoom == null ? view.fluid().getFluid() : noRoom;
                    }
                } else {
                    noTanker = true;
                }
            }
            // A fluid with no room takes precedence over a missing tanker in the gantry's report.
            if (noRoom != null) {
                noRooms.put(pos, noRoom);
            } else if (noTanker) {
                noTankers.add(pos);
            }
        }
        // Restocks run after put-aways and share the same reachability cache.
        Map<BlockPos, Fluid> missing = restockFluids(all, capacity, reach);
        for (BlockPos pos : all) {
            if (!(loaded(pos) instanceof FluidGantryBlockEntity gantry)) {
                continue;
            }
            // Blocked wins over working, and working over idle.
            boolean blocked = noRooms.containsKey(pos) || noTankers.contains(pos) || missing.containsKey(pos);
            StorageNodeBlocks.Activity activity = blocked
                ? StorageNodeBlocks.Activity.BLOCKED
                : fleet.hasFluidRunAt(pos)
                    ? StorageNodeBlocks.Activity.WORKING
                    : StorageNodeBlocks.Activity.IDLE;
            gantry.setActivity(activity, noRooms.get(pos), noTankers.contains(pos), missing.get(pos));
        }
    }

    // Starts restock runs for export tanks below their kept level; returns the
    // gantries whose locked fluid has no source, with that fluid.
    private Map<BlockPos, Fluid> restockFluids(List<BlockPos> all, int capacity, Map<BlockPos, Boolean> reach) {
        Map<BlockPos, Fluid> missing = new HashMap<>();
        for (BlockPos pos : all) {
            if (!(loaded(pos) instanceof FluidGantryBlockEntity gantry) || gantry.mode() != GantryMode.EXPORT) {
                continue;
            }
            for (TankView view : tankViews(pos)) {
                // Tanks without a kept level or a fluid lock are skipped.
                int keep = gantry.keptLevel(view.ref().tank());
                Fluid lock = view.lock().orElse(null);
                if (keep <= 0 || lock == null) {
                    continue;
                }
                if (!view.fluid().isEmpty() && view.fluid().getFluid() != lock) {
                    continue; // holds a fluid other than its lock
                }
                // At most one restock run per tank at a time.
                if (fleet.hasFluidRunTo(view.ref())) {
                    continue;
                }
                // The missing amount is derived from the kept level, the current amount and what
                // runs are already bringing.
                int lacking = FluidRestockPlan.missing(
                    keep, view.fluid().getAmount(), fleet.fluidIncomingTo(view.ref()));
                if (lacking <= 0 || capacity <= 0 || !reach.computeIfAbsent(pos, fleet::tankerReaches)) {
                    continue;
                }
                // An empty tank takes any key of its locked fluid; a partly filled one only takes
                // its exact key.
                FluidChannelNetwork.FluidKey wanted = view.fluid().isEmpty()
                    ? null : FluidChannelNetwork.FluidKey.of(view.fluid());
                List<FluidRestockPlan.Source<RestockSource>> sources = restockSources(pos, lock, wanted, reach);
                // Having no source at all is reported on the gantry's lamp with the locked fluid;
                // sources that the ranking rejects are not reported.
                if (sources.isEmpty()) {
                    missing.putIfAbsent(pos, lock);
                    continue;
                }
                List<FluidRestockPlan.Source<RestockSource>> ranked = FluidRestockPlan.sources(sources);
                if (ranked.isEmpty()) {
                    continue;
                }
                FluidRestockPlan.Source<RestockSource> source = ranked.getFirst();
                int amount = FluidRestockPlan.amount(lacking, tankerMinLoad(), capacity, source.free());
                if (amount > 0) {
                    TankRef from = source.id().ref();
                    fleet.requestFluid(new FluidJob(nextJobId(), from.gantry(), from.tank(),
                        pos, view.ref().tank(), source.id().key(), amount,
                        FluidJob.Purpose.RESTOCK));
                }
            }
        }
        return missing;
    }

    private List<FluidRestockPlan.Source<RestockSource>> restockSources(
        BlockPos to, Fluid fluid, FluidChannelNetwork.@Nullable FluidKey wanted, Map<BlockPos, Boolean> reach) {
        // Storage tanks that can restock `to`: reached by a tanker, holding the locked fluid and,
        // when a key is given, that exact key. Each offers its amount minus what runs already take
        // from it, with the rail hop count from `to`.
        Set<NodePos> start = dockRails(Conversions.toNodePos(to));
        List<FluidRestockPlan.Source<RestockSource>> sources = new ArrayList<>();
        for (BlockPos pos : gantries()) {
            List<TankView> views = tankViews(pos);
            if (views.isEmpty() || views.getFirst().mode() != GantryMode.STORAGE
                || !reach.computeIfAbsent(pos, fleet::tankerReaches)) {
                continue;
            }
            int distance = -1;
            for (TankView view : views) {
                FluidStack held = view.fluid();
                if (held.isEmpty() || held.getFluid() != fluid
                    || (wanted != null && !FluidChannelNetwork.FluidKey.of(held).equals(wanted))) {
                    continue;
                }
                // The distance is computed once per gantry, at its first matching tank; with no
                // rail path the whole gantry is skipped.
                if (distance < 0) {
                    distance = railDistance(start, dockRails(Conversions.toNodePos(pos)));
                    if (distance < 0) {
                        break;
                    }
                }
                sources.add(new FluidRestockPlan.Source<>(new RestockSource(view.ref(),
                    FluidChannelNetwork.FluidKey.of(held)),
                    held.getAmount() - fleet.fluidQueuedFrom(view.ref()), distance));
            }
        }
        return sources;
    }

    // Storage tanks reachable by rail from `from`, ranked by FluidRouting for
    // the key's fluid.
    private List<FluidRouting.Target<TankRef>> routeFluid(
        FluidChannelNetwork.FluidKey key, BlockPos from, Map<BlockPos, Boolean> reach) {
        // Both the import sweep and fluidTargets rely on this ranking.
        Set<NodePos> start = dockRails(Conversions.toNodePos(from));
        Fluid fluid = key.stack(1).getFluid();
        List<FluidRouting.Candidate<Fluid, TankRef>> candidates = new ArrayList<>();
        for (BlockPos pos : gantries()) {
            List<TankView> views = tankViews(pos);
            if (views.isEmpty() || views.getFirst().mode() != GantryMode.STORAGE
                || !reach.computeIfAbsent(pos, fleet::tankerReaches)) {
                continue;
            }
            // A storage gantry without a rail path from `from` contributes no tanks.
            int distance = railDistance(start, dockRails(Conversions.toNodePos(pos)));
            if (distance < 0) {
                continue;
            }
            for (TankView view : views) {
                boolean empty = view.fluid().isEmpty();
                if (!empty && view.fluid().getFluid() == fluid
                    && !FluidChannelNetwork.FluidKey.of(view.fluid()).equals(key)) {
                    continue; // same fluid, but a different key
                }
                // Each tank is modelled by its lock, its current fluid (null when empty), amount
                // and capacity, plus the amount and fluid already on their way to it.
                GantryTanks.Tank<Fluid> tank = new GantryTanks.Tank<>(view.lock().orElse(null),
                    empty ? null : view.fluid().getFluid(), view.fluid().getAmount(), view.capacity());
                Fluid incoming = fleet.fluidIncomingKey(view.ref()).map(incomingKey -> incomingKey.stack(1).getFluid()).orElse(null);
                candidates.add(new FluidRouting.Candidate<>(view.ref(), tank, fleet.fluidIncomingTo(view.ref()),
                    incoming, distance));
            }
        }
        return FluidRouting.targets(candidates, fluid);
    }

    // Shortest rail hop count between the two node sets, or -1.
    private int railDistance(Set<NodePos> start, Set<NodePos> goal) {
        // Example: a path a, b, c counts 2 hops; a start node already in the goal gives a one-node
        // path and 0 hops. The shortest path over all start nodes wins.
        int best = -1;
        for (NodePos node : start) {
            List<NodePos> path = io.github.velvonor.mc.servus.shuttles.shuttle.RailPaths.find(node, goal::contains, this::travelNeighbours);
            if (!path.isEmpty() && (best < 0 || path.size() - 1 < best)) {
                best = path.size() - 1;
            }
        }
        return best;
    }

    private int tankerMinLoad() {
        // A negative value means unset, so the stats value applies.
        return tankerMinLoadForTests >= 0 ? tankerMinLoadForTests
            : io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager.INSTANCE.tankerMinLoad();
    }

    // Observability + test seam: how many items wait for a destination.
    public int heldCount(BlockPos destination) {
        int count = 0;
        for (HeldLoad load : held.getOrDefault(destination, List.of())) {
            count += load.stack().getCount();
        }
        return count;
    }

    // Test seam: hold cargo for a destination the way an undeliverable pick
    // does, under a synthetic job.
    public void holdForTests(BlockPos destination, ItemStack stack) {
        PickJob job = new PickJob(nextJobId(), 0, ItemKey.of(stack), stack.getCount(),
            destination, destination);
        held.computeIfAbsent(destination, p -> new ArrayList<>()).add(new HeldLoad(job, stack.copy()));
        stateChanged(destination);
    }

    // Test seam: overrides the tanker minimum load.
    public void setTankerMinLoadForTests(int minLoad) {
        // Any negative value hands the gate back to the stats manager.
        tankerMinLoadForTests = minLoad;
    }

    // ---- gantry access for the fleet ----

    @Override
    public Optional<GantryMode> gantryMode(BlockPos gantry) {
        // Empty for positions that are not this network's gantries, and for unloaded ones.
        return gantries.contains(gantry) && loaded(gantry) instanceof FluidGantryBlockEntity entity
            ? Optional.of(entity.mode()) : Optional.empty();
    }

    @Override
    public FluidStack drainGantry(BlockPos gantry, int tank, FluidChannelNetwork.FluidKey key, int max) {
        // Nothing is drained unless the tank holds exactly the requested key.
        if (!(loaded(gantry) instanceof FluidGantryBlockEntity entity)) {
            return FluidStack.EMPTY;
        }
        FluidStack held = entity.tank(tank).getFluid();
        if (held.isEmpty() || !FluidChannelNetwork.FluidKey.of(held).equals(key)) {
            return FluidStack.EMPTY;
        }
        pendingGantries.add(gantry); // re-read the tank next tick
        return entity.tank(tank).drain(max, false);
    }

    @Override
    public FluidStack fillGantry(BlockPos gantry, int tank, FluidStack stack) {
        // Example: offering 1000 where 600 fit returns a copy holding 400; a complete fill returns
        // empty.
        if (stack.isEmpty() || !(loaded(gantry) instanceof FluidGantryBlockEntity entity)) {
            return stack;
        }
        int filled = entity.tank(tank).fill(stack, false);
        pendingGantries.add(gantry);
        return filled >= stack.getAmount() ? FluidStack.EMPTY : stack.copyWithAmount(stack.getAmount() - filled);
    }

    @Override
    public List<TankRef> fluidTargets(FluidChannelNetwork.FluidKey key, BlockPos from) {
        // A fresh reachability cache is used on each call.
        List<TankRef> refs = new ArrayList<>();
        for (FluidRouting.Target<TankRef> target : routeFluid(key, from, new HashMap<>())) {
            refs.add(target.id());
        }
        return refs;
    }

    @Override
    public void gantryPumping(BlockPos gantry, int tank, boolean intoGantry, FluidStack fluid, boolean on) {
        if (loaded(gantry) instanceof FluidGantryBlockEntity entity) {
            entity.setPumping(tank, intoGantry, fluid, on);
        }
    }

    // ---- field jobs, asked by the field heads ----

    public boolean hasSupplyJob(BlockPos head) {
        // Field heads query the fleet through these pass-throughs.
        return fleet.hasSupplyJob(head);
    }

    public boolean supplyReachable(BlockPos head) {
        return fleet.supplyReachable(head);
    }

    public boolean hasFieldShuttles(io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds needs) {
        return fleet.hasFieldShuttles(needs);
    }

    public boolean fieldReachable(BlockPos head, io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds needs) {
        return fleet.fieldReachable(head, needs);
    }

    public boolean hasFertilizeJob(BlockPos head) {
        return fleet.hasFertilizeJob(head);
    }

    public Optional<ItemStack> spreadWorker(BlockPos head) {
        return fleet.spreadWorker(head);
    }

    public boolean hasFieldShuttles() {
        return fleet.hasFieldShuttles();
    }

    public boolean fieldReachable(BlockPos head) {
        return fleet.fieldReachable(head);
    }

    public boolean hasFieldJob(BlockPos head) {
        return fleet.hasFieldJob(head);
    }

    public Optional<ItemStack> fieldWorker(BlockPos head) {
        return fleet.fieldWorker(head);
    }

    @Override
    public ItemStack insertAt(BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) {
            return stack;
        }
        ItemView handler = handlerOf(pos);
        if (handler == null) {
            return stack;
        }
        ItemStack left = handler.insertItem(stack, false);
        if (left.getCount() != stack.getCount()) {
            markDirty(pos);
        }
        return left;
    }

    // Records the chunks the network spans on the controller.
    private void updateSpan() {
        // With no loaded controller, spanDirty stays raised and the update is retried on the next
        // controller tick.
        if (!(loaded(controllerPos) instanceof WarehouseControllerBlockEntity controller)) {
            return;
        }
        spanDirty = false;
        Set<Long> current = new LinkedHashSet<>();
        for (NodePos member : members()) {
            // One chunk key per member block, from its x and z.
            current.add(io.github.velvonor.mc.servus.shuttles.site.SiteChunks.ofBlock(member.x(), member.z()));
        }
        // The new span merges the recorded span with the current chunks; SiteChunks.merge is also
        // told which chunks are loaded.
        controller.setSpan(io.github.velvonor.mc.servus.shuttles.site.SiteChunks.merge(
            controller.span(), current,
            key -> level.getChunkSource().hasChunk(io.github.velvonor.mc.servus.shuttles.site.SiteChunks.x(key),
                io.github.velvonor.mc.servus.shuttles.site.SiteChunks.z(key))));
    }

    // Pushes the stock index to the site registry when it changed and the
    // whole site is loaded.
    private void snapshotStock() {
        if (index.version() == snapshotVersion || !siteLoaded()) {
            return;
        }
        // The version is recorded only when a controller took the update.
        controller().ifPresent(controller -> {
            snapshotVersion = index.version();
            io.github.velvonor.mc.servus.shuttles.site.SiteRegistry.of(level)
                .updateStock(controller, index.entries(), level.getGameTime());
        });
    }

    public void wirelessChanged() {
        wirelessDirty = true;
    }

    public boolean siteBusy() {
        // Busy while any shuttle is busy, any job is queued, any station waits on the worklist or
        // any cargo is held.
        return fleet.busy() > 0 || fleet.queued() > 0 || !pendingStations.isEmpty()
            || held.values().stream().anyMatch(loads -> !loads.isEmpty());
    }

    private void pushLamps() {
        // Cleared first; unloaded members keep their old lamp until another membership change
        // raises the flag again.
        lampsDirty = false;
        boolean online = status() == Status.ONLINE;
        for (NodePos member : members()) {
            BlockPos pos = Conversions.toBlockPos(member);
            if (connectors.contains(pos) || !level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.hasProperty(StorageNodeBlocks.ONLINE) && state.getValue(StorageNodeBlocks.ONLINE) != online) {
                // Only blocks whose lamp differs are set, with the client and invisible update
                // flags.
                level.setBlock(pos, state.setValue(StorageNodeBlocks.ONLINE, online), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
            }
        }
    }

    // Re-reads one source into the index and, for racks, the recorded fill.
    private void poll(BlockPos pos) {
        ItemView handler = handlerOf(pos);
        // The total before the re-read decides whether the source gained room.
        long before = total(index.snapshot(pos));
        // A position that is not a loaded source loses its index entry and fill.
        if (handler == null) {
            index.remove(pos);
            rackFill.remove(pos);
            return;
        }
        if (loaded(pos) instanceof HeavyRackBlockEntity rack) {
            // Fill is recorded only for heavy racks, as slots in use against all slots.
            rackFill.put(pos, new RackFill(SlotFill.inUse(rack.items().states()), rack.items().getSlots()));
        }
        Map<ItemKey, Integer> snapshot = new HashMap<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                snapshot.merge(ItemKey.of(stack), stack.getCount(), Integer::sum);
            }
        }
        index.update(pos, snapshot);
        // Example: a source that held 200 items and now holds 150 gained room, so blocked stations
        // retry.
        if (total(snapshot) < before) {
            zonesDirty = true; // the source gained room: retry blocked stations
        }
    }

    private static long total(Map<ItemKey, Integer> snapshot) {
        long sum = 0;
        for (int count : snapshot.values()) {
            sum += count;
        }
        return sum;
    }

    public Status status() {
        // Derived from the controller count alone.
        if (controllers == 1) {
            return Status.ONLINE;
        }
        return controllers == 0 ? Status.NO_CONTROLLER : Status.MULTIPLE_CONTROLLERS;
    }

    public WarehouseIndex<BlockPos, ItemKey> index() {
        return index;
    }

    // Lock change callback of a rack: keeps its outbound lock total current.
    public void rackLocksChanged(BlockPos rack, LockedSlots slots) {
        // Ignored for racks that are not sources of this network.
        if (sources.contains(rack)) {
            reservedOut.set(rack, slots.outLocked());
        }
    }

    public java.util.Map<ItemKey, Long> reservedOut() {
        return reservedOut.totals();
    }

    public long reservationVersion() {
        return reservedOut.version();
    }

    public int sourceCount() {
        return sources.size();
    }

    public net.minecraft.network.chat.Component summary() {
        // The power note is added only while online.
        var state = switch (status()) {
            case ONLINE -> "online";
            case NO_CONTROLLER -> "offline, no controller";
            case MULTIPLE_CONTROLLERS -> "offline, more than one controller";
        };
        return net.minecraft.network.chat.Component.literal(
            "Warehouse #" + id() + ": " + state
                + ", " + size() + " nodes"
                + ", " + connectors.size() + " connectors"
                + ", " + sources.size() + " sources"
                + ", " + stations.size() + " stations"
                + ", " + garages.size() + " garages"
                + ", " + gantries.size() + " gantries"
                + ", " + index.typeCount() + " item types"
                + ", " + index.totalItems() + " items"
                + ", " + fleet.summary()
                + (status() == Status.ONLINE && noPower() ? ", no power" : ""));
    }

    // Takes up to one stack of a key straight out of the sources, in index
    // order, without a shuttle.
    public ItemStack takeDirect(ItemKey key, int amount) {
        // Sources are taken in index order, capped at one stack overall; each extractFrom call
        // re-checks that the position is a loaded source.
        ItemStack result = ItemStack.EMPTY;
        int wanted = Math.min(amount, key.stack(1).getMaxStackSize());
        for (BlockPos pos : List.copyOf(index.sourcesHolding(key))) {
            if (wanted <= 0) {
                break;
            }
            ItemStack taken = extractFrom(pos, key, wanted);
            result = combine(result, taken);
            wanted -= taken.getCount();
        }
        return result;
    }

    /**
     * ONLINE needs exactly one controller member.
     */
    public enum Status {
        ONLINE,
        NO_CONTROLLER,
        MULTIPLE_CONTROLLERS
    }

    /**
     * Cargo kept for a destination, together with the pick job it came from.
     */
    private record HeldLoad(PickJob job, ItemStack stack) {
    }

    /**
     * Slots in use against total slots of one rack, as of its last poll.
     */
    private record RackFill(int used, int total) {
    }

    /**
     * Identifies one lock for the sweep: holder position, index into its lockedSlots list, slot
     * and job id.
     */
    private record LockKey(BlockPos pos, int inventory, int slot, int jobId) {
    }

    // A gantry tank's last read state.
    public record TankView(TankRef ref, GantryMode mode, Optional<Fluid> lock, FluidStack fluid, int capacity) {
    }

    /**
     * In planAndStart the refusal is empty whenever the plan had jobs.
     */
    private record Started(String refusal, int planned) {
    }

    /**
     * A storage tank a restock can draw from, with the exact fluid key to move.
     */
    private record RestockSource(TankRef ref, FluidChannelNetwork.FluidKey key) {
    }
}
