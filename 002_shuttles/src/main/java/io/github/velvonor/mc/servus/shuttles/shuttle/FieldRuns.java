/*
 * Drives a shuttle through three kinds of run at a field head: a harvest run that harvests, tills
 * and plants the plots in reach of each field rail; a spread run that doses the head's fertilise
 * targets; and a supply run that carries locked stock from racks into the head's buffers. Each run
 * is re-entered through arrive or resume, which dispatch on shuttle.leg and on which run reference
 * is set. The per-kind turn methods (turn, spreadTurn, supplyTurn) then choose the next leg from
 * the run state and the live head. Items that cannot stay aboard collect in the run's store, which
 * continueStore routes to storage stops before handing back to the run kind's turn method. Locks
 * on the head buffer, racks and store stops are recorded in the run's locked collection and freed
 * by release, which endRun calls before sending the shuttle home.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.field.FertilizePlan;
import io.github.velvonor.mc.servus.shuttles.field.FieldCargo;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldRoute;
import io.github.velvonor.mc.servus.shuttles.field.FieldStatus;
import io.github.velvonor.mc.servus.shuttles.field.HarvestStep;
import io.github.velvonor.mc.servus.shuttles.field.HarvesterWork;
import io.github.velvonor.mc.servus.shuttles.field.PlotState;
import io.github.velvonor.mc.servus.shuttles.field.PlotWork;
import io.github.velvonor.mc.servus.shuttles.field.SeedPlan;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.field.SupplyPlan;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The shuttle's time at a field head: the harvest coordinator, the supply
 * runner (refilling the head's seed/fertiliser buffers) and the fertiliser
 * spreader. Runs are runtime state ({@link FieldRun} and its subclasses).
 */
final class FieldRuns {
    /**
     * Supplies path search, parking, homing, strand handling, way checks and sync marking for the
     * shuttle.
     */
    private final ShuttleFleet fleet;
    /**
     * Supplies the level, the rail travel graph, inventory access and the lock bookkeeping keyed
     * by job id.
     */
    private final ShuttleFleet.Host host;

    /**
     * CHANGED means workPlot altered the plot, NOTHING means its plan did nothing, and FULL means
     * the harvest drops would not fit a non-empty cargo, so the plot was left untouched.
     */
    private enum PlotResult { CHANGED, NOTHING, FULL }

    FieldRuns(ShuttleFleet fleet, ShuttleFleet.Host host) {
        this.fleet = fleet;
        this.host = host;
    }

    // === Head access =========================================================

    /** The given head if a shuttle may work it, else null. */
    private FieldHeadBlockEntity servingHead(BlockPos pos) {
        // Null when there is no level, the chunk is not loaded, the block entity is not a field
        // head, or the head's status is anything but SERVING; every run step fetches the head
        // through this, so a head that stops serving is seen on the next step.
        ServerLevel level = host.level();
        if (level == null || !level.isLoaded(pos)) return null;
        if (!(level.getBlockEntity(pos) instanceof FieldHeadBlockEntity head)) return null;
        return head.status() == FieldStatus.SERVING ? head : null;
    }

    /**
     * Keeps only the head's rails the host counts as travel nodes, since only those can be pathed
     * to; a head that is not serving yields an empty, mutable set.
     */
    Set<NodePos> fieldRails(BlockPos headPos) {
        FieldHeadBlockEntity head = servingHead(headPos);
        Set<NodePos> rails = new HashSet<>();
        if (head != null) {
            for (BlockPos rail : head.rails()) {
                NodePos node = Conversions.toNodePos(rail);
                if (host.isTravelNode(node)) rails.add(node);
            }
        }
        return rails;
    }

    /**
     * Returns a one-node set, or an empty set when the head is not serving, has no head rail, or
     * that rail is not a travel node; it is the dock set for goToHead and the origin for stock
     * locking in planSupply.
     */
    Set<NodePos> headRails(BlockPos headPos) {
        FieldHeadBlockEntity head = servingHead(headPos);
        BlockPos rail = head == null ? null : head.headRail();
        if (rail == null || !host.isTravelNode(Conversions.toNodePos(rail))) return Set.of();
        return Set.of(Conversions.toNodePos(rail));
    }

    /**
     * Compares block positions, converting the shuttle's current node; a head without a head rail
     * never counts as reached.
     */
    private static boolean atHead(Shuttle shuttle, FieldHeadBlockEntity head) {
        BlockPos rail = head.headRail();
        return rail != null && rail.equals(Conversions.toBlockPos(shuttle.at()));
    }

    /**
     * On failure the shuttle's leg and motion are left as they were and the caller picks another
     * step; on success the shuttle moves toward the head rail on a TO_HEAD leg.
     */
    private boolean goToHead(Shuttle shuttle, FieldHeadBlockEntity head) {
        List<NodePos> path = pathTo(shuttle, headRails(head.getBlockPos()));
        if (path.isEmpty()) return false;
        shuttle.leg = Leg.TO_HEAD;
        shuttle.motion = new ShuttleMotion(path);
        fleet.markSync();
        return true;
    }

    // === Arrival =============================================================

    void arrive(Shuttle shuttle) {
        // A shuttle with no run at all is parked. TO_STORE legs are shared by all three run kinds,
        // so they unload at the stop first; other legs go to the run kind's handler, with supply
        // checked before spread and harvest as the fallback.
        FieldRun fieldRun = shuttle.fieldRun();
        if (fieldRun == null) {
            lose(shuttle);
            return;
        }
        switch (shuttle.leg) {
            case TO_STORE -> {
                unloadAtStop(shuttle, fieldRun);
                continueStore(shuttle);
            }
            default -> {
                if (shuttle.supply != null) arriveSupply(shuttle);
                else if (shuttle.spread != null) arriveSpread(shuttle);
                else arriveHarvest(shuttle);
            }
        }
    }

    /**
     * Re-enters a run from the shuttle's current node: it is lost if that node is off its ways, a
     * non-empty store is emptied before anything else, and otherwise the run kind's turn method
     * decides.
     */
    void resume(Shuttle shuttle) {
        FieldRun run = shuttle.fieldRun();
        if (!fleet.onWay(shuttle, shuttle.at())) lose(shuttle);
        else if (!run.store.isEmpty()) continueStore(shuttle);
        else if (shuttle.supply != null) supplyTurn(shuttle);
        else if (shuttle.spread != null) spreadTurn(shuttle);
        else turn(shuttle);
    }

