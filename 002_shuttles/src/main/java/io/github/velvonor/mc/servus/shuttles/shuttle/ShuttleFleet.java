package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gantry.TankRef;
import io.github.velvonor.mc.servus.shuttles.garage.GarageShutter;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.power.StepPower;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.CargoBatch;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleProfile;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The shuttles of the whole layout and what they fetch. This type owns the
 * shuttles and the waiting jobs and decides who runs what; the parts it
 * coordinates live in their own types.
 * <ul>
 *   <li>{@link ShuttleLifts}: the lift cars of the shafts;</li>
 *   <li>{@link FieldRuns}: run, spread and resupply jobs;</li>
 *   <li>{@link Settle}: the settling of restored shuttles;</li>
 *   <li>{@link RailPaths} and {@link RailCosts}: the ways over the rails,
 *       with the traffic load counted in.</li>
 * </ul>
 * Time advances one {@link #tick} at a time, behind the {@link Host} seam.
 */
public final class ShuttleFleet {

    /** ~4 packets/s while a shuttle actually moves. */
    private static final int SYNC_INTERVAL = 5;
    /** A stranded shuttle retries after this many ticks. */
    static final int STRAND_RETRY_TICKS = 100;
    /** Ticks a restored shuttle settles before it works. */
    static final int RESTORE_SETTLE_TICKS = 20;
    /** The smallest step a driving shuttle takes; less room than this holds it. */
    private static final double MIN_STEP = 1.0e-4;
    /** Upper bound of the follow search window. */
    private static final double MAX_WINDOW = 32.0;
    /** Order keys of unnumbered shuttles start above every item number. */
    private static final long UNNUMBERED = 1L << 32;
    /** Slots that fit in the out-slot mask. */
    public static final int MASK_SLOTS = 15;


    /** The seam the world side fills in. */
    public interface Host {

        ServerLevel level();

        /** The shaft a node belongs to, or null. */
        Shafts.Shaft shaftOf(NodePos n);

        /** Speed of the lifts. */
        double liftSpeed();

        /** Rail neighbours of a node; used to find a garage's home rail. */
        Set<NodePos> travelNeighbours(NodePos n);

        /** Whether a shuttle may drive on the node. */
        boolean isTravelNode(NodePos n);

        /**
         * Rail nodes from which a shuttle works a container.
         * <p>
         * Empty when no rail touches it.
         */
        Set<NodePos> dockRails(NodePos container);

        /** How many items of a kind are available. */
        long available(ItemKey key);

        /** Reserve an amount of an item for a job. */
        Map<BlockPos, Integer> lockStock(
            int jobId,
            ItemKey key,
            int max,
            Set<NodePos> access,
            Function<NodePos, Set<NodePos>> ways
        );

        /** Take the reserved stacks out of a container. */
        List<ItemStack> takeLocked(BlockPos container, int jobId);

        /** Unload stacks at a station, returning what is left. */
        List<ItemStack> unloadAllInto(
            BlockPos station,
            int jobId,
            List<ItemStack> stacks
        );

        /** Insert one stack at a container, the leftover returns. */
        ItemStack insertAt(BlockPos container, ItemStack stack);

        /** Load a put-away job's cargo at the station. */
        ItemStack loadPutAway(PutAwayJob job);

        /** Load a pick job's cargo at its source. */
        ItemStack loadPick(PickJob job);

        /** Unload cargo into a store target, the leftover returns. */
        ItemStack unloadInto(BlockPos station, int jobId, ItemStack cargo);

        /** Whether a pick may be sent now. */
        boolean readyToSend(PickJob job);

        /** Whether a pick's destination is gone. */
        boolean destinationGone(PickJob job);

        /** Store targets for a stack, reachable from the given nodes. */
        List<BlockPos> storeTargets(
            int jobId,
            ItemStack stack,
            Set<NodePos> from,
            Function<NodePos, Set<NodePos>> ways
        );

        /** Whether any container can still take a stack. */
        boolean anyRoomFor(ItemStack stack);

        /** Release a job's reservations at some blocks. */
        void releaseLocks(int jobId, Collection<BlockPos> at);

        /** Whether the block is a rack. */
        boolean isRack(BlockPos at);

        /** A pick was loaded with the given amount. */
        void pickLoaded(PickJob job, int amount);

        /** Items of a pick could no longer reach their destination. */
        void pickDropped(PickJob job, int amount);

        /** Hand cargo to a pick's destination. The leftover returns. */
        ItemStack deliverTo(PickJob job, ItemStack stack);

        /** Store a stack straight into the destination. */
        void deliverInstant(PickJob job, ItemStack stack);

        /** The mode of a gantry, empty when there is none. */
        Optional<GantryMode> gantryMode(BlockPos gantry);

        /** Drain fluid of a kind from a gantry's tank. */
        FluidStack drainGantry(BlockPos gantry, int tank, FluidChannelNetwork.FluidKey key, int amount);

        /** Fill fluid into a gantry's tank, the leftover returns. */
        FluidStack fillGantry(BlockPos gantry, int tank, FluidStack fluid);

        /** Tanks that may take a fluid, as seen from a gantry. */
        List<TankRef> fluidTargets(FluidChannelNetwork.FluidKey key, BlockPos from);

        /** A shuttle starts or stops pumping at a gantry's tank. */
        void gantryPumping(BlockPos gantry, int tank, boolean intoGantry, FluidStack fluid, boolean engaged);

        /** Draw power for a move; false when it cannot be paid. */
        default boolean drawPower(long amount) {
            // Without an override every move is free.
            return true;
        }

        /** Whether the layout is out of power: no jobs get assigned. */
        default boolean noPower() {
            // Without an override the layout never counts as out of power.
            return false;
        }

        /** A garage's shuttles changed state. */
        default void stateChanged(BlockPos garage) {
        }

        /** The queue changed. */
        default void queueChanged() {
        }

        /** A garage gained or lost stranded shuttles. */
        default void strandedChanged(BlockPos garage, boolean stranded) {
        }
    }

    /** A route found for a job and the shuttle that runs it. */
    private record Route(Shuttle shuttle, List<NodePos> path) {
    }

    private final Host host;
    /** In the order the garages were adopted. */
    private final Map<BlockPos, Garage> garages = new LinkedHashMap<>();
    /** The waiting jobs in the order the requests came in. */
    private final ArrayDeque<ShuttleJob> jobs = new ArrayDeque<>();
    /** The lift cars of the shafts. */
    private final ShuttleLifts lifts;
    /** Runs, spreads and resupplies. */
    private final FieldRuns fieldRuns;
    /** Something changed outside the tick: next tick sends. */
    private boolean syncPending;
    /** Last tick's motion state: the tick that stops still syncs. */
    private boolean wasMoving;
    /**
     * Ticks since the last send while something moves or changed.
     */
    private int syncTimer;
    /** Ticks before jobs get assigned after a restore. */
    private int assignWait;
    /** Ticks since the last retry of stranded shuttles. */
    private int strandTimer;
    /** Room opened somewhere: retry stranded shuttles next tick. */
    private boolean roomChanged;
    /** Garages whose lamp last showed a stranded shuttle. */
    private final Set<BlockPos> strandedGarages = new HashSet<>();
    /** Queue length last reported to the host. */
    private int lastQueueSize;

    public ShuttleFleet(Host host) {
        this.host = host;
        // The helpers get this fleet while it is still being built; the field initialisers have
        // run already.
        this.lifts = new ShuttleLifts(this, host);
        this.fieldRuns = new FieldRuns(this, host);
    }

    /** Send the views at the next tick. */
    void markSync() {
        syncPending = true;
    }

    private List<Shuttle> shuttles() {
        // A fresh list each call, so callers may change a garage's list while walking it.
        List<Shuttle> all = new ArrayList<>();
        for (Garage garage : garages.values()) {
            all.addAll(garage.shuttles);
        }
        return all;
    }

    /** The first shuttle matching a test, or null. */
    private Shuttle findShuttle(Predicate<Shuttle> test) {
        for (Shuttle shuttle : shuttles()) {
            if (test.test(shuttle)) return shuttle;
        }
        return null;
    }

    /** An empty identity set where two equal records must count apart. */
    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    public int size() {
        return shuttles().size();
    }

    public int busy() {
        int count = 0;
        for (Shuttle shuttle : shuttles()) {
            if (shuttle.busy()) count++;
        }
        return count;
    }

    /** Shuttles of garages without a home rail. */
    public int withoutRail() {
        int count = 0;
        for (Garage garage : garages.values()) {
            if (garage.home == null) count += garage.shuttles.size();
        }
        return count;
    }

    /** Whether a railed garage holds a warehouse shuttle. */
    public boolean hasShuttles() {
        return anyFits(JobNeeds.WAREHOUSE);
    }

    /** Whether a railed garage holds a shuttle fit for the needs, busy or not. */
    private boolean anyFits(JobNeeds needs) {
        for (Garage garage : garages.values()) {
            if (garage.home != null && garage.fits(needs)) return true;
        }
        return false;
    }

    // ---------- garages ----------

    /**
     * Learn what a garage holds now: new shuttles join parked, removed ones
     * drop their cargo, and a shuttle whose modules changed is recalled.
     */
    public void adoptGarage(BlockPos pos, List<ItemStack> slots, boolean active) {
        // A known garage keeps its shuttles.
        Garage garage = garages.computeIfAbsent(pos, Garage::new);
        garage.active = active;
        refreshHome(garage);
        ShuttleTiers tiers = ShuttlesStatsManager.INSTANCE.shuttleTiers();
        // A copy, since shuttles of emptied slots leave the list.
        for (Shuttle shuttle : new ArrayList<>(garage.shuttles)) {
            // A slot past the end of the list counts as empty.
            ItemStack item = shuttle.slot < slots.size() ? slots.get(shuttle.slot) : ItemStack.EMPTY;
            if (item.isEmpty()) {
                garage.shuttles.remove(shuttle);
                lifts.release(shuttle);
                dropCargo(shuttle);
            } else {
                ShuttleProfile profile = ShuttleModules.profile(item, tiers);
                // A changed profile recalls the shuttle, dropping its cargo, before the new
                // profile applies.
                if (!profile.equals(shuttle.profile)) {
                    recallShuttle(shuttle);
                    shuttle.profile = profile;
                }
                // One item per shuttle, whatever the slot's count.
                shuttle.item = item.copyWithCount(1);
            }
        }
        for (int i = 0; i < slots.size(); i++) {
            ItemStack item = slots.get(i);
            // Only a slot without a shuttle gets a new one, parked.
            if (!item.isEmpty() && garage.inSlot(i) == null) {
                Shuttle shuttle = new Shuttle(garage, i, ShuttleModules.profile(item, tiers));
                shuttle.item = item.copyWithCount(1);
                shuttle.motion = garage.parked();
                garage.shuttles.add(shuttle);
            }
        }
        // Kept in slot order, which assignment ties follow.
        garage.shuttles.sort(Comparator.comparingInt(shuttle -> shuttle.slot));
        syncPending = true;
    }

    /**
     * Forget a garage. For good drops the cargo at the garage; otherwise
     * only the pumping ends.
     */
    public void releaseGarage(BlockPos pos, boolean forGood) {
        Garage garage = garages.remove(pos);
        if (garage == null) return;
        for (Shuttle shuttle : garage.shuttles) {
            lifts.release(shuttle);
            if (forGood) {
                dropCargo(shuttle);
            } else {
                // Not for good, the loads stay aboard; only the pumping ends.
                endPumping(shuttle);
            }
        }
        garage.shuttles.clear();
        syncPending = true;
    }

    /** Take over another fleet's garages, jobs and lifts. */
    public void absorb(ShuttleFleet other) {
        // A garage at the same position in both fleets ends up as the other's.
        garages.putAll(other.garages);
        jobs.addAll(other.jobs);
        lifts.absorb(other.lifts);
        // The other fleet is emptied, so no garage or job belongs to both.
        other.garages.clear();
        other.jobs.clear();
        // Homes are read again for every garage, absorbed ones included.
        refreshHomes();
        syncPending = true;
    }

    /**
     * Re-read every garage's home rail. Busy shuttles keep their runs.
     * <p>
     * A home rail that is not loaded is kept.
     */
    public void refreshHomes() {
        for (Garage garage : garages.values()) {
            refreshHome(garage);
        }
    }

    private void refreshHome(Garage garage) {
        NodePos previous = garage.home;
        Set<NodePos> neighbours = host.travelNeighbours(Conversions.toNodePos(garage.pos));
        // The first neighbour is the home rail.
        garage.home = neighbours.isEmpty() ? null : neighbours.iterator().next();
        // An unloaded chunk shows no neighbours, so the old home stays until its chunk is loaded.
        if (garage.home == null && previous != null && !loaded(previous)) {
            garage.home = previous;
        }
        if (!Objects.equals(garage.home, previous)) {
            // Losing the home recalls every shuttle, dropping cargo; a new home only parks the
            // idle shuttles again.
            if (garage.home == null) {
                recallShuttles(garage);
            } else {
                for (Shuttle shuttle : garage.shuttles) {
                    if (!shuttle.busy()) {
                        lifts.release(shuttle);
                        shuttle.motion = garage.parked();
                        shuttle.inGarage = true;
                    }
                }
                syncPending = true;
            }
        }
    }

    /** Call every shuttle of one garage back home. */
    public void recall(BlockPos pos) {
        Garage garage = garages.get(pos);
        if (garage != null) recallShuttles(garage);
    }

    private void recallShuttles(Garage garage) {
        for (Shuttle shuttle : garage.shuttles) {
            recallShuttle(shuttle);
        }
    }

    /** Put one shuttle straight back into its slot, dropping its cargo. */
    private void recallShuttle(Shuttle shuttle) {
        lifts.release(shuttle);
        shuttle.restoring = null;
        shuttle.strandReason = null;
        // dropCargo reads the leg to tell unloaded jobs on the way to their source, which go back
        // in the queue, from the rest, which release their locks. So the leg may only turn HOME
        // after it.
        dropCargo(shuttle);
        shuttle.leg = Leg.HOME;
        shuttle.motion = shuttle.garage.parked();
        shuttle.inGarage = true;
        syncPending = true;
    }

    // ---------- intake ----------

    /** Whether a warehouse shuttle can reach the container from some garage. */
    public boolean canReach(BlockPos container) {
        Set<NodePos> rails = host.dockRails(Conversions.toNodePos(container));
        if (rails.isEmpty()) return false;
        for (Garage garage : garages.values()) {
            // Checked over the plain rails from the garage's home, not each shuttle's own ways.
            if (garage.home != null && garage.fits(JobNeeds.WAREHOUSE)
                && !RailPaths.find(garage.home, rails::contains, host::travelNeighbours).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The ways a shuttle can take from a node, through its own garage doorway. */
    Function<NodePos, Set<NodePos>> ways(Shuttle shuttle) {
        // Liftless shuttles only take the steps LiftlessSteps lets through.
        Function<NodePos, Set<NodePos>> rails = shuttle.profile.liftless()
            ? node -> LiftlessSteps.filter(node, host.travelNeighbours(node)) : host::travelNeighbours;
        Garage garage = shuttle.garage;
        // Without a home rail there is no doorway to go through.
        return garage.home == null ? rails
            : GarageDoorway.through(rails, garage.inside, garage.home);
    }

    /** Where this shuttle may stand: a rail or its garage node. */
    boolean onWay(Shuttle shuttle, NodePos node) {
        // The garage node counts only while the garage has a home rail.
        return host.isTravelNode(node) || shuttle.garage.home != null && node.equals(shuttle.garage.inside);
    }

    /** The way back into a shuttle's garage. */
    private List<NodePos> homePath(Shuttle shuttle, NodePos from) {
        Garage garage = shuttle.garage;
        return garage.home == null ? List.of() : path(shuttle, from, garage.inside::equals);
    }

    // ---------- requests ----------

    public void requestPick(PickJob job) {
        jobs.add(job);
        syncPending = true;
    }

    public void requestPutAway(PutAwayJob job) {
        jobs.add(job);
        syncPending = true;
    }

    /** Where a job's run starts. */
    private Set<NodePos> firstGoals(ShuttleJob job) {
        // No default branch: a new job kind does not compile here until it has its start goals.
        return switch (job) {
            case PickJob pick -> host.dockRails(Conversions.toNodePos(pick.source()));
            case PutAwayJob putAway -> host.dockRails(Conversions.toNodePos(putAway.station()));
            case FieldJob field -> fieldRuns.fieldRails(field.head());
            case FertilizeJob fertilize -> fieldRuns.fieldRails(fertilize.head());
            case SupplyJob supply -> fieldRuns.headRails(supply.head());
            case FluidJob fluid -> host.dockRails(Conversions.toNodePos(fluid.source()));
        };
    }

    /** Sum a contribution over the waiting jobs. */
    private int sumQueued(ToIntFunction<ShuttleJob> value) {
        int sum = 0;
        for (ShuttleJob job : jobs) sum += value.applyAsInt(job);
        return sum;
    }

    /** Sum a contribution over the jobs shuttles are carrying. */
    private int sumRiding(ToIntFunction<ShuttleJob> value) {
        int sum = 0;
        for (Shuttle shuttle : shuttles()) {
            for (var load : shuttle.loads) sum += value.applyAsInt(load.job);
        }
        return sum;
    }

    /** What a job holds for a terminal and item. */
    private static int amountFor(ShuttleJob job, BlockPos terminal, ItemKey key) {
        return job instanceof PickJob pick && pick.terminal().equals(terminal) && pick.key().equals(key)
            ? pick.amount() : 0;
    }

    /** Amount queued for a terminal and item. */
    public int queuedAmount(BlockPos terminal, ItemKey key) {
        return sumQueued(job -> amountFor(job, terminal, key));
    }

    /** Amount riding shuttles for a terminal and item. */
    public int ridingAmount(BlockPos terminal, ItemKey key) {
        return sumRiding(job -> amountFor(job, terminal, key));
    }

    /** Drop a request's queued picks, releasing their locks. */
    public void removeQueued(int requestId) {
        jobs.removeIf(job -> {
            if (job instanceof PickJob pick && pick.requestId() == requestId) {
                // Each pick's locks are released as it leaves.
                host.releaseLocks(pick.id(), blocksOf(pick));
                return true;
            }
            return false;
        });
    }

    /** Drop the picks from one source that are queued or not yet loaded. */
    public List<PickJob> dropPicksFrom(BlockPos source) {
        List<PickJob> dropped = new ArrayList<>();
        jobs.removeIf(job -> {
            if (job instanceof PickJob pick && pick.source().equals(source)) {
                dropped.add(pick);
                return true;
            }
            return false;
        });
        for (Shuttle shuttle : shuttles()) {
            // Only loads still on the way to the source with nothing loaded are taken back; loaded
            // cargo carries on.
            if (shuttle.leg != Leg.TO_SOURCE) continue;
            boolean any = shuttle.loads.removeIf(load -> {
                if (load.job instanceof PickJob pick && pick.source().equals(source)
                        && load.cargo.isEmpty()) {
                    dropped.add(pick);
                    return true;
                }
                return false;
            });
            // A shuttle left without loads turns home.
            if (any && !shuttle.busy()) goHome(shuttle);
        }
        // Locks are not released here; the dropped picks go back to the caller.
        syncPending |= !dropped.isEmpty();
        return dropped;
    }

    /** The blocks a job holds locks at. */
    static List<BlockPos> blocksOf(ShuttleJob job) {
        return switch (job) {
            case PickJob pick -> List.of(pick.source(), pick.terminal());
            case PutAwayJob putAway -> List.of(putAway.station(), putAway.target());
            default -> List.of();
        };
    }

    /** Release every lock a load holds. */
    private void releaseLoad(Shuttle.Load load) {
        List<BlockPos> at = new ArrayList<>(blocksOf(load.job));
        at.addAll(load.stops);
        if (!at.isEmpty()) host.releaseLocks(load.job.id(), at);
    }

    /** A put-away for the station and item that is not loaded yet, if any. */
    public Optional<PutAwayJob> openPutAway(BlockPos station, ItemKey key) {
        for (ShuttleJob job : jobs) {
            if (job instanceof PutAwayJob putAway && putAway.station().equals(station) && putAway.key().equals(key)) {
                return Optional.of(putAway);
            }
        }
        // Queued jobs come first, then loads riding to the station with nothing loaded yet.
        for (Shuttle shuttle : shuttles()) {
            if (shuttle.leg != Leg.TO_SOURCE) continue;
            for (var load : shuttle.loads) {
                if (load.job instanceof PutAwayJob putAway && putAway.station().equals(station)
                        && putAway.key().equals(key) && load.cargo.isEmpty()) {
                    return Optional.of(putAway);
                }
            }
        }
        return Optional.empty();
    }

    public int queuedPutAways() {
        return sumQueued(job -> job instanceof PutAwayJob ? 1 : 0);
    }

    /** Jobs waiting for a shuttle. */
    public int queued() {
        return jobs.size();
    }

    /** Whether a job is still in flight: waiting, or riding a shuttle. */
    public boolean knows(int jobId) {
        // A job is found in either list, waiting or riding.
        return sumQueued(job -> job.id() == jobId ? 1 : 0) > 0
            || sumRiding(job -> job.id() == jobId ? 1 : 0) > 0;
    }

    /** Jobs riding shuttles. */
    public int riding() {
        return sumRiding(job -> 1);
    }

    // ---------- field runs ----------

    public void requestField(FieldJob job) {
        jobs.add(job);
        syncPending = true;
    }

    public void requestFertilize(FertilizeJob job) {
        jobs.add(job);
        syncPending = true;
    }

    public void requestSupply(SupplyJob job) {
        jobs.add(job);
        syncPending = true;
    }

    /** Whether a resupply of the head is queued or running. */
    public boolean hasSupplyJob(BlockPos head) {
        // A running supply is found by the shuttle's supply state, not by its loads.
        return sumQueued(job -> job instanceof SupplyJob supply && supply.head().equals(head) ? 1 : 0) > 0
            || findShuttle(shuttle -> shuttle.supply != null && shuttle.supply.head.equals(head)) != null;
    }

    /** Whether a warehouse shuttle can reach the head. */
    public boolean supplyReachable(BlockPos head) {
        return reachable(fieldRuns.headRails(head), JobNeeds.WAREHOUSE);
    }

    /** Whether a shuttle fit for the needs can reach a rail set from its home. */
    private boolean reachable(Set<NodePos> rails, JobNeeds needs) {
        if (rails.isEmpty()) return false;
        for (Garage garage : garages.values()) {
            if (garage.home == null) continue;
            for (Shuttle shuttle : garage.shuttles) {
                // Checked per shuttle over its own ways, so liftless shuttles count only where
                // they can go.
                if (needs.fits(shuttle.profile) && !RailPaths.find(
                    garage.home, rails::contains, ways(shuttle)).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFieldShuttles() {
        return hasFieldShuttles(JobNeeds.HARVESTER);
    }

    public boolean hasFieldShuttles(JobNeeds needs) {
        return anyFits(needs);
    }

    public boolean fieldReachable(BlockPos head) {
        return fieldReachable(head, JobNeeds.HARVESTER);
    }

    public boolean fieldReachable(BlockPos head, JobNeeds needs) {
        return reachable(fieldRuns.fieldRails(head), needs);
    }

    /** Whether a field job for the head is queued or running. */
    public boolean hasFieldJob(BlockPos head) {
        return sumQueued(job -> job instanceof FieldJob field && field.head().equals(head) ? 1 : 0) > 0
            || harvesting(head) != null;
    }

    /** Whether a fertilize job for the head is queued or running. */
    public boolean hasFertilizeJob(BlockPos head) {
        return sumQueued(job -> job instanceof FertilizeJob fertilize && fertilize.head().equals(head) ? 1 : 0) > 0
            || spreading(head) != null;
    }

    /** The item of the shuttle harvesting the head. */
    public Optional<ItemStack> fieldWorker(BlockPos head) {
        return Optional.ofNullable(harvesting(head)).map(shuttle -> shuttle.item);
    }

    /** The item of the shuttle spreading at the head. */
    public Optional<ItemStack> spreadWorker(BlockPos head) {
        return Optional.ofNullable(spreading(head)).map(shuttle -> shuttle.item);
    }

    private Shuttle harvesting(BlockPos head) {
        return findShuttle(shuttle -> shuttle.run != null && shuttle.run.head.equals(head));
    }

    private Shuttle spreading(BlockPos head) {
        return findShuttle(shuttle -> shuttle.spread != null && shuttle.spread.head.equals(head));
    }

    // ---------- fluid runs ----------

    public void requestFluid(FluidJob job) {
        jobs.add(job);
        syncPending = true;
    }

    /** Whether some tanker reaches the gantry. */
    public boolean tankerReaches(BlockPos gantry) {
        return reachable(host.dockRails(Conversions.toNodePos(gantry)), JobNeeds.TANKER);
    }

    /** The biggest tanker capacity of the railed garages, 0 without a tanker. */
    public int tankerCapacity() {
        int most = 0;
        for (Garage garage : garages.values()) {
            if (garage.home == null) continue;
            for (Shuttle shuttle : garage.shuttles) {
                if (JobNeeds.TANKER.fits(shuttle.profile)) {
                    // Only railed garages count.
                    most = Math.max(most, shuttle.profile.fluidCapacity());
                }
            }
        }
        return most;
    }

    /** Whether a fluid job from the source is queued or riding. */
    public boolean hasFluidRun(TankRef source) {
        ToIntFunction<ShuttleJob> from = job -> job instanceof FluidJob fluid && fluid.sourceRef().equals(source) ? 1 : 0;
        return sumQueued(from) > 0 || sumRiding(from) > 0;
    }

    /** Whether fluid is promised to a tank. */
    public boolean hasFluidRunTo(TankRef target) {
        // An array holds the flag, since the lambda cannot assign a local.
        boolean[] any = {false};
        forIncoming(target, (key, amount) -> any[0] = true);
        return any[0];
    }

    /** Any fluid job touching a gantry, by source or target. */
    public boolean hasFluidRunAt(BlockPos gantry) {
        if (sumQueued(job -> job instanceof FluidJob fluid
            && (fluid.source().equals(gantry) || fluid.target().equals(gantry)) ? 1 : 0) > 0) {
            return true;
        }
        for (Shuttle shuttle : shuttles()) {
            for (var load : shuttle.loads) {
                if (load.job instanceof FluidJob fluid && (fluid.source().equals(gantry)
                    || load.fluidTarget != null && load.fluidTarget.gantry().equals(gantry))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fluid still to be drawn from a source: queued, and by tankers on their way there. */
    public int fluidQueuedFrom(TankRef source) {
        int sum = sumQueued(job -> job instanceof FluidJob fluid && fluid.sourceRef().equals(source) ? fluid.amount() : 0);
        for (Shuttle shuttle : shuttles()) {
            for (var load : shuttle.loads) {
                if (load.job instanceof FluidJob fluid && fluid.sourceRef().equals(source)
                    && shuttle.leg == Leg.TO_SOURCE) {
                    // A tanker still heading out counts what it can take: 8000 asked with 4000
                    // capacity counts 4000. Loaded tankers count nothing here.
                    sum += Math.min(fluid.amount(), shuttle.profile.fluidCapacity());
                }
            }
        }
        return sum;
    }

    /** Fluid already promised to a tank. */
    public int fluidIncomingTo(TankRef target) {
        int[] sum = {0};
        forIncoming(target, (key, amount) -> sum[0] += amount);
        return sum[0];
    }

    /** The key promised to a tank. */
    public Optional<FluidChannelNetwork.FluidKey> fluidIncomingKey(TankRef target) {
        // The first seen wins.
        List<FluidChannelNetwork.FluidKey> keys = new ArrayList<>();
        forIncoming(target, (key, amount) -> keys.add(key));
        return keys.stream().findFirst();
    }

    /** The promises to a tank: queued jobs by their amount, riding tankers by what they carry. */
    private void forIncoming(TankRef target, ObjIntConsumer<FluidChannelNetwork.FluidKey> each) {
        for (ShuttleJob job : jobs) {
            // A queued job counts its full amount.
            if (job instanceof FluidJob fluid && fluid.targetRef().equals(target)) {
                each.accept(fluid.key(), fluid.amount());
            }
        }
        for (Shuttle shuttle : shuttles()) {
            for (var load : shuttle.loads) {
                if (load.job instanceof FluidJob fluid && target.equals(load.fluidTarget)) {
                    // Before loading the tanker counts what it can take,
                    // afterwards what it actually carries.
                    int amount = shuttle.leg == Leg.TO_SOURCE
                        ? Math.min(fluid.amount(), shuttle.profile.fluidCapacity())
                        : load.fluid.getAmount();
                    each.accept(fluid.key(), amount);
                }
            }
        }
    }

    // ---------- tick ----------

    public void tick() {
        // While assignWait counts down after a restore, no jobs are handed out. Out of power, the
        // queue just waits.
        if (assignWait > 0) {
            assignWait--;
        } else if (!host.noPower()) {
            assignJobs();
        }
        // A room change forces the retry on the next tick instead of waiting out
        // STRAND_RETRY_TICKS.
        if (++strandTimer >= STRAND_RETRY_TICKS || roomChanged) {
            strandTimer = 0;
            roomChanged = false;
            retryStranded();
        }
        updateStrandedLamps();
        // Lifts tick first and traffic() runs before the shuttles, so every shuttle drives with
        // this tick's room and leader.
        boolean moving = lifts.tick();
        traffic();
        for (Garage garage : garages.values()) {
            boolean out = false;
            for (Shuttle shuttle : garage.shuttles) {
                moving |= tickShuttle(shuttle);
                out |= shuttle.out();
            }
            // stateChanged fires on every tick while any shuttle of the garage is out, not only on
            // changes.
            if (out) host.stateChanged(garage.pos);
        }
        // The host hears every tick while jobs wait, and once more on the tick the queue empties.
        if (!jobs.isEmpty() || jobs.size() != lastQueueSize) {
            lastQueueSize = jobs.size();
            host.queueChanged();
        }
        // An idle fleet sends nothing; changes ride the dirty flag.
        if ((moving || wasMoving || syncPending) && (++syncTimer >= SYNC_INTERVAL || syncPending)) {
            syncTimer = 0;
            syncPending = false;
            send();
        }
        wasMoving = moving;
    }

    /**
     * One shuttle for one tick: restore, stop and handover timers, the lift
     * ride, the garage door, then driving.
     *
     * @return whether the shuttle moved this tick.
     */
    private boolean tickShuttle(Shuttle shuttle) {
        if (shuttle.restoring != null) {
            tickRestore(shuttle);
            return false;
        }
        // Wait until the chunks of the current and next node are loaded.
        if (shuttle.motion != null && !shuttle.riding && !nextLoaded(shuttle.motion)) {
            return false;
        }
        if (shuttle.motion == null) return false;
        // stopAt is compared by identity with the motion. Any new motion, from a reroute, recall
        // or broken lift, counts as leaving the stop.
        if (shuttle.stop > 0 && shuttle.stopAt != shuttle.motion) {
            // The motion changed away from the stop: let go of it.
            shuttle.stop = 0;
            endPumping(shuttle);
        }
        if (shuttle.stop > 0) {
            // The end of the countdown calls arrive again; holdForStop then finds stopAt equal to
            // the motion, clears it and lets the work happen.
            if (--shuttle.stop == 0) arrive(shuttle);
            return false;
        }
        if (shuttle.handover > 0) {
            if (--shuttle.handover == 0) shuttle.handedOver = true;
            // A handover counts as movement, so the syncs keep going while it runs.
            return true;
        }
        if (shuttle.riding) {
            // rideOver false means the ride goes on; the tick still counts as movement.
            if (!lifts.rideOver(shuttle)) return true;
            if (shuttle.motion.arrived()) {
                arrive(shuttle);
                return true;
            }
        }
        if (shuttle.motion.arrived()) {
            // An idle shuttle that stands arrived has nothing to work; only busy ones are sent
            // into arrive here.
            if (shuttle.busy()) {
                arrive(shuttle);
            }
            return false;
        }
        if (waitForDoor(shuttle)) {
            return false;
        }
        // No room behind the car ahead: stand still.
        if (shuttle.room < MIN_STEP && !shuttle.inRing()) {
            // Ring members never stop here; they take the ring's speed instead of their own room.
            shuttle.speedFor = shuttle.motion;
            shuttle.speed = 0.0;
            return false;
        }
        boolean wasHeld = shuttle.motion.held();
        // pay runs before lifts.mayStart. When the lift then refuses, the payment stays recorded
        // in paidFor and paidThrough, so the retry on a later tick is not charged again.
        boolean done = shuttle.motion.advance(drive(shuttle), index ->
            pay(shuttle, index) && lifts.mayStart(shuttle, index));
        if (shuttle.motion.held()) shuttle.speed = 0.0;
        noteMove(shuttle);
        lifts.observe(shuttle, shuttle.motion.currentNode());
        // A change in the held state is sent at once, not at the next interval.
        if (wasHeld != shuttle.motion.held()) syncPending = true;
        if (done) arrive(shuttle);
        return true;
    }

    /**
     * A shuttle leaving its garage waits for the door first, once per motion.
     *
     * @return whether the shuttle must still wait.
     */
    private boolean waitForDoor(Shuttle shuttle) {
        if (shuttle.doorFor != shuttle.motion) {
            // A new motion clears the old count; only a motion leaving the garage starts a wait.
            shuttle.door = 0;
            if (!shuttle.leavingGarage()) return false;
            shuttle.doorFor = shuttle.motion;
            shuttle.door = ShuttlesStatsManager.INSTANCE.doorTicks();
            syncPending = true;
        }
        // doorTicks 3 holds the shuttle for 3 ticks; it drives on the next.
        if (shuttle.door == 0) return false;
        shuttle.door--;
        return true;
    }

    // ---------- assignment ----------

    /** Hand out the queue in order: the nearest free shuttle wins. */
    private void assignJobs() {
        if (jobs.isEmpty()) return;
        // The pass walks a copy. The real queue loses its taken jobs only after the pass, so
        // batching can still look ahead into the later jobs.
        List<ShuttleJob> queue = new ArrayList<>(jobs);
        // Taken jobs are identities: equal put-aways are equal records.
        Set<ShuttleJob> taken = identitySet();
        // Jobs no shuttle can reach, turned down after the pass.
        List<ShuttleJob> refused = new ArrayList<>();
        // Needs whose fitting shuttles are all out wait this pass.
        Set<JobNeeds> waiting = new HashSet<>();
        for (int i = 0; i < queue.size(); i++) {
            ShuttleJob job = queue.get(i);
            // Jobs already batched onto an earlier shuttle and jobs whose needs wait this pass are
            // skipped. Picks wait until the host says they may go.
            if (taken.contains(job) || waiting.contains(job.needs()) || !ready(job)) continue;
            List<Shuttle> free = freeShuttles(job.needs());
            // anyFits counts railed garages even when paused or all busy, so a job waits only
            // while some fitting shuttle exists at all.
            if (free.isEmpty() && anyFits(job.needs())) {
                // Every fitting shuttle is out: wait, don't refuse.
                waiting.add(job.needs());
                continue;
            }
            // An empty free list here means no railed garage has a fitting shuttle; the route
            // stays null and the job is turned down.
            Route route = free.isEmpty() ? null : nearest(free, firstGoals(job));
            // A refused job is taken as well, so it leaves the queue after the pass.
            taken.add(job);
            if (route == null) {
                // Field jobs are dropped without a refusal.
                if (!job.needs().field()) refused.add(job);
            } else {
                dispatch(route, job, queue.subList(i + 1, queue.size()), taken);
            }
        }
        // Refused jobs are always taken too, so there is nothing to refuse either.
        if (taken.isEmpty()) return;
        jobs.removeIf(taken::contains);
        for (ShuttleJob job : refused) {
            // Refusals come after the removal, so the queue no longer holds these jobs when the
            // host is told.
            refuse(job);
        }
    }

    private boolean ready(ShuttleJob job) {
        return !(job instanceof PickJob pick) || host.readyToSend(pick);
    }

    /** The cheapest route of a free shuttle to any of the goals. */
    private Route nearest(List<Shuttle> free, Set<NodePos> goals) {
        // No goals, as for a container no rail touches, gives no route, and the job is refused.
        if (goals.isEmpty()) return null;
        Route best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (Shuttle shuttle : free) {
            NodePos from = shuttle.motion.currentNode();
            // The planned shuttle's own car is left out of the traffic load, so it does not slow
            // its own route.
            RailCosts.Search<NodePos> search = costsFrom(List.of(from), ways(shuttle), goals::contains, shuttle);
            Optional<NodePos> goal = search.cheapest(goals::contains);
            // Strict less-than: on equal cost the earlier shuttle wins, the earlier adopted garage
            // first, then the lower slot.
            if (goal.isPresent() && search.costTo(goal.get()) < bestCost) {
                bestCost = search.costTo(goal.get());
                best = new Route(shuttle, search.pathTo(goal.get()));
            }
        }
        return best;
    }

    /** Cheapest ways over the rails with the travel weights and the traffic load counted in. */
    public RailCosts.Search<NodePos> costsFrom(Collection<NodePos> starts) {
        return costsFrom(starts, host::travelNeighbours, node -> false);
    }

    public RailCosts.Search<NodePos> costsFrom(
        Collection<NodePos> starts,
        Function<NodePos, ? extends Collection<NodePos>> ways
    ) {
        return costsFrom(starts, ways, node -> false);
    }

    /** Cheapest ways with a predicate that cuts the search. */
    RailCosts.Search<NodePos> costsFrom(
        Collection<NodePos> starts,
        Function<NodePos, ? extends Collection<NodePos>> ways,
        Predicate<NodePos> stopAt
    ) {
        return costsFrom(starts, ways, stopAt, null);
    }

    /** The search with one shuttle's own car left out of the traffic load. */
    private RailCosts.Search<NodePos> costsFrom(
        Collection<NodePos> starts,
        Function<NodePos, ? extends Collection<NodePos>> ways,
        Predicate<NodePos> stopAt,
        Shuttle planned
    ) {
        TravelWeights weights = ShuttlesStatsManager.INSTANCE.travelWeights();
        TravelWeights.Lifts lifts = liftLoads(weights);
        Map<ShuttleTraffic.Step, Double> traffic = trafficLoads(planned);
        // Without traffic the step cost skips the map lookup.
        if (traffic.isEmpty()) {
            return RailCosts.search(starts, ways, (prev, a, b) -> weights.step(prev, a, b, lifts), stopAt);
        }
        // Traffic is looked up per directed step from a to b; a step no car loads adds nothing.
        return RailCosts.search(starts, ways, (prev, a, b) -> weights.step(prev, a, b, lifts)
            + traffic.getOrDefault(new ShuttleTraffic.Step(a, b), 0.0), stopAt);
    }

    /** Traffic load per step from the other shuttles on the rails. */
    private Map<ShuttleTraffic.Step, Double> trafficLoads(Shuttle planned) {
        List<ShuttleTraffic.Car> cars = new ArrayList<>();
        for (Shuttle shuttle : shuttles()) {
            // Parked shuttles and stranded ones that arrived add no load.
            if (shuttle != planned && onRails(shuttle)) cars.add(car(shuttle));
        }
        return ShuttleTraffic.stepLoads(cars, ShuttlesStatsManager.INSTANCE.trafficPerShuttle());
    }

    /**
     * Cheapest path from a node over a shuttle's ways, with the traffic
     * load counted in.
     *
     * @param goal the route ends at the first node matching it.
     * @return the node path, empty without one.
     */
    List<NodePos> path(Shuttle shuttle, NodePos from, Predicate<NodePos> goal) {
        // A start that already meets the goal gives a one-node path, not an empty one, so callers
        // can tell it from no way.
        if (goal.test(from)) return List.of(from);
        RailCosts.Search<NodePos> search = costsFrom(List.of(from), ways(shuttle), goal, shuttle);
        return search.pathToCheapest(goal);
    }

    /**
     * Lift weights read the live cars: their position and calls, plus the
     * busy shuttles whose remaining path passes the shaft.
     */
    private TravelWeights.Lifts liftLoads(TravelWeights weights) {
        Map<Shafts.Shaft, Integer> planned = new HashMap<>();
        for (Shuttle shuttle : shuttles()) {
            if (!shuttle.busy() || shuttle.motion == null) continue;
            // A way crossing two shafts counts for both of them, each once.
            Set<Shafts.Shaft> passed = new HashSet<>();
            for (NodePos node : shuttle.motion.remaining()) {
                Shafts.Shaft shaft = host.shaftOf(node);
                // planned counts shuttles, not nodes: a busy shuttle whose path passes five nodes
                // of one shaft adds 1.
                if (shaft != null && passed.add(shaft)) planned.merge(shaft, 1, Integer::sum);
            }
        }
        return new TravelWeights.Lifts() {
            @Override
            public Shafts.Shaft shaftOf(NodePos node) {
                return host.shaftOf(node);
            }

            @Override
            public double waitAt(Shafts.Shaft shaft, int floorY) {
                LiftCar car = lifts.car(Conversions.toBlockPos(shaft.bottom()));
                // Without a car, the car counts as standing at the floor with no calls.
                double carY = car == null ? floorY : car.y();
                int calls = car == null ? 0 : car.calls().size();
                // The wait sees the car's calls plus the planned passes: 2 calls and 3 busy
                // shuttles crossing the shaft count as 5.
                return weights.liftWait(carY, floorY, calls + planned.getOrDefault(shaft, 0));
            }
        };
    }

    /**
     * Send a shuttle on a job. Field jobs start their runs; other jobs take
     * waiting same-way jobs along up to the shuttle's stacks.
     */
    private void dispatch(Route route, ShuttleJob job, List<ShuttleJob> later, Set<ShuttleJob> taken) {
        Shuttle shuttle = route.shuttle();
        // The job's load goes in before batch() runs, which reads the shuttle's lead and its load
        // count.
        shuttle.loads.add(new Shuttle.Load(job));
        syncPending = true;
        if (job instanceof FieldJob field) {
            fieldRuns.startRun(shuttle, field);
            // Field jobs return before the leg and motion below are set, and take no batch.
            return;
        }
        if (job instanceof FertilizeJob fertilize) {
            fieldRuns.startSpread(shuttle, fertilize);
            return;
        }
        if (job instanceof SupplyJob supply) {
            fieldRuns.startSupply(shuttle, supply);
            return;
        }
        List<ShuttleJob> rest = new ArrayList<>();
        for (ShuttleJob next : later) {
            // later still holds jobs batched onto other shuttles earlier in this pass; taken
            // filters them out.
            if (!taken.contains(next)) rest.add(next);
        }
        for (ShuttleJob extra : batch(shuttle, rest)) {
            taken.add(extra);
            shuttle.loads.add(new Shuttle.Load(extra));
        }
        // The route was searched from the shuttle's current node, so the new motion starts where
        // it stands.
        shuttle.leg = Leg.TO_SOURCE;
        shuttle.motion = new ShuttleMotion(route.path());
    }

    /** Jobs that may ride along with the lead, up to the free stacks. */
    private List<ShuttleJob> batch(Shuttle shuttle, List<ShuttleJob> queue) {
        // With 4 stacks and the lead loaded, room is 3: up to three more jobs ride along.
        int room = shuttle.profile.stacks() - shuttle.loads.size();
        ShuttleJob lead = shuttle.lead();
        List<ShuttleJob> batch = new ArrayList<>();
        if (room <= 0 || lead == null) return batch;
        // CargoBatch.take gives indices into queue, so the list must stay unchanged until they are
        // read.
        for (int i : CargoBatch.take(queue, job ->
            lead.sameWay(job) && job.needs().fits(shuttle.profile) && ready(job), room)) {
            batch.add(queue.get(i));
        }
        return batch;
    }

    /** Fill a shuttle's free stacks from the queue. */
    private void topUp(Shuttle shuttle) {
        // topUp works on the live queue; the identity set removes exactly the batched jobs, not
        // equal records still waiting.
        List<ShuttleJob> extra = batch(shuttle, new ArrayList<>(jobs));
        if (extra.isEmpty()) return;
        Set<ShuttleJob> taken = identitySet();
        taken.addAll(extra);
        jobs.removeIf(taken::contains);
        for (ShuttleJob job : extra) {
            shuttle.loads.add(new Shuttle.Load(job));
        }
    }

    /** Idle shuttles of active railed garages that fit the needs. */
    private List<Shuttle> freeShuttles(JobNeeds needs) {
        List<Shuttle> free = new ArrayList<>();
        for (Garage garage : garages.values()) {
            if (garage.home == null || !garage.active) continue;
            for (Shuttle shuttle : garage.shuttles) {
                // Shuttles in a lift, settling after a restore, or pulling into their garage are
                // left out, as are paused and railless garages.
                if (!shuttle.busy() && shuttle.motion != null && shuttle.lift == null
                    && shuttle.restoring == null && !pullingIn(shuttle) && needs.fits(shuttle.profile)) {
                    free.add(shuttle);
                }
            }
        }
        return free;
    }

    /** Whether a shuttle is pulling into its garage. */
    private static boolean pullingIn(Shuttle shuttle) {
        ShuttleMotion motion = shuttle.motion;
        // Only while driving a path that ends inside its own garage; GarageShutter decides from
        // the path length, the position along it and the top speed.
        return shuttle.garage.home != null && !motion.arrived()
            && motion.end().equals(shuttle.garage.inside)
            && GarageShutter.pullingIn(
                motion.path().size(), motion.segment() + motion.progress(), topSpeed(shuttle));
    }

    /** Top speed: the ring's speed in a ring, else the profile's. */
    private static double topSpeed(Shuttle shuttle) {
        return shuttle.inRing() ? shuttle.ringSpeed : shuttle.profile.speed();
    }

    /** Turn a waiting job down and release its locks. */
    private void refuse(ShuttleJob job) {
        // A refused pick is reported as loaded with 0 items.
        if (job instanceof PickJob pick) host.pickLoaded(pick, 0);
        List<BlockPos> blocks = blocksOf(job);
        if (!blocks.isEmpty()) host.releaseLocks(job.id(), blocks);
    }

    // ---------- arrivals ----------

    private void arrive(Shuttle shuttle) {
        // A stranded shuttle that arrives stays put.
        if (shuttle.leg == Leg.STRANDED) {
            // A stranded arrival only marks the shuttle in its garage; the cargo stays aboard
            // until retryStranded.
            shuttle.inGarage = true;
            syncPending = true;
            return;
        }
        if (!shuttle.busy()) {
            // An idle arrival parks, which clears loads and any field run.
            park(shuttle);
            syncPending = true;
            return;
        }
        // Dwell at the stop before working it.
        if (holdForStop(shuttle)) return;
        // Reached on the second arrival at a stop, or at once on legs without a dwell.
        if (shuttle.lead() instanceof PickJob pick) arrivePick(shuttle, pick);
        else if (shuttle.lead() instanceof PutAwayJob putAway) arrivePutAway(shuttle, putAway);
        else if (shuttle.lead() instanceof FluidJob fluid) arriveFluid(shuttle, fluid);
        else if (shuttle.lead() instanceof FieldJob || shuttle.lead() instanceof FertilizeJob
            || shuttle.lead() instanceof SupplyJob) {
            fieldRuns.arrive(shuttle);
            return;
        }
        syncPending = true;
    }

    /** Start the dwell at a stop; the second arrival at it goes on to work. */
    private boolean holdForStop(Shuttle shuttle) {
        // Which legs dwell, per lead job kind; every other leg works on arrival.
        boolean stops = switch (shuttle.leg) {
            case TO_SOURCE -> shuttle.lead() instanceof PickJob || shuttle.lead() instanceof PutAwayJob
                || shuttle.lead() instanceof FluidJob;
            case TO_TERMINAL -> shuttle.lead() instanceof PickJob;
            case TO_TARGET -> shuttle.lead() instanceof PutAwayJob || shuttle.lead() instanceof PickJob
                || shuttle.lead() instanceof FluidJob;
            case TO_STATION -> shuttle.lead() instanceof FluidJob;
            default -> false;
        };
        if (!stops) return false;
        // The dwell at this stop is over. Clearing the marker lets the next stop dwell again.
        if (shuttle.stopAt == shuttle.motion) {
            shuttle.stopAt = null;
            return false;
        }
        // A tanker dwells only when its gantry is in a fitting mode; otherwise it works at once.
        if (shuttle.lead() instanceof FluidJob fluid) return holdForPump(shuttle, fluid);
        shuttle.stopAt = shuttle.motion;
        // The dwell length depends on the handling tier and the number of loads.
        shuttle.stop = ShuttlesStatsManager.INSTANCE.shuttleTiers()
            .stopTicks(shuttle.profile.handling(), shuttle.loads.size());
        syncPending = true;
        return true;
    }

    /** A tanker dwells and pumps at a gantry whose mode fits the leg. */
    private boolean holdForPump(Shuttle shuttle, FluidJob job) {
        Shuttle.Load load = shuttle.loads.get(0);
        // On TO_TARGET the tank is the load's planned target; on every other leg it is the job's
        // source tank.
        TankRef tank = shuttle.leg == Leg.TO_TARGET ? load.fluidTarget : job.sourceRef();
        GantryMode wanted = switch (shuttle.leg) {
            case TO_SOURCE -> job.sourceMode();
            case TO_TARGET -> tank == null ? null : job.targetMode(tank);
            default -> null;
        };
        Optional<GantryMode> current = tank == null ? Optional.empty() : host.gantryMode(tank.gantry());
        // No gantry, or a different mode: no dwell, and the arrival goes on at once.
        if (current.isEmpty() || wanted != null && current.get() != wanted) {
            return false;
        }
        shuttle.stopAt = shuttle.motion;
        shuttle.stop = ShuttleTiers.workTicks(
            ShuttlesStatsManager.INSTANCE.gantryPumpTicks(), shuttle.profile.handling());
        shuttle.pumping = tank;
        // Only the TO_SOURCE leg draws from the gantry; every other leg pumps into it.
        shuttle.pumpingIntoGantry = shuttle.leg != Leg.TO_SOURCE;
        // With nothing aboard yet, the shown fluid is built from the job's key.
        host.gantryPumping(tank.gantry(), tank.tank(), shuttle.pumpingIntoGantry,
            load.fluid.isEmpty() ? job.key().stack(1000) : load.fluid.copy(), true);
        syncPending = true;
        return true;
    }

    /** Stop pumping at the gantry. */
    private void endPumping(Shuttle shuttle) {
        // A second call does nothing once pumping is cleared.
        if (shuttle.pumping != null) {
            host.gantryPumping(shuttle.pumping.gantry(), shuttle.pumping.tank(), shuttle.pumpingIntoGantry,
                FluidStack.EMPTY, false);
            shuttle.pumping = null;
        }
    }

    /** Load at the source, deliver at the terminal, or store what is left. */
    private void arrivePick(Shuttle shuttle, PickJob lead) {
        switch (shuttle.leg) {
            case TO_SOURCE -> {
                // topUp runs before loading, so jobs batched here load at this same stop.
                topUp(shuttle);
                for (Shuttle.Load load : shuttle.loads) {
                    PickJob job = (PickJob) load.job;
                    load.cargo = host.loadPick(job);
                    // Every load reports its amount, 0 included, before empty loads are dropped.
                    host.pickLoaded(job, load.cargo.getCount());
                }
                // Loads that got nothing let go of their locks.
                dropEmptyLoads(shuttle);
                // Nothing loaded at all: home empty.
                if (!shuttle.busy()) {
                    goHome(shuttle);
                } else if (!go(shuttle, Leg.TO_TERMINAL, host.dockRails(Conversions.toNodePos(lead.terminal())))) {
                    // No way to the terminal: every load is handed over at once, or turns to
                    // storing when its destination is gone.
                    for (Shuttle.Load load : shuttle.loads) {
                        handOverAtOnce(load, (PickJob) load.job);
                    }
                    continueStores(shuttle);
                }
            }
            case TO_TERMINAL, WAITING_ROOM -> {
                // Deliver the loads that have no store stop.
                for (Shuttle.Load load : shuttle.loads) {
                    // Loads with a store stop are worked at that stop instead.
                    if (load.job instanceof PickJob pick && load.stops.isEmpty()) deliver(load, pick);
                }
                continueStores(shuttle);
            }
            case TO_TARGET -> unloadHere(shuttle);
            // On the HOME leg the cargo stays aboard, and what cannot be handed over parks
            // stranded.
            case HOME -> parkWithCargo(shuttle);
            default -> goHome(shuttle);
        }
    }

    /** Hand one pick's cargo to its destination at once, or store it when the destination is gone. */
    private void handOverAtOnce(Shuttle.Load load, PickJob pick) {
        // Only the terminal lock is released; the cargo stays aboard and goes to storage.
        if (host.destinationGone(pick)) {
            host.pickDropped(pick, load.cargo.getCount());
            host.releaseLocks(pick.id(), List.of(pick.terminal()));
            load.storing = true;
            return;
        }
        host.deliverInstant(pick, load.cargo);
        load.cargo = ItemStack.EMPTY;
    }

    private void deliver(Shuttle.Load load, PickJob pick) {
        if (!host.destinationGone(pick)) {
            // deliverTo hands back what did not fit.
            load.cargo = host.deliverTo(pick, load.cargo);
        }
        if (!load.cargo.isEmpty()) {
            // Destination gone or full: the rest is stored instead.
            host.pickDropped(pick, load.cargo.getCount());
            host.releaseLocks(pick.id(), List.of(pick.terminal()));
            load.storing = true;
        }
    }

    /** Load at the station, then store. */
    private void arrivePutAway(Shuttle shuttle, PutAwayJob lead) {
        switch (shuttle.leg) {
            case TO_SOURCE -> {
                topUp(shuttle);
                for (Shuttle.Load load : shuttle.loads) {
                    load.cargo = host.loadPutAway((PutAwayJob) load.job);
                    // Every load turns storing, even one that loaded nothing; continueStores drops
                    // those.
                    load.storing = true;
                }
                continueStores(shuttle);
            }
            case TO_TARGET -> unloadHere(shuttle);
            case HOME -> parkWithCargo(shuttle);
            default -> continueStores(shuttle);
        }
    }

    /** Loads without cargo go, releasing their locks. */
    private void dropEmptyLoads(Shuttle shuttle) {
        shuttle.loads.removeIf(load -> {
            if (load.cargo.isEmpty()) {
                releaseLoad(load);
                return true;
            }
            return false;
        });
    }

    /** The store stop served from the shuttle's end node, or null. */
    private BlockPos stopHere(Shuttle shuttle) {
        NodePos at = shuttle.motion.end();
        for (Shuttle.Load load : shuttle.loads) {
            for (BlockPos stop : load.stops) {
                // Stops are matched by their dock rails, so one node may serve several stops; the
                // first found wins.
                if (host.dockRails(Conversions.toNodePos(stop)).contains(at)) return stop;
            }
        }
        return null;
    }

    private void unloadHere(Shuttle shuttle) {
        // Every load with this stop unloads here, not only the lead's.
        BlockPos stop = stopHere(shuttle);
        for (Shuttle.Load load : shuttle.loads) {
            // remove also takes the stop off the load, so it is not visited twice; a leftover
            // stays aboard for a later stop.
            if (stop != null && load.stops.remove(stop)) {
                load.cargo = host.unloadInto(stop, load.job.id(), load.cargo);
            }
        }
        continueStores(shuttle);
    }

    /**
     * Go on with the cargo: picks not yet stored head to their terminal,
     * storing loads to their next store stop. An empty shuttle goes home;
     * cargo with no stop left strands.
     */
    void continueStores(Shuttle shuttle) {
        // Empty loads leave first, releasing their locks.
        dropEmptyLoads(shuttle);
        if (!shuttle.busy()) {
            shuttle.strandReason = null;
            goHome(shuttle);
            return;
        }
        for (Shuttle.Load load : shuttle.loads) {
            // Loads not storing are picks still owed to their terminal. The first reachable
            // terminal wins; the rest wait for the next arrival.
            if (load.storing || !(load.job instanceof PickJob pick)) continue;
            if (!go(shuttle, Leg.TO_TERMINAL, host.dockRails(Conversions.toNodePos(pick.terminal())))) {
                handOverAtOnce(load, pick);
            } else {
                return;
            }
        }
        // Hand-overs above may have emptied loads.
        dropEmptyLoads(shuttle);
        if (!shuttle.busy()) {
            goHome(shuttle);
            return;
        }
        NodePos at = shuttle.motion.end();
        // At most 16 stops are tried per call, which bounds the loop while the host keeps offering
        // stops that cannot be reached. What is left then strands.
        int guard = 16;
        while (guard-- > 0) {
            for (Shuttle.Load load : shuttle.loads) {
                if (load.storing && load.stops.isEmpty()) {
                    // New stops are asked from the end node, only for storing loads with none
                    // left.
                    load.stops.addAll(host.storeTargets(load.job.id(), load.cargo, Set.of(at), ways(shuttle)));
                }
            }
            Shuttle.Load next = firstWithStop(shuttle);
            if (next == null) break;
            BlockPos stop = next.stops.get(0);
            // The first load with a stop leads, and its first stop is tried.
            if (go(shuttle, Leg.TO_TARGET, host.dockRails(Conversions.toNodePos(stop)))) {
                shuttle.strandReason = null;
                return;
            }
            // Unreachable: release this stop and try the next.
            for (Shuttle.Load load : shuttle.loads) {
                // Every load listing the unreachable stop drops it and its lock.
                if (load.stops.remove(stop)) host.releaseLocks(load.job.id(), List.of(stop));
            }
        }
        // Storing cargo left over strands; anything else heads home.
        if (anyStoring(shuttle)) {
            strand(shuttle);
        } else {
            goHome(shuttle);
        }
    }

    private static Shuttle.Load firstWithStop(Shuttle shuttle) {
        for (Shuttle.Load load : shuttle.loads) {
            if (!load.stops.isEmpty()) return load;
        }
        return null;
    }

    private static boolean anyStoring(Shuttle shuttle) {
        for (Shuttle.Load load : shuttle.loads) {
            if (load.storing && !load.cargo.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Send a shuttle with cargo home stranded; it retries every
     * {@link #STRAND_RETRY_TICKS} ticks. NO_WAY when some container has room
     * for its cargo, NO_ROOM otherwise.
     */
    void strand(Shuttle shuttle) {
        // The reason is refreshed on every call, even when the shuttle already stands stranded.
        shuttle.strandReason = anyRoom(shuttle) ? StrandReason.NO_WAY : StrandReason.NO_ROOM;
        // Already stranded and arrived: the motion stays, only the reason changes.
        if (shuttle.leg == Leg.STRANDED && shuttle.motion.arrived()) return;
        Garage garage = shuttle.garage;
        List<NodePos> homePath = homePath(shuttle, shuttle.motion.end());
        shuttle.leg = Leg.STRANDED;
        // The choice in order: the path home; with no path and no home rail, park where the motion
        // ends; with a home rail, the garage's parked motion.
        shuttle.motion = homePath.isEmpty() ? garage.home == null ? ShuttleMotion.parked(shuttle.motion.end()) : garage.parked() : new ShuttleMotion(homePath);
        // In the garage when the home path has fewer than two nodes and there is a home rail.
        shuttle.inGarage = homePath.size() < 2 && garage.home != null;
        syncPending = true;
    }

    /** Whether some container still has room for one of the shuttle's stacks. */
    private boolean anyRoom(Shuttle shuttle) {
        for (Shuttle.Load load : shuttle.loads) {
            if (load.storing && !load.cargo.isEmpty() && host.anyRoomFor(load.cargo)) return true;
        }
        // A field run's store counts too, since its cargo waits there.
        FieldRun fieldRun = shuttle.fieldRun();
        if (fieldRun != null) {
            for (ItemStack stack : fieldRun.store) {
                if (!stack.isEmpty() && host.anyRoomFor(stack)) return true;
            }
        }
        return false;
    }

    // ---------- strand retries ----------

    /** Room opened: stranded shuttles retry next tick. */
    public void roomChanged() {
        roomChanged = true;
    }

    /** Stranded shuttles that arrived try their stores again. */
    private void retryStranded() {
        for (Shuttle shuttle : shuttles()) {
            // Only stranded shuttles that arrived and are not settling retry; one still driving
            // home waits.
            if (shuttle.leg != Leg.STRANDED || shuttle.motion == null || !shuttle.motion.arrived()
                || shuttle.restoring != null) {
                continue;
            }
            // A field run retries through FieldRuns, which handles its store.
            if (shuttle.fieldRun() != null) fieldRuns.continueStore(shuttle);
            else continueStores(shuttle);
        }
    }

    /** Tell the host when a garage gains or loses stranded shuttles. */
    private void updateStrandedLamps() {
        for (Garage garage : garages.values()) {
            boolean stranded = !strandedOf(garage).isEmpty();
            // The host hears only changes.
            if (stranded != strandedGarages.contains(garage.pos)) {
                if (stranded) strandedGarages.add(garage.pos);
                else strandedGarages.remove(garage.pos);
                host.strandedChanged(garage.pos, stranded);
            }
        }
        // Forgotten garages leave the set without a last call to the host.
        strandedGarages.removeIf(pos -> !garages.containsKey(pos));
    }

    private static List<Shuttle> strandedOf(Garage garage) {
        List<Shuttle> list = new ArrayList<>();
        for (Shuttle shuttle : garage.shuttles) {
            // A stranded shuttle counts only while busy; one without loads shows no lamp.
            if (shuttle.leg == Leg.STRANDED && shuttle.strandReason != null && shuttle.busy()) {
                list.add(shuttle);
            }
        }
        return list;
    }

    /** One stranded shuttle as its garage shows it. */
    public record Stranded(int slot, ItemStack shuttle, ItemStack cargo, StrandReason reason) {
    }

    /** The stranded shuttles of a garage. */
    public List<Stranded> stranded(BlockPos pos) {
        Garage garage = garages.get(pos);
        List<Stranded> list = new ArrayList<>();
        if (garage == null) {
            return list;
        }
        for (Shuttle shuttle : strandedOf(garage)) {
            // A copy of the item goes out.
            list.add(new Stranded(shuttle.slot, shuttle.item.copy(), shuttle.shownCargo(), shuttle.strandReason));
        }
        return list;
    }

    /** The item of the shuttle carrying a job. */
    public Optional<ItemStack> shuttleOnJob(int jobId) {
        for (Shuttle shuttle : shuttles()) {
            for (var load : shuttle.loads) {
                if (load.job.id() == jobId) {
                    // A copy of the item goes out.
                    return Optional.of(shuttle.item.copy());
                }
            }
        }
        return Optional.empty();
    }

    /** Drain at the source, fill at a target, or return the rest to the source. */
    private void arriveFluid(Shuttle shuttle, FluidJob lead) {
        // Pumping at the last stop ends first, on every leg.
        endPumping(shuttle);
        Shuttle.Load load = shuttle.loads.get(0);
        switch (shuttle.leg) {
            case TO_SOURCE -> {
                // Drained only while the gantry is in the job's source mode, and never more than
                // the tanker holds: 8000 asked with 4000 capacity drains 4000.
                if (host.gantryMode(lead.source()).orElse(null) == lead.sourceMode()) {
                    load.fluid = host.drainGantry(
                        lead.source(), lead.sourceTank(), lead.key(), Math.min(lead.amount(), shuttle.profile.fluidCapacity()));
                }
                // Runs even when nothing was drained; an empty tanker then goes home.
                deliverFluid(shuttle, load, lead, lead.source());
            }
            case TO_TARGET -> {
                // A tried target is not visited again.
                TankRef target = load.fluidTarget;
                // Marked tried before filling, so this tank is not planned again for this load.
                load.tried.add(target);
                if (host.gantryMode(target.gantry()).orElse(null) == lead.targetMode(target)) {
                    load.fluid = host.fillGantry(target.gantry(), target.tank(), load.fluid);
                }
                deliverFluid(shuttle, load, lead, target.gantry());
            }
            case TO_STATION -> {
                // The fluid goes back into the source tank, then the tanker goes home with no
                // loads.
                load.fluid = host.fillGantry(lead.source(), lead.sourceTank(), load.fluid);
                // What did not fit stays aboard and is delivered on; an empty tanker goes home.
                deliverFluid(shuttle, load, lead, lead.source());
            }
            // A fluid load arriving home is recalled, which drops the cargo and parks.
            case HOME -> recallShuttle(shuttle);
            default -> goHome(shuttle);
        }
    }

    /** A loaded tanker drives to the next untried target, back to the source, or home. */
    private void deliverFluid(Shuttle shuttle, Shuttle.Load load, FluidJob lead, BlockPos at) {
        // Nothing left aboard: the job is done.
        if (load.fluid.isEmpty()) {
            shuttle.loads.clear();
            goHome(shuttle);
            return;
        }
        // The planned target first, if its gantry mode still fits.
        List<TankRef> order = new ArrayList<>();
        // The planned target leads only while its mode fits; the host's list follows, and tried
        // tanks are skipped.
        if (load.fluidTarget != null && host.gantryMode(load.fluidTarget.gantry()).orElse(null)
            == lead.targetMode(load.fluidTarget)) {
            order.add(load.fluidTarget);
        }
        order.addAll(host.fluidTargets(lead.key(), at));
        for (TankRef next : order) {
            if (!load.tried.contains(next) && go(shuttle, Leg.TO_TARGET, host.dockRails(Conversions.toNodePos(next.gantry())))) {
                load.fluidTarget = next;
                return;
            }
        }
        // No target is reachable: back to the source when the job returns there and its gantry
        // still exists, otherwise home with the loads cleared.
        load.fluidTarget = null;
        if (!lead.returnsToSource() || host.gantryMode(lead.source()).isEmpty()
            || !go(shuttle, Leg.TO_STATION, host.dockRails(Conversions.toNodePos(lead.source())))) {
            shuttle.loads.clear();
            goHome(shuttle);
        }
    }

    // ---------- routing ----------

    /** Path to the first goal of a set over the shuttle's ways. */
    private boolean go(Shuttle shuttle, Leg leg, Set<NodePos> goals) {
        // On false the leg and motion stay as they were, so the caller can try something else.
        if (goals.isEmpty()) {
            return false;
        }
        // Paths start at the motion's end node, the stop just reached.
        List<NodePos> path = path(shuttle, shuttle.motion.end(), goals::contains);
        if (path.isEmpty()) {
            return false;
        }
        shuttle.leg = leg;
        shuttle.motion = new ShuttleMotion(path);
        return true;
    }

    /** The way home; the reversed motion when no path is found. */
    void goHome(Shuttle shuttle) {
        shuttle.leg = Leg.HOME;
        List<NodePos> homePath = homePath(shuttle, shuttle.motion.end());
        // Without a way home, no home rail or no path, the shuttle drives its last path back.
        shuttle.motion = homePath.isEmpty() ? shuttle.motion.reverse() : new ShuttleMotion(homePath);
    }

    // ---------- outages ----------

    /** Park in the slot and forget the loads. */
    void park(Shuttle shuttle) {
        // The lift goes first; a field run's items drop at the garage before the loads are
        // cleared.
        lifts.release(shuttle);
        shuttle.restoring = null;
        endPumping(shuttle);
        dropFieldRun(shuttle);
        shuttle.loads.clear();
        shuttle.leg = Leg.HOME;
        shuttle.motion = shuttle.garage.parked();
        shuttle.inGarage = true;
    }

    /**
     * End a field run and drop its items at the garage.
     *
     * @return whether there was a run.
     */
    private boolean dropFieldRun(Shuttle shuttle) {
        FieldRun fieldRun = shuttle.fieldRun();
        if (fieldRun == null) return false;
        fieldRuns.release(shuttle);
        for (ItemStack stack : fieldRun.everything()) {
            // Every item of the run drops at the garage block.
            Block.popResource(host.level(), shuttle.garage.pos, stack);
        }
        // All three run fields are cleared, whichever one was set.
        shuttle.run = null;
        shuttle.spread = null;
        shuttle.supply = null;
        return true;
    }

    /** Drop a shuttle's cargo at its garage; unloaded jobs on the way to their source queue again. */
    private void dropCargo(Shuttle shuttle) {
        endPumping(shuttle);
        shuttle.strandReason = null;
        // The field run's items are already on the ground; its loads are just cleared.
        if (dropFieldRun(shuttle)) {
            shuttle.loads.clear();
            return;
        }
        List<ShuttleJob> requeue = new ArrayList<>();
        for (Shuttle.Load load : shuttle.loads) {
            boolean loaded = !load.cargo.isEmpty();
            if (loaded) {
                // A pick not yet storing was still owed to its destination, so the host hears
                // those items dropped.
                if (load.job instanceof PickJob pick && !load.storing) {
                    host.pickDropped(pick, load.cargo.getCount());
                }
                Block.popResource(host.level(), shuttle.garage.pos, load.cargo);
                load.cargo = ItemStack.EMPTY;
            }
            // Fluid jobs are neither requeued nor released; blocksOf gives them no locks.
            if (load.job instanceof FluidJob) {
                continue;
            }
            // Only jobs that loaded nothing and were still on the way to their source go back in
            // the queue; the rest release their locks.
            if (!loaded && shuttle.leg == Leg.TO_SOURCE) {
                requeue.add(load.job);
            } else {
                releaseLoad(load);
            }
        }
        requeueFirst(requeue);
        shuttle.loads.clear();
    }

    /** Put jobs back at the front of the queue, keeping their order. */
    private void requeueFirst(List<ShuttleJob> requeue) {
        // Walking backwards with addFirst keeps the order: [a, b] puts b in front, then a, giving
        // a, b ahead of the old queue.
        for (int i = requeue.size() - 1; i >= 0; i--) {
            jobs.addFirst(requeue.get(i));
        }
    }

    /**
     * Park with the cargo aboard. Unloaded jobs on the way to their source
     * queue again, picks hand their cargo over at once, and whatever is
     * left stays aboard stranded.
     */
    private void parkWithCargo(Shuttle shuttle) {
        // A field run is recalled instead, which drops its items at the garage.
        if (shuttle.fieldRun() != null) {
            recallShuttle(shuttle);
            return;
        }
        lifts.release(shuttle);
        endPumping(shuttle);
        shuttle.restoring = null;
        List<ShuttleJob> requeue = new ArrayList<>();
        boolean waiting = shuttle.leg == Leg.TO_SOURCE;
        shuttle.loads.removeIf(load -> {
            if (load.cargo.isEmpty()) {
                // Empty loads leave: back in the queue when the shuttle was still heading to its
                // source, except fluid jobs; otherwise their locks are released.
                if (waiting && !(load.job instanceof FluidJob)) requeue.add(load.job);
                else releaseLoad(load);
                return true;
            }
            if (load.job instanceof PickJob pick && !load.storing) {
                handOverAtOnce(load, pick);
                // A pick whose hand-over emptied it leaves; one whose destination is gone stays,
                // now storing.
                return load.cargo.isEmpty();
            }
            load.storing = true;
            return false;
        });
        requeueFirst(requeue);
        if (!shuttle.busy()) {
            park(shuttle);
            return;
        }
        // The same reason rule as strand().
        shuttle.strandReason = anyRoom(shuttle) ? StrandReason.NO_WAY : StrandReason.NO_ROOM;
        shuttle.leg = Leg.STRANDED;
        Garage garage = shuttle.garage;
        // Without a home rail the shuttle stays where it stands and is not in a garage.
        shuttle.motion = garage.home == null ? ShuttleMotion.parked(shuttle.motion.currentNode()) : garage.parked();
        shuttle.inGarage = garage.home != null;
        syncPending = true;
    }

    // ---------- restore ----------

    /** Whether a node's chunk is loaded. */
    private boolean loaded(NodePos node) {
        return host.level().isLoaded(Conversions.toBlockPos(node));
    }

    /** Whether the shuttle's node and the next one are loaded. */
    private boolean nextLoaded(ShuttleMotion motion) {
        if (!loaded(motion.currentNode())) return false;
        // segment + 1 is read only while not arrived, so it stays inside the path.
        return motion.arrived() || loaded(motion.path().get(motion.segment() + 1));
    }

    /** Whether every node still ahead is loaded. */
    private boolean aheadLoaded(ShuttleMotion motion) {
        for (NodePos node : motion.remaining()) {
            if (!loaded(node)) {
                return false;
            }
        }
        return true;
    }

    /** Settle a restored shuttle until the chunks it needs are loaded. */
    private void tickRestore(Shuttle shuttle) {
        // A field run needs only its own node loaded.
        boolean ready = shuttle.fieldRun() != null ? loaded(shuttle.motion.currentNode())
            : aheadLoaded(shuttle.motion);
        // The restore ends on the tick Settle.tick reports true; resume takes over then.
        if (shuttle.restoring.tick(ready)) {
            shuttle.restoring = null;
            resume(shuttle);
            syncPending = true;
        }
    }

    /** Resume a restored run, routing anew where the saved path no longer holds. */
    private void resume(Shuttle shuttle) {
        if (shuttle.fieldRun() != null) {
            // A field run restarts from standstill at its current node.
            shuttle.motion = ShuttleMotion.parked(shuttle.motion.currentNode());
            fieldRuns.resume(shuttle);
            return;
        }
        // WAITING_ROOM does not survive a restore; the shuttle heads for its terminal again.
        if (shuttle.leg == Leg.WAITING_ROOM) shuttle.leg = Leg.TO_TERMINAL;
        // A stranded shuttle already home, or a saved path every node of which may still be stood
        // on, goes on unchanged.
        if (shuttle.leg == Leg.STRANDED && shuttle.motion.arrived() || pathWhole(shuttle)) return;
        NodePos at = shuttle.motion.currentNode();
        // Off any way no path can start, so it parks with its cargo.
        if (!onWay(shuttle, at)) {
            parkWithCargo(shuttle);
            return;
        }
        Set<NodePos> goals = legGoals(shuttle);
        List<NodePos> path = goals.isEmpty() ? List.of() : path(shuttle, at, goals::contains);
        if (!path.isEmpty()) {
            shuttle.motion = new ShuttleMotion(path);
            return;
        }
        // No way to the store stop: pick new stops from here.
        if (shuttle.leg == Leg.TO_TARGET && !(shuttle.lead() instanceof FluidJob)) {
            // Every load's stops are released, and continueStores picks new ones from this node.
            shuttle.motion = ShuttleMotion.parked(at);
            for (Shuttle.Load load : shuttle.loads) {
                releaseStops(load);
            }
            continueStores(shuttle);
            return;
        }
        List<NodePos> homePath = homePath(shuttle, at);
        if (homePath.isEmpty()) {
            parkWithCargo(shuttle);
            return;
        }
        // A stranded shuttle stays stranded on its way home; every other leg becomes HOME.
        shuttle.leg = shuttle.leg == Leg.STRANDED ? Leg.STRANDED : Leg.HOME;
        shuttle.motion = new ShuttleMotion(homePath);
    }

    /** Release a load's store stops. */
    private void releaseStops(Shuttle.Load load) {
        if (!load.stops.isEmpty()) {
            host.releaseLocks(load.job.id(), load.stops);
            load.stops.clear();
        }
    }

    /** Whether every node still to drive is one the shuttle may stand on. */
    private boolean pathWhole(Shuttle shuttle) {
        for (NodePos node : shuttle.motion.remaining()) {
            if (!onWay(shuttle, node)) {
                return false;
            }
        }
        return true;
    }

    /** Where the current leg should still get to. */
    private Set<NodePos> legGoals(Shuttle shuttle) {
        ShuttleJob lead = shuttle.lead();
        // Home-bound legs and shuttles without a lead aim for the garage node; empty without a
        // home rail.
        if (shuttle.leg == Leg.HOME || shuttle.leg == Leg.STRANDED || lead == null) {
            return shuttle.garage.home == null ? Set.of() : Set.of(shuttle.garage.inside);
        }
        if (shuttle.leg == Leg.TO_SOURCE) {
            return firstGoals(lead);
        }
        BlockPos goal = switch (shuttle.leg) {
            case TO_TERMINAL -> lead instanceof PickJob pick ? pick.terminal() : null;
            case TO_TARGET -> lead instanceof FluidJob ? fluidTargetOf(shuttle) : firstStop(shuttle);
            case TO_STATION -> lead instanceof PutAwayJob putAway ? putAway.station()
                : lead instanceof FluidJob fluid ? fluid.source() : null;
            default -> null;
        };
        // Empty when the leg has no goal for this lead, which sends resume home.
        return goal == null ? Set.of() : host.dockRails(Conversions.toNodePos(goal));
    }

    private static BlockPos firstStop(Shuttle shuttle) {
        Shuttle.Load load = firstWithStop(shuttle);
        return load == null ? null : load.stops.get(0);
    }

    private static BlockPos fluidTargetOf(Shuttle shuttle) {
        TankRef target = shuttle.loads.get(0).fluidTarget;
        return target == null ? null : target.gantry();
    }

    // ---------- persistence ----------

    /** The out shuttles of a garage, saved with their state. */
    public CompoundTag saveGarage(BlockPos pos, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        Garage garage = garages.get(pos);
        if (garage == null) {
            return tag;
        }
        ListTag saved = new ListTag();
        for (Shuttle shuttle : garage.shuttles) {
            // Parked shuttles are not saved; adoptGarage builds them again from the slots.
            if (shuttle.motion != null && shuttle.out()) {
                saved.add(FleetSaves.saveShuttle(shuttle, registries));
            }
        }
        // No "Shuttles" entry at all when none is out.
        if (!saved.isEmpty()) {
            tag.put("Shuttles", saved);
        }
        return tag;
    }

    /** Restore a garage's out shuttles; they settle before they work. */
    public void restoreGarage(BlockPos pos, CompoundTag tag, HolderLookup.Provider registries) {
        Garage garage = garages.get(pos);
        ListTag saved = tag.getListOrEmpty("Shuttles");
        if (garage == null || saved.isEmpty()) {
            return;
        }
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompoundOrEmpty(i);
            Shuttle shuttle = garage.inSlot(FleetSaves.slotOf(entry));
            // A shuttle already out runs here; the saved state does not overwrite it.
            if (shuttle == null || shuttle.out()) {
                continue;
            }
            if (FleetSaves.restoreShuttle(shuttle, entry, registries)) {
                // Lift, stop, drive, payment and pumping state is reset whatever the save held.
                lifts.release(shuttle);
                shuttle.stop = 0;
                shuttle.stopAt = null;
                shuttle.speed = 0.0;
                shuttle.speedFor = null;
                shuttle.paidFor = null;
                shuttle.paidThrough = -1;
                shuttle.pumping = null;
                // A stranded shuttle that had arrived parks in its garage.
                if (shuttle.leg == Leg.STRANDED && shuttle.motion.arrived() && garage.home != null) {
                    shuttle.motion = garage.parked();
                }
                // In the garage only while the motion stands at its very start on the garage node.
                shuttle.inGarage = shuttle.motion.segment() == 0 && shuttle.motion.progress() == 0.0
                    && shuttle.motion.start().equals(garage.inside);
                // It settles RESTORE_SETTLE_TICKS ticks before it works.
                shuttle.restoring = new Settle(RESTORE_SETTLE_TICKS);
                // The cargo owns its job: a queue copy would send a second
                // shuttle for the same job.
                Set<Integer> carried = new HashSet<>();
                for (Shuttle.Load load : shuttle.loads) carried.add(load.job.id());
                jobs.removeIf(job -> carried.contains(job.id()));
            }
        }
        // Set even when no entry matched a shuttle, so assignment pauses after every non-empty
        // restore.
        assignWait = RESTORE_SETTLE_TICKS;
        syncPending = true;
    }

    /** The waiting queue in order. */
    public ListTag saveQueue(HolderLookup.Provider registries) {
        return FleetSaves.saveJobs(jobs, registries);
    }

    /**
     * Take the waiting queue back: a job already known, waiting or riding
     * a shuttle, is not added again.
     */
    public void restoreQueue(ListTag saved, HolderLookup.Provider registries) {
        List<ShuttleJob> restored = FleetSaves.loadJobs(saved, registries);
        if (restored.isEmpty()) return;
        for (ShuttleJob job : restored) {
            // knows also skips jobs riding restored shuttles, so restoreGarage and restoreQueue
            // may run in either order.
            if (!knows(job.id())) jobs.add(job);
        }
        // Only a non-empty saved queue pauses assignment.
        assignWait = RESTORE_SETTLE_TICKS;
        syncPending = true;
    }

    /** Drop every waiting job. */
    public void clearQueue() {
        jobs.clear();
    }

    // ---------- lifts and commands ----------

    /** Hand the current shafts to the lifts. */
    public void refreshShafts(List<Shafts.Shaft> shafts) {
        lifts.refresh(shafts);
        syncPending = true;
    }

    /** Send an idle shuttle along a given path. */
    public boolean sendAlong(BlockPos garagePos, int slot, List<NodePos> path) {
        Garage garage = garages.get(garagePos);
        Shuttle shuttle = garage == null ? null : garage.inSlot(slot);
        if (shuttle == null || shuttle.busy() || path.isEmpty()) {
            return false;
        }
        // Sent without a job on the HOME leg, so it parks when the path ends.
        shuttle.leg = Leg.HOME;
        shuttle.motion = new ShuttleMotion(path);
        syncPending = true;
        return true;
    }

    public LiftCar lift(BlockPos bottom) {
        return lifts.car(bottom);
    }

    /** A lift broke: its shuttles drop their cargo and head home. */
    void liftBroken(BlockPos bottom) {
        for (Garage garage : garages.values()) {
            for (Shuttle shuttle : garage.shuttles) {
                // A shuttle crossing into or out of the car is left alone.
                if (!bottom.equals(shuttle.lift) || shuttle.crossing) continue;
                lifts.release(shuttle);
                // As in recallShuttle, the cargo is dropped while the old leg still stands, since
                // dropCargo requeues unloaded jobs only on a TO_SOURCE leg.
                dropCargo(shuttle);
                shuttle.leg = Leg.HOME;
                NodePos at = shuttle.motion == null ? null : shuttle.motion.currentNode();
                // Without a motion, or standing off any way, no home path is searched.
                List<NodePos> path = at != null && onWay(shuttle, at) ? homePath(shuttle, at) : List.of();
                // No way home: park in the slot.
                if (path.isEmpty()) park(shuttle);
                else shuttle.motion = new ShuttleMotion(path);
                syncPending = true;
            }
        }
    }

    /**
     * Pays for a segment before it starts. A shaft ride is paid as a
     * whole, together with the step into the shaft.
     *
     * @param index which segment drives next.
     * @return whether the shuttle may drive it.
     */
    private boolean pay(Shuttle shuttle, int index) {
        // paidFor is compared by identity: a new motion, even along the same nodes, pays afresh
        // from its first segment.
        ShuttleMotion motion = shuttle.motion;
        // Segments already paid for are free.
        if (shuttle.paidFor == motion && index <= shuttle.paidThrough) return true;
        List<NodePos> path = motion.path();
        double perBlock = ShuttlesStatsManager.INSTANCE.shuttleFePerBlock();
        long cost;
        int through;
        switch (ShaftSteps.classify(path, index, host::shaftOf)) {
            case ENTER_RIDE -> {
                // Entering at index 3 a ride whose rideEnd is 7 costs one flat step plus a
                // vertical run of 7 - 4 = 3, and segments up to 6 count as paid.
                int end = ShaftSteps.rideEnd(path, index + 1);
                cost = StepPower.segmentCost(false, 1, perBlock)
                    + StepPower.segmentCost(true, end - (index + 1), perBlock);
                // Math.max keeps through at least at index, so the segment being started is always
                // covered even for an empty ride.
                through = Math.max(index, end - 1);
            }
            case RIDE -> {
                int end = ShaftSteps.rideEnd(path, index);
                cost = StepPower.segmentCost(true, end - index, perBlock);
                through = Math.max(index, end - 1);
            }
            default -> {
                cost = StepPower.segmentCost(false, 1, perBlock);
                through = index;
            }
        }
        if (!StepPower.mayStart(host.drawPower(cost))) return false;
        shuttle.paidFor = motion;
        shuttle.paidThrough = through;
        return true;
    }

    /** This tick's step of a driving shuttle. */
    private double drive(Shuttle shuttle) {
        ShuttleMotion motion = shuttle.motion;
        if (motion != shuttle.speedFor) {
            // A new motion starts from standstill.
            shuttle.speedFor = motion;
            shuttle.speed = 0.0;
        }
        // In a ring the ring's speed caps the free speed, and the room is not used.
        shuttle.speed = shuttle.inRing()
            ? Math.min(shuttle.ringSpeed, nextSpeed(shuttle, Double.POSITIVE_INFINITY))
            : nextSpeed(shuttle, shuttle.room);
        // Never below MIN_STEP, so a shuttle cleared to drive always gains a little ground.
        return Math.max(shuttle.speed, MIN_STEP);
    }

    /** The speed a shuttle reaches this tick with the given room ahead. */
    private static double nextSpeed(Shuttle shuttle, double room) {
        ShuttleMotion motion = shuttle.motion;
        // A motion not yet driven starts at 0.
        double speed = motion == shuttle.speedFor ? shuttle.speed : 0.0;
        List<NodePos> path = motion.path();
        // The shorter of the room ahead and the distance ShuttleDrive.toStop finds, which also
        // reads the vertical segments.
        double toStop = Math.min(
            room, ShuttleDrive.toStop(path.size(), motion.segment(), motion.progress(), i -> vertical(path, i)));
        double limit = ShuttleDrive.cornerLimit(
            path.size(), motion.segment(), motion.progress(), i -> corner(path, i), shuttle.profile.cornerSpeed(), shuttle.profile.accel());
        // The corner limit never lifts the speed above the profile's top speed.
        return ShuttleDrive.next(speed, Math.min(shuttle.profile.speed(), limit), shuttle.profile.accel(), toStop);
    }

    /** Note that a shuttle left its garage, and its heading. */
    private void noteMove(Shuttle shuttle) {
        ShuttleMotion motion = shuttle.motion;
        // Not yet past the path's start: still counts as in the garage.
        if (motion.segment() == 0 && motion.progress() == 0.0) return;
        if (shuttle.inGarage) {
            shuttle.inGarage = false;
            syncPending = true;
        }
        List<NodePos> path = motion.path();
        // At segment 0 the heading is that of the first step.
        int to = motion.segment() > 0 ? motion.segment() : 1;
        if (to < path.size()) {
            shuttle.lastHeading = ShuttleTraffic.direction(path.get(to - 1), path.get(to));
        }
    }

    // ---------- traffic ----------

    /** Spacing between the shuttles on the rails. */
    private void traffic() {
        List<Shuttle> onRails = new ArrayList<>();
        List<ShuttleTraffic.Car> cars = new ArrayList<>();
        double gap = ShuttlesStatsManager.INSTANCE.followGap();
        // The window grows with the longest braking distance.
        double window = gap + 1;
        for (Shuttle shuttle : shuttles()) {
            // Follow state is rebuilt each tick; shuttles off the rails keep these defaults.
            shuttle.room = Double.POSITIVE_INFINITY;
            shuttle.leader = -1;
            shuttle.leaderSpeed = 0;
            shuttle.ringSpeed = Double.NaN;
            if (onRails(shuttle)) {
                onRails.add(shuttle);
                cars.add(car(shuttle));
                double top = shuttle.profile.speed();
                // Braking distance v²/2a plus one step, the gap and 1: top speed 0.5, accel 0.05
                // and gap 1 give 2.5 + 0.5 + 1 + 1 = 5. Accel is floored at 1.0e-4 to keep the
                // division finite.
                window = Math.max(window, top * top / (2 * Math.max(shuttle.profile.accel(), 1.0e-4)) + top + gap + 1);
            }
        }
        // A lone car has no one to follow; the window is capped at MAX_WINDOW.
        if (cars.size() > 1) follow(onRails, ShuttleTraffic.limits(cars, gap, Math.min(window, MAX_WINDOW)));
        // Sync when the shown follow state changes.
        for (Shuttle shuttle : onRails) {
            long shown = followKey(shuttle);
            if (shown != shuttle.followShown) {
                shuttle.followShown = shown;
                syncPending = true;
            }
        }
    }

    /**
     * Applies the follow limits: a led shuttle gets its room, chains onto a
     * lift car are freed, and rings drive at their slowest member's speed.
     */
    private void follow(List<Shuttle> onRails, Map<Integer, ShuttleTraffic.Limit> limits) {
        Map<Integer, Shuttle> byId = new HashMap<>();
        // An ordered map: the result must not depend on hash order.
        Map<Integer, Integer> leaderOf = new LinkedHashMap<>();
        Map<Integer, Double> free = new HashMap<>();
        for (Shuttle shuttle : onRails) {
            byId.put(shuttle.id, shuttle);
            ShuttleTraffic.Limit limit = limits.get(shuttle.id);
            // Only driving shuttles are led; one on a lift car with a vertical segment next is not
            // held.
            if (limit == null || !limit.led() || !drives(shuttle) || boardsCar(shuttle)) {
                continue;
            }
            shuttle.room = limit.room();
            shuttle.leader = limit.leader();
            shuttle.leaderSpeed = limit.leaderSpeed();
            double freeSpeed = nextSpeed(shuttle, Double.POSITIVE_INFINITY);
            // Held when the room is below one step, or when it cuts the speed the shuttle would
            // reach free; 1.0e-9 keeps rounding from counting.
            if (shuttle.room < MIN_STEP || nextSpeed(shuttle, shuttle.room) < freeSpeed - 1.0e-9) {
                leaderOf.put(shuttle.id, limit.leader());
                free.put(shuttle.id, freeSpeed);
            }
        }
        // A shuttle on a car whose chain of leaders reaches one calling the
        // same car is not held.
        for (Integer id : new ArrayList<>(leaderOf.keySet())) {
            Shuttle shuttle = byId.get(id);
            // Such a chain would wait on the car this shuttle itself stands on.
            if (onCar(shuttle)
                && ShuttleTraffic.chainReaches(leaderOf, id, other -> callsCar(byId.get(other), shuttle.lift))) {
                shuttle.room = Double.POSITIVE_INFINITY;
                leaderOf.remove(id);
            }
        }
        // Every ring drives at its slowest member's free speed.
        for (List<Integer> ring : ShuttleTraffic.rings(leaderOf)) {
            double speed = Double.POSITIVE_INFINITY;
            for (int id : ring) {
                // Every ring member is in free: leaderOf and free get their entries together.
                speed = Math.min(speed, free.get(id));
            }
            for (int id : ring) {
                Shuttle car = byId.get(id);
                car.ringSpeed = speed;
            }
        }
    }

    /** Out on the rails: not parked, and not a stranded shuttle that arrived. */
    private static boolean onRails(Shuttle shuttle) {
        ShuttleMotion motion = shuttle.motion;
        // An idle shuttle counts while it still drives, such as one going home or sent by
        // sendAlong.
        return motion != null && (shuttle.leg != Leg.STRANDED || !motion.arrived())
            && (shuttle.busy() || !motion.arrived());
    }

    /** Whether the shuttle drives this tick: no restore, stop, handover, ride or door wait. */
    private boolean drives(Shuttle shuttle) {
        return shuttle.restoring == null && shuttle.stop == 0 && shuttle.handover == 0
            && !shuttle.riding && !shuttle.motion.arrived() && !waitsAtDoor(shuttle)
            && nextLoaded(shuttle.motion);
    }

    /** The shuttle waits at its open garage door. */
    private static boolean waitsAtDoor(Shuttle shuttle) {
        return shuttle.door > 0 && shuttle.atOpenDoor();
    }

    /** Inside a lift car and not crossing. */
    private static boolean onCar(Shuttle shuttle) {
        return shuttle.lift != null && shuttle.inside && !shuttle.crossing;
    }

    /** On a car with a vertical segment next. */
    private static boolean boardsCar(Shuttle shuttle) {
        ShuttleMotion motion = shuttle.motion;
        return onCar(shuttle) && !motion.arrived() && vertical(motion.path(), motion.segment());
    }

    /** Whether the shuttle waits outside the given car. */
    private static boolean callsCar(Shuttle shuttle, BlockPos bottom) {
        return shuttle != null && bottom != null && bottom.equals(shuttle.lift)
            && !shuttle.inside && !shuttle.crossing;
    }

    /** The input of a shuttle's follow limit. */
    private ShuttleTraffic.Car car(Shuttle shuttle) {
        ShuttleMotion motion = shuttle.motion;
        // A speed from an earlier motion counts as 0.
        double speed = motion == shuttle.speedFor ? shuttle.speed : 0.0;
        boolean moving = drives(shuttle) && speed > 0.0;
        // A shuttle riding or boarding a car is no obstacle.
        boolean obstacle = !shuttle.riding && !boardsCar(shuttle);
        return new ShuttleTraffic.Car(shuttle.id, order(shuttle), motion.path(), motion.segment(), motion.progress(),
            shuttle.lastHeading, shuttle.insideGarage(), obstacle, moving, speed, shuttle.profile.accel(), shuttle.stop);
    }

    /** The order key of the follow rule: item numbers first, unnumbered shuttles last. */
    private static long order(Shuttle shuttle) {
        OptionalInt number = ShuttleItem.number(shuttle.item);
        // Item numbers are ints, so 1L << 32 plus the id always sorts after them: id 3 gives
        // 4294967299.
        return number.isPresent() ? number.getAsInt() : UNNUMBERED + shuttle.id;
    }

    /** The part of the follow state the client shows. */
    private static long followKey(Shuttle shuttle) {
        if (shuttle.inRing()) return -2;
        boolean held = shuttle.room < Double.POSITIVE_INFINITY;
        // Leader 5, held, leader standing: 5 << 2 | 2 | 1 = 23.
        return (long) shuttle.leader << 2 | (held ? 2 : 0) | (shuttle.leaderSpeed == 0 ? 1 : 0);
    }

    /** Whether a route node is a corner. */
    private static boolean corner(List<NodePos> path, int i) {
        // The first and last nodes of a path are never corners.
        if (i <= 0 || i >= path.size() - 1) {
            return false;
        }
        NodePos a = path.get(i - 1);
        NodePos b = path.get(i);
        NodePos c = path.get(i + 1);
        return ShuttleDrive.corner(a.x(), a.y(), a.z(), b.x(), b.y(), b.z(), c.x(), c.y(), c.z());
    }

    /** Whether a segment rises or sinks. */
    private static boolean vertical(List<NodePos> path, int i) {
        NodePos a = path.get(i);
        NodePos b = path.get(i + 1);
        // i + 1 must be inside the path.
        return a.x() == b.x() && a.z() == b.z() && a.y() != b.y();
    }

    /** One payload per garage to the players tracking its chunk. */
    private void send() {
        for (Garage garage : garages.values()) {
            PacketDistributor.sendToPlayersTrackingChunk(
                host.level(), ChunkPos.containing(garage.pos), new ShuttleSyncPayload(garage.pos, views(garage.pos)));
        }
        lifts.sendAll();
    }

    /** The visible shuttles of one garage for the client. */
    public List<ShuttleView> views(BlockPos garagePos) {
        List<ShuttleView> list = new ArrayList<>();
        Garage garage = garages.get(garagePos);
        if (garage == null) return list;
        for (Shuttle shuttle : garage.shuttles) {
            ShuttleMotion motion = shuttle.motion;
            if (motion == null) continue;
            // Parked idle shuttles and stranded ones that arrived are not shown.
            if ((!shuttle.busy() || shuttle.leg == Leg.STRANDED) && motion.arrived()) continue;
            // Inside its garage behind a closed door: not shown.
            if (shuttle.insideGarage() && !shuttle.atOpenDoor()) continue;
            List<BlockPos> path = new ArrayList<>();
            for (NodePos node : motion.path()) path.add(Conversions.toBlockPos(node));
            // A motion not yet driven shows as standing still.
            boolean still = shuttle.riding || motion.held() || shuttle.stop > 0 || shuttle.handover > 0
                || waitsAtDoor(shuttle) || motion != shuttle.speedFor;
            double top = topSpeed(shuttle);
            ShuttleView.Drive shown = still ? ShuttleView.Drive.STILL
                : new ShuttleView.Drive((float) shuttle.speed, (float) top, (float) shuttle.profile.accel(), (float) shuttle.profile.cornerSpeed());
            Optional<BlockPos> lift = shuttle.riding && shuttle.lift != null
                ? Optional.of(shuttle.lift) : Optional.empty();
            // The lead is sent only with a moving drive.
            list.add(new ShuttleView(path, motion.segment(), (float) motion.progress(), shown, shuttle.shownCargo(), lift, shuttle.item.copy(),
                sightGlass(shuttle), still ? Optional.empty() : lead(shuttle)));
        }
        return list;
    }

    /** Where a following shuttle's room ends: none in rings or without a leader. */
    private static Optional<ShuttleView.Lead> lead(Shuttle shuttle) {
        if (shuttle.inRing() || shuttle.room == Double.POSITIVE_INFINITY) {
            return Optional.empty();
        }
        ShuttleMotion motion = shuttle.motion;
        // The position along the path in segments: segment 2, progress 0.25 and room 1.5 give
        // 3.75.
        return Optional.of(new ShuttleView.Lead((float) (motion.segment() + motion.progress() + shuttle.room),
            (float) shuttle.leaderSpeed));
    }

    /** The sight glass reading of a shuttle, or none when it carries no fluid. */
    private static Optional<ShuttleView.SightGlass> sightGlass(Shuttle shuttle) {
        FluidStack fluid = shuttle.shownFluid();
        int capacity = shuttle.profile.fluidCapacity();
        if (fluid.isEmpty() || capacity <= 0) {
            return Optional.empty();
        }
        // One unit carries only the fluid kind. The fill is a fraction capped at 1: 3000 of 4000
        // gives 0.75.
        return Optional.of(new ShuttleView.SightGlass(fluid.copyWithAmount(1), Math.min(1.0f, (float) fluid.getAmount() / capacity)));
    }

    /** The status line: garages, shuttles, what they do, what waits. */
    public String summary() {
        if (garages.isEmpty()) {
            return "no garages";
        }
        String rail = withoutRail() == 0 ? "" : ", " + withoutRail() + " parked without a rail";
        return garages.size() + " garages, " + size() + " shuttles, " + busy() + " busy, "
            + jobs.size() + " queued (" + queuedPutAways() + " put-aways)" + rail;
    }

    /** Shuttles out of one garage. */
    public int outOf(BlockPos pos) {
        Garage garage = garages.get(pos);
        if (garage == null) return 0;
        int out = 0;
        for (Shuttle shuttle : garage.shuttles) {
            if (shuttle.out()) out++;
        }
        return out;
    }

    /** {@link #outOf} as a slot bit mask; slots from {@link #MASK_SLOTS} up are left out. */
    public int outSlots(BlockPos pos) {
        Garage garage = garages.get(pos);
        if (garage == null) return 0;
        int mask = 0;
        for (Shuttle shuttle : garage.shuttles) {
            // Slots 0 and 3 out give 1 | 8 = 9; slot 15 and up never set a bit.
            if (shuttle.out() && shuttle.slot < MASK_SLOTS) mask |= 1 << shuttle.slot;
        }
        return mask;
    }

    /** The status line of one garage. */
    public String garageSummary(BlockPos garagePos) {
        Garage garage = garages.get(garagePos);
        if (garage == null) return "not in a warehouse";
        int out = 0;
        for (Shuttle shuttle : garage.shuttles) {
            // Counts busy shuttles, where outOf counts out().
            if (shuttle.busy()) out++;
        }
        return garage.shuttles.size() + " shuttles, " + out + " out"
            + (garage.home == null ? ", no rail" : "") + (garage.active ? "" : ", paused");
    }
}