    /** Parks a shuttle that can no longer go on with its run. */
    private void lose(Shuttle shuttle) {
        fleet.park(shuttle);
        fleet.markSync();
    }

    /**
     * Locks and buffer reservations are keyed by this id; a shuttle without a lead job uses 0.
     */
    private static int jobId(Shuttle shuttle) {
        ShuttleJob lead = shuttle.lead();
        return lead == null ? 0 : lead.id();
    }

    /** Frees every lock the shuttle's current run holds. */
    void release(Shuttle shuttle) {
        // The host gets a copy because the run's own collection is cleared right after the call.
        FieldRun run = shuttle.fieldRun();
        if (run != null && !run.locked.isEmpty()) {
            host.releaseLocks(jobId(shuttle), List.copyOf(run.locked));
            run.locked.clear();
        }
    }

    /**
     * Locks are released before the run references are nulled, because release reaches the run
     * through shuttle.fieldRun().
     */
    private void endRun(Shuttle shuttle) {
        release(shuttle);
        shuttle.loads.clear();
        shuttle.run = null;
        shuttle.spread = null;
        shuttle.supply = null;
        fleet.goHome(shuttle);
    }

    // === Coordinator convergence ==============================================

    /**
     * Sends the shuttle to the next unvisited field rail {@code railHasWork}
     * accepts: walked along the field when the shuttle stands on it, else
     * found by path search. False when no such rail is reachable.
     */
    private boolean goToRail(Shuttle shuttle, FieldHeadBlockEntity head, FieldRun run,
                             Predicate<BlockPos> railHasWork) {
        // A rail qualifies only if it belongs to this head, has not been visited on the current
        // pass, and passes the caller's test.
        Predicate<NodePos> hasWork = node -> {
            BlockPos rail = Conversions.toBlockPos(node);
            return head.rails().contains(rail) && !run.visited.contains(rail)
                    && railHasWork.test(rail);
        };
        NodePos from = shuttle.at();
        Optional<NodePos> stop;
        // On a field rail the search walks only between field rails; off the field, a path search
        // stops at the first node that has work and its last node becomes the goal.
        if (head.rails().contains(Conversions.toBlockPos(from))) {
            stop = FieldRoute.next(from, node -> fieldNeighbours(head, node), hasWork);
        } else {
            List<NodePos> path = fleet.path(shuttle, from, hasWork);
            stop = path.isEmpty() ? Optional.empty() : Optional.of(path.get(path.size() - 1));
        }
        if (stop.isEmpty()) return false;
        NodePos goal = stop.get();
        // A second search builds the actual path, because the field walk only names the stop.
        List<NodePos> path = fleet.path(shuttle, from, goal::equals);
        if (path.isEmpty()) return false;
        shuttle.leg = Leg.TO_FIELD;
        shuttle.motion = new ShuttleMotion(path);
        return true;
    }

    /**
     * Filters the travel neighbours to this head's rails, which keeps the field walk inside the
     * field.
     */
    private List<NodePos> fieldNeighbours(FieldHeadBlockEntity head, NodePos node) {
        List<NodePos> list = new ArrayList<>(4);
        for (NodePos neighbour : host.travelNeighbours(node)) {
            if (head.rails().contains(Conversions.toBlockPos(neighbour))) list.add(neighbour);
        }
        return list;
    }

    /** Path from the shuttle to any of the dock rails; empty if there is none. */
    private List<NodePos> pathTo(Shuttle shuttle, Set<NodePos> dock) {
        // An empty dock set skips the search altogether.
        return dock.isEmpty() ? List.of() : fleet.path(shuttle, shuttle.at(), dock::contains);
    }

    // === Cargo & store ========================================================

    /** Loads a taken stack into the cargo; overflow is put back into the
     *  source, and what neither takes joins the store. */
    private void stow(FieldRun run, BlockPos source, ItemStack taken) {
        // The lambda reports how many of an overflow entry the source took back: for 10 items
        // offered, a remainder of 3 from insertAt means 7 went back. Entries that neither the
        // cargo nor the source accepted come back from stow and become store stacks.
        if (taken.isEmpty()) return;
        FieldCargo.Entry<ItemKey> entry = new FieldCargo.Entry<>(
                ItemKey.of(taken), taken.getCount(), taken.getMaxStackSize());
        for (FieldCargo.Entry<ItemKey> left : run.cargo.stow(entry,
                overflow -> overflow.count()
                        - host.insertAt(source, overflow.key().stack(overflow.count())).getCount())) {
            run.store.add(left.key().stack(left.count()));
        }
    }

    /**
     * Whatever cargo.unload hands back becomes store stacks; callers pass null and 0 when no crop
     * is to be kept aboard.
     */
    private static void unloadToStore(FieldRun run, ItemKey keep, int keepMax) {
        for (FieldCargo.Entry<ItemKey> entry : run.cargo.unload(keep, keepMax)) {
            run.store.add(entry.key().stack(entry.count()));
        }
    }

    // === Harvest run: lifecycle ===============================================

    void startRun(Shuttle shuttle, FieldJob job) {
        // The run's cargo is sized by the shuttle profile's stack count, and turn chooses the
        // first step.
        shuttle.run = new HarvestRun(job.head(), shuttle.profile.stacks());
        turn(shuttle);
    }

    private boolean railHasWork(HarvestRun run, FieldHeadBlockEntity head, BlockPos rail,
                                boolean plants, boolean haveSeed) {
        // The reach map is keyed by rail, so a rail that is not in it has no plots and therefore
        // no work.
        List<BlockPos> plots = run.reach(head.rails(), head.plots(), head.radius()).get(rail);
        if (plots == null) return false;
        // Any plot in reach of this rail with something to do.
        for (BlockPos plot : plots) {
            PlotState state = head.plotState(plot);
            if (PlotWork.plan(state, plants, haveSeed, run.harvest).any()) return true;
        }
        return false;
    }

    /**
     * An idle run reports no work, which stops turn from choosing WORK again. Only rails that are
     * travel nodes count, matching what goToRail can path to.
     */
    private boolean workLeft(HarvestRun run, FieldHeadBlockEntity head) {
        if (run.idle) return false;
        boolean plants = plants(head);
        boolean haveSeed = carriesSeed(run, cropKey(head));
        for (BlockPos rail : head.rails()) {
            if (!host.isTravelNode(Conversions.toNodePos(rail))) continue;
            if (railHasWork(run, head, rail, plants, haveSeed)) return true;
        }
        return false;
    }

    // === Harvest run convergence ==============================================

    private void turn(Shuttle shuttle) {
        // The harvest run's decision point. The harvest flag is refreshed from the head's pause
        // setting, then the seed need and the work left feed HarvestStep.next, which picks one of
        // four steps.
        HarvestRun run = shuttle.run;
        fleet.markSync();
        if (!fleet.onWay(shuttle, shuttle.at())) {
            lose(shuttle);
            return;
        }
        FieldHeadBlockEntity head = servingHead(run.head);
        if (head != null) run.harvest = !head.harvestPaused();
        boolean workLeft = head != null && workLeft(run, head);
        int wanted = 0;
        boolean room = false;
        ItemKey crop = head == null ? null : cropKey(head);
        // Seeds are only considered with a crop, a planting head (plant mode and hydrated), no
        // fetch tried since the last WORK step, and a run that is not idle.
        if (crop != null && plants(head) && !run.fetchTried && !run.idle) {
            int max = crop.stack(1).getMaxStackSize();
            int cargoRoom = run.cargo.room(crop, max);
            // Ripe plots (while harvesting) and plots that can take a seed
            // decide how many seeds to fetch.
            wanted = SeedPlan.toFetch(
                    run.harvest ? head.ripeCount() : 0,
                    head.plantableCount() + head.tillableCount(),
                    run.cargo.count(crop),
                    head.supplyAvailable(SupplyBuffer.Part.SEEDS),
                    Integer.MAX_VALUE, max);
            room = cargoRoom > 0;
            // The amount to lock is capped by cargo room: 40 wanted with room for 24 sets
            // seedAmount to 24.
            run.seedAmount = Math.min(wanted, cargoRoom);
            // No room and nothing but seed aboard: nothing to fetch.
            if (!room && run.cargo.count(crop) == run.cargoCount()) wanted = 0;
        }
        switch (HarvestStep.next(head != null, run.cargoFull, wanted, room, workLeft, !run.cargo.isEmpty())) {
            case FETCH_SEEDS -> fetchSeeds(shuttle, head);
            case WORK -> {
                // Starting a new pass resets the per-pass flags and forgets the visited rails, so
                // every rail can be considered again.
                run.worked = false;
                run.fetchTried = false;
                run.visited.clear();
                if (!goToWork(shuttle, head)) {
                    // With idle set, the re-run sees no work left and asks for no seeds, so its
                    // choice is made as if the field were done.
                    run.idle = true;
                    turn(shuttle);
                }
            }
            // When work or seeds remain, put-away keeps some crop aboard for replanting.
            case PUT_AWAY -> putAwayHarvest(shuttle, head, crop, workLeft || wanted > 0);
            case HOME -> {
                // The head learns the run's produce tally only when the run ends, and only if the
                // run harvested something.
                if (head != null && !run.tally.isEmpty()) head.learnProduce(run.tally);
                endRun(shuttle);
            }
        }
    }

    /**
     * Keeps up to one stack of crop, capped at the number of plantable plus tillable plots; 64 per
     * stack with 10 plantable and 5 tillable keeps 15. keepNothing, set when a FULL cargo held
     * only crop, overrides this so the unload actually frees room.
     */
    private void putAwayHarvest(Shuttle shuttle, FieldHeadBlockEntity head, ItemKey crop, boolean plotsLeft) {
        HarvestRun run = shuttle.run;
        boolean keep = crop != null && plotsLeft && !run.keepNothing;
        int keepMax = keep ? Math.min(crop.stack(1).getMaxStackSize(),
                head.plantableCount() + head.tillableCount()) : 0;
        unloadToStore(run, keepMax > 0 ? crop : null, keepMax);
        run.cargoFull = false;
        run.keepNothing = false;
        // Seeds that ended up in the store are offered to the head's seed buffer before any trip
        // to storage.
        if (head != null && fillBufferFirst(shuttle, head, SupplyBuffer.Part.SEEDS)) return;
        continueStore(shuttle);
    }

    /** Before storing, brings store items the head's buffer wants to the head.
     *  True when the shuttle is now on its way there. */
    private boolean fillBufferFirst(Shuttle shuttle, FieldHeadBlockEntity head, SupplyBuffer.Part part) {
        // False when the head has no item for this part, has no room, or the store holds none of
        // that item. At the head it deposits on the spot and still returns false, so the caller
        // goes on storing; if the head cannot be reached, it also returns false.
        FieldRun run = shuttle.fieldRun();
        Item item = head.supplyItem(part);
        if (item == null || head.supplyRoom(part) <= 0
                || run.store.stream().noneMatch(stack -> stack.is(item))) return false;
        if (atHead(shuttle, head)) {
            storeIntoBuffer(run, head, part);
            return false;
        }
        return goToHead(shuttle, head);
    }

    /** Moves plain stacks from the store into the head's buffer, as far as it takes them. */
    private static void storeIntoBuffer(FieldRun run, FieldHeadBlockEntity head,
                                        SupplyBuffer.Part part) {
        // Only stacks without a component patch go in, and each shrinks by the amount the head
        // accepted.
        for (ItemStack stack : run.store) {
            if (!stack.isEmpty() && stack.getComponentsPatch().isEmpty()) {
                stack.shrink(head.fillSupply(part, stack.getItem(), stack.getCount()));
            }
        }
        // Emptied stacks are removed after the loop, not during it, so the store is not modified
        // while it is iterated.
        run.store.removeIf(ItemStack::isEmpty);
    }

    /** Arrival that was only about the buffer: deposit, then go on storing. */
    private void arriveToFillBuffer(Shuttle shuttle, FieldHeadBlockEntity head, SupplyBuffer.Part part) {
        // If the head stopped serving during the trip, the store is simply taken to storage.
        if (head != null) storeIntoBuffer(shuttle.fieldRun(), head, part);
        continueStore(shuttle);
    }

    /**
     * The planting and seed flags are worked out once for the whole rail search rather than for
     * each rail.
     */
    private boolean goToWork(Shuttle shuttle, FieldHeadBlockEntity head) {
        HarvestRun run = shuttle.run;
        boolean plants = plants(head);
        boolean haveSeed = carriesSeed(run, cropKey(head));
        return goToRail(shuttle, head, run,
                rail -> railHasWork(run, head, rail, plants, haveSeed));
    }

    /**
     * Handles each harvest leg: a field rail starts a stop, a working beat works a plot, a head
     * arrival deposits or loads seeds, and any other leg re-decides.
     */
    private void arriveHarvest(Shuttle shuttle) {
        HarvestRun run = shuttle.run;
        switch (shuttle.leg) {
            case TO_FIELD -> beginStop(shuttle);
            case WORKING -> work(shuttle);
            case TO_HEAD -> {
                FieldHeadBlockEntity head = servingHead(run.head);
                // A non-empty store is taken to mean this trip was the buffer errand from
                // fillBufferFirst rather than a seed fetch.
                if (!run.store.isEmpty()) {
                    // Came to drop store items into the seed buffer.
                    arriveToFillBuffer(shuttle, head, SupplyBuffer.Part.SEEDS);
                    return;
                }
                if (head != null) {
                    loadSeeds(shuttle, head);
                }
                turn(shuttle);
            }
            default -> turn(shuttle);
        }
    }

    /**
     * Queues the plots in reach of the rail the shuttle stands on (none if the rail is not in the
     * reach map). It snapshots the planting and harvest flags for this stop and starts the first
     * countdown.
     */
    private void beginStop(Shuttle shuttle) {
        HarvestRun run = shuttle.run;
        FieldHeadBlockEntity head = servingHead(run.head);
        if (head == null) {
            turn(shuttle);
            return;
        }
        BlockPos rail = Conversions.toBlockPos(shuttle.at());
        run.queue.clear();
        run.queue.addAll(run.reach(head.rails(), head.plots(), head.radius()).getOrDefault(rail, List.of()));
        run.stopPlants = plants(head);
        run.harvest = !head.harvestPaused();
        run.countdown = workTicks(shuttle);
        shuttle.leg = Leg.WORKING;
        fleet.markSync();
    }

    /** Counts down, then works the next plot of this stop; moves on once the
     *  stop has nothing left. */
    private void work(Shuttle shuttle) {
        // Each call is one beat. Only when the countdown reaches zero is a plot worked: with a
        // countdown of 5, four calls return early and the fifth works.
        HarvestRun run = shuttle.run;
        if (!fleet.onWay(shuttle, shuttle.at())) {
            lose(shuttle);
            return;
        }
        FieldHeadBlockEntity head = servingHead(run.head);
        if (head == null) {
            run.queue.clear();
            turn(shuttle);
            return;
        }
        if (--run.countdown > 0) return;
        BlockPos plot = nextPlot(run, head);
        if (plot != null) {
            // Removes the plot that nextPlot left at the head of the queue.
            run.queue.poll();
            PlotResult result = workPlot(run, head, plot);
            if (result == PlotResult.FULL) {
                // The plot is left untouched; unload first.
                ItemKey crop = cropKey(head);
                // keepNothing records that the cargo held nothing but crop, so put-away will not
                // keep seed aboard and leave the cargo full again.
                run.keepNothing = crop != null && run.cargo.count(crop) == run.cargoCount();
                run.cargoFull = true;
                run.queue.clear();
                turn(shuttle);
                return;
            }
            // The head's cached state for this plot is refreshed after it has been worked.
            head.recheck(plot);
            if (!run.store.isEmpty()) {
                // Some of the haul didn't fit the cargo: go unload.
                run.cargoFull = true;
                run.queue.clear();
                turn(shuttle);
                return;
            }
            // A changed plot waits a full countdown before the next plot; when nothing happened, a
            // countdown of 1 lets the next plot be worked on the very next call.
            if (result == PlotResult.CHANGED) {
                run.worked = true;
                run.countdown = workTicks(shuttle);
                fleet.markSync();
                if (nextPlot(run, head) != null) return;
            } else if (nextPlot(run, head) != null) {
                run.countdown = 1;
                return;
            }
        }
        // Marks the rail visited so goToRail skips it for the rest of this pass.
        run.visited.add(Conversions.toBlockPos(shuttle.at()));
        if (!goToWork(shuttle, head)) {
            if (!run.worked) run.idle = true;     // no plot changed on this pass
            turn(shuttle);
        }
    }

    private BlockPos nextPlot(HarvestRun run, FieldHeadBlockEntity head) {
        ServerLevel level = host.level();
        // Skips queued plots with nothing to do, rechecking those whose
        // state on the head is out of date.
        boolean haveSeed = carriesSeed(run, cropKey(head));
        while (!run.queue.isEmpty()) {
            // Peeks rather than polls so the returned plot stays queued until work takes it. Plots
            // in unloaded chunks are dropped without a recheck.
            BlockPos plot = run.queue.peek();
            if (level.isLoaded(plot)) {
                // Plans from the live block state, using the planting flag snapshotted when the
                // stop began.
                PlotState state = HarvesterWork.classify(level, plot);
                if (PlotWork.plan(state, run.stopPlants, haveSeed, run.harvest).any()) return plot;
                if (head.plotState(plot) != state) head.recheck(plot);
            }
            run.queue.poll();
        }
        return null;
    }

    /** One plot's full tending: harvest, till, plant, as the {@link PlotWork}
     *  plan for its current state says. */
    private PlotResult workPlot(HarvestRun run, FieldHeadBlockEntity head, BlockPos plot) {
        ServerLevel level = host.level();
        boolean plants = run.stopPlants;
        // There is no crop, and so no planting, unless the stop was begun on a planting head.
        ItemKey crop = plants ? cropKey(head) : null;
        PlotState state = HarvesterWork.classify(level, plot);
        PlotWork.Action action = PlotWork.plan(state, plants, carriesSeed(run, crop), run.harvest);
        boolean seedInHand = false;
        boolean changed = false;

        if (action.harvest()) {
            List<FieldCargo.Entry<ItemKey>> drops = new ArrayList<>();
            for (ItemStack drop : HarvesterWork.rollDrops(level, plot)) {
                if (!drop.isEmpty()) drops.add(new FieldCargo.Entry<>(
                        ItemKey.of(drop), drop.getCount(), drop.getMaxStackSize()));
            }
            // One crop item from the drops is held back for replanting: drops with 3 seeds send 2
            // to the cargo and plant the third.
            if (crop != null) seedInHand = takeOne(drops, crop);
            // This check only stops the harvest while the cargo holds something; with an empty
            // cargo the crop is always broken and any excess goes to the store.
            if (!run.cargo.fits(drops) && !run.cargo.isEmpty()) return PlotResult.FULL; // unload before harvesting
            HarvesterWork.breakCrop(level, plot);
            changed = true;
            // The seed held back still counts toward the tally, so the tally shows the plot's full
            // drops.
            tally(run, drops, seedInHand ? crop : null);
            addOrStore(run, drops); // what the cargo can't hold goes to the store
        }

        if (action.till()) {
            // Till before replant.
            changed |= HarvesterWork.till(level, plot);
        }

        // Plants the held-back seed if there is one, otherwise a seed from the cargo when the plan
        // calls for planting.
        if (crop != null && (action.plant() || seedInHand)) {
            if (seedInHand) {
                // A held-back seed that would not plant is returned to the cargo, or to the store
                // if the cargo is full.
                if (HarvesterWork.plant(level, plot, crop.stack(1))) changed = true;
                else addOrStore(run, List.of(new FieldCargo.Entry<>(crop, 1, crop.stack(1).getMaxStackSize())));
            } else if (run.cargo.count(crop) > 0 && HarvesterWork.plant(level, plot, crop.stack(1))) {
                run.cargo.take(crop, 1);
                changed = true;
            }
        }
        return changed ? PlotResult.CHANGED : PlotResult.NOTHING;
    }

    /**
     * Sums counts by registry id as longs; a replanted seed adds one more of its item.
     */
    private static void tally(HarvestRun run, List<FieldCargo.Entry<ItemKey>> drops, ItemKey replanted) {
        for (FieldCargo.Entry<ItemKey> drop : drops) {
            run.tally.merge(BuiltInRegistries.ITEM.getKey(drop.key().item()), (long) drop.count(), Long::sum);
        }
        if (replanted != null) run.tally.merge(BuiltInRegistries.ITEM.getKey(replanted.item()), 1L, Long::sum);
    }

    /**
     * cargo.add returns the entries it could not hold, and those become store stacks.
     */
    private static void addOrStore(HarvestRun run, List<FieldCargo.Entry<ItemKey>> entries) {
        for (FieldCargo.Entry<ItemKey> left : run.cargo.add(entries)) {
            run.store.add(left.key().stack(left.count()));
        }
    }

    /**
     * Takes one item from the first entry matching the key, removing the entry if that was its
     * last item; false when no entry matches.
     */
    private static boolean takeOne(List<FieldCargo.Entry<ItemKey>> drops, ItemKey key) {
        for (int i = 0; i < drops.size(); i++) {
            FieldCargo.Entry<ItemKey> entry = drops.get(i);
            if (!entry.key().equals(key)) continue;
            if (entry.count() > 1) drops.set(i, new FieldCargo.Entry<>(key, entry.count() - 1, entry.max()));
            else drops.remove(i);
            return true;
        }
        return false;
    }

    // === Harvest run: the errand for seeds ===================================

    /** Locks seeds at the head and loads them, going to the head first if needed. */
    private void fetchSeeds(Shuttle shuttle, FieldHeadBlockEntity head) {
        // fetchTried keeps turn from choosing this errand again until the next WORK step.
        // seedAmount becomes what the head actually locked, which may be less than asked.
        HarvestRun run = shuttle.run;
        run.fetchTried = true;
        run.seedAmount = lockFromHead(shuttle, head, SupplyBuffer.Part.SEEDS, run.seedAmount);
        if (atHead(shuttle, head)) {
            loadSeeds(shuttle, head);
        } else {
            // Travels only if something was locked; with nothing locked or no path, the head's
            // reservation for this job is dropped and turn decides again.
            if (run.seedAmount > 0 && goToHead(shuttle, head)) return;
            head.releaseSupply(jobId(shuttle));
        }
        turn(shuttle);
    }

    /** Reserves up to {@code amount} of the head's buffer for this job; the
     *  head then joins the run's locks. */
    private static int lockFromHead(Shuttle shuttle, FieldHeadBlockEntity head,
                                    SupplyBuffer.Part part, int amount) {
        // A zero or negative amount skips the lock call. The head joins the run's locks only when
        // something was reserved, so release frees it later.
        int locked = amount <= 0 ? 0 : head.lockSupplyOut(jobId(shuttle), part, amount);
        if (locked > 0) shuttle.fieldRun().locked.add(head.getBlockPos());
        return locked;
    }

    /**
     * Takes the lesser of the locked amount and the cargo room: 30 locked with room for 20 takes
     * 20. seedAmount is zeroed either way so a later head arrival does not load again.
     */
    private static void loadSeeds(Shuttle shuttle, FieldHeadBlockEntity head) {
        HarvestRun run = shuttle.run;
        ItemKey crop = cropKey(head);
        if (crop != null && run.seedAmount > 0) {
            int max = crop.stack(1).getMaxStackSize();
            int taken = head.takeSupplyAs(jobId(shuttle), SupplyBuffer.Part.SEEDS,
                    Math.min(run.seedAmount, run.cargo.room(crop, max)));
            run.cargo.add(List.of(new FieldCargo.Entry<>(crop, taken, max)));
        }
        run.seedAmount = 0;
        head.releaseSupply(jobId(shuttle));      // anything it wouldn't take goes back
    }

    /**
     * Shared by all three run kinds. It sends the shuttle toward the first reachable planned stop,
     * or strands it if the store cannot be routed, and hands back to the run's turn method once
     * the store is empty.
     */
    void continueStore(Shuttle shuttle) {
        FieldRun run = shuttle.fieldRun();
        int jobId = jobId(shuttle);
        // Empty stacks are dropped first so an all-empty store counts as done.
        run.store.removeIf(ItemStack::isEmpty);
        // Bounds the loop, since planning can be repeated while stops keep proving unreachable; 3
        // stacks allow 10 rounds.
        int guard = run.store.size() * 2 + 4;
        while (!run.store.isEmpty() && guard-- > 0) {
            if (run.stops.isEmpty()) {
                planStore(shuttle, run, jobId);
                if (run.stops.isEmpty()) break;
            }
            BlockPos stop = run.stops.get(0);
            List<NodePos> path = pathTo(shuttle, host.dockRails(Conversions.toNodePos(stop)));
            if (!path.isEmpty()) {
                shuttle.strandReason = null;
                shuttle.leg = Leg.TO_STORE;
                shuttle.motion = new ShuttleMotion(path);
                fleet.markSync();
                return;
            }
            // Unreachable stop: drop it and its lock, then try the next.
            run.stops.remove(0);
            host.releaseLocks(jobId, List.of(stop));
        }
        // Items remain but no stop could be reached or planned, so the shuttle is stranded rather
        // than looping.
        if (!run.store.isEmpty()) {
            fleet.strand(shuttle);
            fleet.markSync();
            return;
        }
        // Stops planned for items already unloaded elsewhere are dropped with their locks.
        if (!run.stops.isEmpty()) {
            host.releaseLocks(jobId, List.copyOf(run.stops));
            run.stops.clear();
        }
        // Clears any strand reason from an earlier failed attempt.
        shuttle.strandReason = null;
        // Store emptied: back to the run's own work.
        if (shuttle.supply != null) supplyTurn(shuttle);
        else if (shuttle.spread != null) spreadTurn(shuttle);
        else turn(shuttle);
    }

    /** Claims store targets for each stack in the store. */
    private void planStore(Shuttle shuttle, FieldRun run, int jobId) {
        // Targets are searched from the shuttle's current node. Each one is added to the stops
        // once and also recorded among the run's locks.
        Set<NodePos> here = Set.of(shuttle.at());
        for (ItemStack stack : run.store) {
            for (BlockPos stop : host.storeTargets(jobId, stack, here, fleet.ways(shuttle))) {
                if (!run.stops.contains(stop)) run.stops.add(stop);
                run.locked.add(stop); // freed on unload, or with the run's locks
            }
        }
    }

    /**
     * Unloads the whole store at the first planned stop; whatever the stop did not accept becomes
     * the new store, and the stop's lock is released.
     */
    private void unloadAtStop(Shuttle shuttle, FieldRun run) {
        if (run.stops.isEmpty()) return;
        BlockPos stop = run.stops.remove(0);
        int jobId = jobId(shuttle);
        List<ItemStack> left = new ArrayList<>(host.unloadAllInto(stop, jobId, List.copyOf(run.store)));
        run.store.clear();
        run.store.addAll(left);
        run.store.removeIf(ItemStack::isEmpty);
        host.releaseLocks(jobId, List.of(stop));
    }

    // === Spread run ===========================================================

    void startSpread(Shuttle shuttle, FertilizeJob job) {
        // A head that is not serving or not fertilising clears the shuttle's loads and starts no
        // run. The doses per plot are read from the stats manager once, at the start.
        FieldHeadBlockEntity head = servingHead(job.head());
        if (head == null || !head.fertilizing()) {
            shuttle.loads.clear();
            return;
        }
        shuttle.spread = new SpreadRun(job.head(), shuttle.profile.stacks(),
                ItemKey.of(head.fertilizer()),
                ShuttlesStatsManager.INSTANCE.dosesPerPlot());
        spreadTurn(shuttle);
    }

    /** The head if it still fertilises with the run's product, else null. */
    private FieldHeadBlockEntity spreadHead(SpreadRun run) {
        // Also null when the head now fertilises with another product, which makes the run wrap
        // up.
        FieldHeadBlockEntity head = servingHead(run.head);
        return head != null && head.fertilizing()
                && ItemKey.of(head.fertilizer()).equals(run.fertilizer) ? head : null;
    }

    /**
     * The spread run's decision point: lock and load fertiliser once, dose while any is aboard and
     * targets are reachable, then store leftovers and end.
     */
    private void spreadTurn(Shuttle shuttle) {
        SpreadRun run = shuttle.spread;
        fleet.markSync();
        if (!fleet.onWay(shuttle, shuttle.at())) {
            lose(shuttle);
            return;
        }
        FieldHeadBlockEntity head = spreadHead(run);
        if (head != null && !run.fetched) {
            // A negative toFetch marks the amount as not yet locked, so locking happens once per
            // run.
            if (run.toFetch < 0) {
                // Lock what the targets still need, within the cargo's room.
                int max = run.fertilizer.stack(1).getMaxStackSize();
                run.toFetch = lockFromHead(shuttle, head, SupplyBuffer.Part.FERTILIZER,
                        FertilizePlan.toFetch(head.fertilizeTargetCount(), run.doses,
                                head.supplyAvailable(SupplyBuffer.Part.FERTILIZER),
                                0, run.cargo.room(run.fertilizer, max)));
            }
            if (run.toFetch > 0) {
                // Loads on the spot at the head; with no path to the head the reservation is
                // dropped and the run goes on with what it carries.
                if (atHead(shuttle, head)) loadFertilizer(shuttle, head);
                else if (!goToHead(shuttle, head)) head.releaseSupply(jobId(shuttle));
                else return;
            }
            run.fetched = true;
        }
        int ready = run.cargo.count(run.fertilizer);
        // Dosing continues while fertiliser is aboard and some unvisited rail has targets in
        // reach.
        if (head != null && ready > 0 && goToDose(shuttle, head)) return;
        // Leftovers go to the store, offered first to the head's fertiliser buffer, then to
        // storage.
        if (!run.cargo.isEmpty()) {
            unloadToStore(run, null, 0);
            if (head != null && fillBufferFirst(shuttle, head, SupplyBuffer.Part.FERTILIZER)) return;
            continueStore(shuttle);
            return;
        }
        endRun(shuttle);
    }

    /** Takes the locked fertiliser into the cargo, as much as fits. */
    private static void loadFertilizer(Shuttle shuttle, FieldHeadBlockEntity head) {
        // Takes the lesser of the locked amount and the cargo room. toFetch is zeroed, and the
        // head's remaining reservation is released.
        SpreadRun run = shuttle.spread;
        int max = run.fertilizer.stack(1).getMaxStackSize();
        int taken = head.takeSupplyAs(jobId(shuttle), SupplyBuffer.Part.FERTILIZER,
                Math.min(run.toFetch, run.cargo.room(run.fertilizer, max)));
        run.toFetch = 0;
        run.cargo.add(List.of(new FieldCargo.Entry<>(run.fertilizer, taken, max)));
        head.releaseSupply(jobId(shuttle));
    }

    private void arriveSpread(Shuttle shuttle) {
        SpreadRun run = shuttle.spread;
        switch (shuttle.leg) {
            case TO_FIELD -> beginDose(shuttle);
            case WORKING -> dose(shuttle);
            case TO_HEAD -> {
                // The head is re-checked for the run's product; a head that changed product gets
                // no deposit and no load.
                FieldHeadBlockEntity head = spreadHead(run);
                if (!run.store.isEmpty()) {
                    // Came to drop store items into the fertiliser buffer.
                    arriveToFillBuffer(shuttle, head, SupplyBuffer.Part.FERTILIZER);
                    return;
                }
                // Loads only if the fetch step has not finished yet, so a later head arrival does
                // not load twice.
                if (head != null && !run.fetched) {
                    loadFertilizer(shuttle, head);
                    run.fetched = true;
                }
                spreadTurn(shuttle);
            }
            default -> spreadTurn(shuttle);
        }
    }

    /**
     * Keeps the plots in reach of this rail that are fertilise targets, in reach order; a rail not
     * in the reach map gives an empty list.
     */
    private static List<BlockPos> doseQueue(SpreadRun run, FieldHeadBlockEntity head, BlockPos rail,
                                            Set<BlockPos> targets) {
        List<BlockPos> plots = run.reach(head.rails(), head.plots(), head.radius()).get(rail);
        List<BlockPos> queue = new ArrayList<>();
        if (plots != null) for (BlockPos plot : plots) if (targets.contains(plot)) queue.add(plot);
        return queue;
    }

    /** Same field walk as the harvest, over the rails with fertilise targets in reach. */
    private boolean goToDose(Shuttle shuttle, FieldHeadBlockEntity head) {
        // False straight away when the head has no targets; otherwise unvisited rails with at
        // least one target in reach qualify.
        SpreadRun run = shuttle.spread;
        Set<BlockPos> targets = head.fertilizeTargets();
        if (targets.isEmpty()) return false;
        return goToRail(shuttle, head, run, rail -> !doseQueue(run, head, rail, targets).isEmpty());
    }

    /**
     * Queues this rail's targets and starts the countdown. A head that has stopped fertilising
     * sends the run back to spreadTurn instead.
     */
    private void beginDose(Shuttle shuttle) {
        SpreadRun run = shuttle.spread;
        FieldHeadBlockEntity head = spreadHead(run);
        if (head == null) {
            spreadTurn(shuttle);
            return;
        }
        run.queue.clear();
        run.queue.addAll(doseQueue(run, head, Conversions.toBlockPos(shuttle.at()), head.fertilizeTargets()));
        run.countdown = workTicks(shuttle);
        shuttle.leg = Leg.WORKING;
        fleet.markSync();
    }

    /** One plot's dosings per beat, using the bone meal item's own rules. */
    private void dose(Shuttle shuttle) {
        // Each call is one beat. After the countdown, one plot gets its doses, and the shuttle
        // stays on this rail only while fertiliser remains and another target is queued.
        SpreadRun run = shuttle.spread;
        if (!fleet.onWay(shuttle, shuttle.at())) {
            lose(shuttle);
            return;
        }
        FieldHeadBlockEntity head = spreadHead(run);
        if (head == null) {
            run.queue.clear();
            spreadTurn(shuttle);
            return;
        }
        if (--run.countdown > 0) return;
        BlockPos plot = nextDosePlot(run, head);
        if (plot != null) {
            run.queue.poll();
            dosePlot(run, head, plot);
            if (run.cargo.count(run.fertilizer) > 0 && nextDosePlot(run, head) != null) {
                run.countdown = workTicks(shuttle);
                fleet.markSync();
                return;
            }
        }
        // The rail is finished: its queue is dropped and it is marked visited, so spreadTurn moves
        // on to another rail or wraps up.
        run.queue.clear();
        run.visited.add(Conversions.toBlockPos(shuttle.at()));
        spreadTurn(shuttle);
    }

    private BlockPos nextDosePlot(SpreadRun run, FieldHeadBlockEntity head) {
        // Drops queued plots that are no longer targets or are in unloaded chunks.
        Set<BlockPos> targets = head.fertilizeTargets();
        while (!run.queue.isEmpty()) {
            BlockPos plot = run.queue.peek();
            if (targets.contains(plot) && host.level().isLoaded(plot)) return plot;
            run.queue.poll();
        }
        return null;
    }

    private void dosePlot(SpreadRun run, FieldHeadBlockEntity head, BlockPos plot) {
        ServerLevel level = host.level();
        // Applies up to run.doses doses, stopping early when the cargo runs out. The cargo loses
        // an item only when applyBonemeal has used up the one-item stack.
        for (int i = 0; i < run.doses && run.cargo.count(run.fertilizer) > 0; i++) {
            if (HarvesterWork.classify(level, plot) != PlotState.GROWING) break; // no longer growing
            ItemStack dose = run.fertilizer.stack(1);
            if (!BoneMealItem.applyBonemeal(dose, level, plot, null)) break; // didn't take the dose
            if (dose.isEmpty()) run.cargo.take(run.fertilizer, 1);
            // Growth particles for a dose the plot took.
            level.levelEvent(1505, plot, 15);
        }
        // The head is told the plot was dosed even if no dose took, and the plot's state is
        // refreshed at once.
        head.dosed(plot);
        head.recheckNow(plot);
    }

    // === Supply run: gap fill ================================================

    void startSupply(Shuttle shuttle, SupplyJob job) {
        // A head that is not serving clears the shuttle's loads and starts no run. Otherwise stock
        // is locked at the start and the first step follows.
        FieldHeadBlockEntity head = servingHead(job.head());
        if (head == null) {
            shuttle.loads.clear();
            return;
        }
        SupplyRun run = new SupplyRun(job.head(), shuttle.profile.stacks());
        shuttle.supply = run;
        planSupply(shuttle, run, head);
        supplyTurn(shuttle);
    }

    /**
     * Locks stock for each buffer part, parts below their level first, and
     * never more than the cargo can carry (the planned load tracks room like
     * the live cargo will).
     */
    private void planSupply(Shuttle shuttle, SupplyRun run, FieldHeadBlockEntity head) {
        // The planned cargo has the same slot count as the live one, so each part's amount is
        // limited by the room left after earlier parts. Stock is searched from the head rail.
        int jobId = jobId(shuttle);
        Set<NodePos> from = headRails(run.head);
        FieldCargo<ItemKey> planned = new FieldCargo<>(run.cargo.slots());
        Set<SupplyBuffer.Part> done = EnumSet.noneOf(SupplyBuffer.Part.class);
        // The first pass handles parts below their level, the second the rest; done stops a part
        // from being planned twice.
        for (boolean lowPass : new boolean[]{true, false}) {
            for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
                Item item = head.supplyItem(part);
                int held = head.supplyCount(part);
                int level = head.supplyLevel(part);
                if (item == null || done.contains(part) || SupplyPlan.low(held, level) != lowPass) continue;
                ItemKey key = ItemKey.of(new ItemStack(item));
                int max = key.stack(1).getMaxStackSize();
                int amount = SupplyPlan.toBring(held, level,
                        host.available(key), head.supplyReserve(part), planned.room(key, max));
                Map<BlockPos, Integer> locked = host.lockStock(jobId, key, amount, from, fleet.ways(shuttle));
                int found = locked.values().stream().mapToInt(Integer::intValue).sum();
                // With no stock found, the part gets no booking at the head and no lock.
                if (found <= 0) continue;
                head.lockSupplyIn(jobId, part, found); // the head books the promised buffer room
                // The head joins the run's locks because of the buffer room it has just booked.
                run.locked.add(run.head);
                planned.add(List.of(new FieldCargo.Entry<>(key, found, max)));
                done.add(part);
                for (BlockPos rack : locked.keySet()) {
                    if (!run.sources.contains(rack)) run.sources.add(rack);
                    run.locked.add(rack); // freed with the run's locks
                }
            }
        }
    }

    /**
     * The supply run's decision point: visit each locked source, unload at the head while cargo or
     * stale items remain, release every lock once, then store leftovers or end the run.
     */
    private void supplyTurn(Shuttle shuttle) {
        SupplyRun run = shuttle.supply;
        fleet.markSync();
        if (!fleet.onWay(shuttle, shuttle.at())) {
            lose(shuttle);
            return;
        }
        FieldHeadBlockEntity head = servingHead(run.head);
        if (head != null && !run.fetched) {
            if (fetchSupply(shuttle)) return;
            run.fetched = true;
        }
        // The head is also visited when the cargo is empty but the head holds stale items, so
        // those can be carried away.
        if (head != null && !run.unloaded && (!run.cargo.isEmpty() || head.holdsStale())) {
            if (atHead(shuttle, head)) unloadAtHead(run, head, jobId(shuttle));
            else if (goToHead(shuttle, head)) return;
        }
        if (!run.unloaded) {
            // Done with the head: drop all locks.
            run.unloaded = true;
            release(shuttle);
        }
        // Locks are already released at this point, so an empty cargo and store end the run
        // directly.
        if (run.cargo.isEmpty() && run.store.isEmpty()) {
            endRun(shuttle);
            return;
        }
        // What the head didn't take goes to storage.
        unloadToStore(run, null, 0);
        continueStore(shuttle);
    }

    /** Heads for the next reachable source, dropping unreachable ones with their locks. */
    private boolean fetchSupply(Shuttle shuttle) {
        // Tries the sources in order. An unreachable source is dropped along with its lock; true
        // only when the shuttle is now moving on a TO_SUPPLY leg.
        SupplyRun run = shuttle.supply;
        while (!run.sources.isEmpty()) {
            BlockPos source = run.sources.get(0);
            List<NodePos> path = pathTo(shuttle, host.dockRails(Conversions.toNodePos(source)));
            if (!path.isEmpty()) {
                run.source = source;
                shuttle.leg = Leg.TO_SUPPLY;
                shuttle.motion = new ShuttleMotion(path);
                return true;
            }
            run.sources.remove(0);
            host.releaseLocks(jobId(shuttle), List.of(source));
        }
        return false;
    }

    private void arriveSupply(Shuttle shuttle) {
        SupplyRun run = shuttle.supply;
        // The source is removed from the list even when the head has stopped serving, but its
        // locked stock is taken only while the head still serves. Items that do not fit are
        // offered back to the rack.
        if (shuttle.leg == Leg.TO_SUPPLY && run.source != null) {
            run.sources.remove(run.source);
            if (servingHead(run.head) != null) {
                for (ItemStack taken : host.takeLocked(run.source, jobId(shuttle))) {
                    stow(run, run.source, taken);
                }
            }
        }
        // Cleared so a later arrival on another leg is not taken for a source visit.
        run.source = null;
        supplyTurn(shuttle);
    }

    /** At the head: its stale items go into the store, and its buffers are
     *  filled from the cargo. */
    private static void unloadAtHead(FieldRun run, FieldHeadBlockEntity head, int jobId) {
        // The stale items go into the store. Every cargo entry is then offered to each buffer part
        // in turn.
        run.store.addAll(head.takeStale());
        for (FieldCargo.Entry<ItemKey> entry : run.cargo.entries()) {
            for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
                fillFromCargo(run, head, part, entry.key(), jobId);
            }
        }
    }

    /** The head takes only what fits; the rest stays in the cargo. */
    private static int fillFromCargo(FieldRun run, FieldHeadBlockEntity head,
                                     SupplyBuffer.Part part, ItemKey key, int jobId) {
        // Only items without components are moved, and the cargo gives up exactly what the head
        // accepted.
        int carried = run.cargo.count(key);
        if (carried <= 0 || !key.components().isEmpty()) return 0;
        int moved = head.fillSupplyAs(jobId, part, key.item(), carried);
        run.cargo.take(key, moved);
        return moved;
    }

    // === Run predicates =======================================================

    private static ItemKey cropKey(FieldHeadBlockEntity head) {
        // Null outside plant mode, which turns off seed handling everywhere in the harvest run.
        return head.plantMode() ? ItemKey.of(head.crop()) : null;
    }

    private static boolean plants(FieldHeadBlockEntity head) {
        // Planting also needs the field to be hydrated; a dry plant-mode head still has a crop key
        // but does not plant.
        return head.plantMode() && head.hydrated();
    }

    private static boolean carriesSeed(FieldRun run, ItemKey crop) {
        // True only when there is a crop and at least one of it is in the cargo.
        return crop != null && run.cargo.count(crop) > 0;
    }

    /** Ticks per work step, adjusted by the shuttle's handling. */
    private static int workTicks(Shuttle shuttle) {
        // The base comes from the stats manager and is scaled by the shuttle profile's handling.
        int base = ShuttlesStatsManager.INSTANCE.fieldWorkTicks();
        return ShuttleTiers.workTicks(base, shuttle.profile.handling());
    }
}
