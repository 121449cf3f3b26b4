/*
 * Keeps one LiftCar per shaft, keyed by the shaft's bottom block, and lets a fleet's shuttles
 * board, cross or ride them. refresh rebuilds the cars from the current shaft list. tick moves
 * every car and sends clients a sync only when a car starts or stops. mayStart is asked before a
 * shuttle starts each path segment: it reads the shaft step type and may call, board or dispatch a
 * car, or hold the shuttle. rideOver later ends the ride once the car reaches the target floor.
 * The shuttle's lift, crossing, inside, riding, handover and handedOver fields are set here, and
 * release clears them all together.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

final class ShuttleLifts {
    private final ShuttleFleet fleet;
    private final ShuttleFleet.Host host;
    /**
     * Ordered by insertion, so tick, refresh and sendAll visit cars in a repeatable order.
     */
    private final Map<BlockPos, LiftCar> cars = new LinkedHashMap<>();
    /**
     * Bottoms of cars seen moving at the last tick. Comparing against this set finds start and
     * stop transitions.
     */
    private final Set<BlockPos> moving = new HashSet<>();

    ShuttleLifts(ShuttleFleet fleet, ShuttleFleet.Host host) {
        this.fleet = fleet;
        this.host = host;
    }

    LiftCar car(BlockPos bottom) {
        return cars.get(bottom);
    }

    /**
     * Takes over every car from other, replacing any with the same bottom, and leaves other empty.
     */
    void absorb(ShuttleLifts other) {
        cars.putAll(other.cars);
        other.cars.clear();
    }

    /**
     * Returns whether any car is still moving. When a car stops, its final height is written to
     * the elevator block. Both starts and stops send a sync.
     */
    boolean tick() {
        boolean anyMoving = false;
        for (var entry : cars.entrySet()) {
            BlockPos bottom = entry.getKey();
            LiftCar car = entry.getValue();
            car.tick(speed(car), accel(car));
            if (car.moving() != moving.contains(bottom)) {
                if (car.moving()) {
                    moving.add(bottom);
                } else {
                    moving.remove(bottom);
                    parkOnBlock(bottom, car);
                }
                send(bottom, car);
            }
            anyMoving |= car.moving();
        }
        return anyMoving;
    }

    /**
     * Cars whose shaft is gone are removed, and cars whose shaft got shorter are resized. Both
     * cases report liftBroken. A taller shaft only resizes its car, and new shafts get fresh cars.
     */
    void refresh(List<Shafts.Shaft> shafts) {
        Map<BlockPos, Shafts.Shaft> byBottom = new LinkedHashMap<>();
        for (Shafts.Shaft shaft : shafts) {
            byBottom.put(Conversions.toBlockPos(shaft.bottom()), shaft);
        }
        for (var entry : new ArrayList<>(cars.entrySet())) {
            BlockPos bottom = entry.getKey();
            LiftCar car = entry.getValue();
            Shafts.Shaft shaft = byBottom.get(bottom);
            if (shaft == null) {
                cars.remove(bottom);
                fleet.liftBroken(bottom);
                continue;
            }
            if (shaft.topY() < car.topY()) {
                car.resize(shaft.bottomY(), shaft.topY());
                fleet.liftBroken(bottom);
                continue;
            }
            if (shaft.topY() != car.topY()) {
                car.resize(shaft.bottomY(), shaft.topY());
            }
        }
        for (var entry : byBottom.entrySet()) {
            if (!cars.containsKey(entry.getKey())) {
                cars.put(entry.getKey(), new LiftCar(entry.getValue().bottomY(), entry.getValue().topY()));
            }
        }
        // Drops moving entries for removed cars, so a later tick does not see a false transition.
        moving.retainAll(cars.keySet());
        for (var entry : cars.entrySet()) {
            parkOnBlock(entry.getKey(), entry.getValue());
            entry.getValue().setUpgrades(upgradesAt(entry.getKey()));
        }
    }

    /**
     * Counts 0 when the chunk is not loaded or the block is not an ElevatorBlockEntity.
     */
    private int upgradesAt(BlockPos bottom) {
        if (!host.level().isLoaded(bottom)) return 0;
        return host.level().getBlockEntity(bottom) instanceof ElevatorBlockEntity segment
                ? segment.upgradeCount() : 0;
    }

    private double speed(LiftCar car) {
        return LiftUpgrades.speed(host.liftSpeed(),
                ShuttlesStatsManager.INSTANCE.liftSpeedPerUpgrade(), car.upgrades());
    }

    private double accel(LiftCar car) {
        ShuttlesStatsManager stats = ShuttlesStatsManager.INSTANCE;
        return LiftUpgrades.accel(stats.liftAccel(), stats.liftAccelPerUpgrade(), car.upgrades());
    }

    /**
     * Frees the shuttle's place in its car, if it has one, and resets every ride flag. This also
     * works when lift is null.
     */
    void release(Shuttle shuttle) {
        if (shuttle.lift != null) {
            LiftCar car = cars.get(shuttle.lift);
            if (car != null) car.remove(shuttle.id);
        }
        shuttle.lift = null;
        shuttle.crossing = false;
        shuttle.inside = false;
        shuttle.riding = false;
        shuttle.handover = 0;
        shuttle.handedOver = false;
    }

    private LiftCar carFor(Shafts.Shaft shaft) {
        return shaft == null ? null : cars.get(Conversions.toBlockPos(shaft.bottom()));
    }

    private static boolean inShaft(BlockPos bottom, LiftCar car, NodePos node) {
        return node.x() == bottom.getX() && node.z() == bottom.getZ()
                && node.y() >= car.bottomY() && node.y() <= car.topY();
    }

    /**
     * Sets inside once the shuttle's node lies in the bound shaft's column. The shuttle is
     * released when it is then found outside, or when its car no longer exists.
     */
    void observe(Shuttle shuttle, NodePos at) {
        if (shuttle.lift == null) return;
        LiftCar car = cars.get(shuttle.lift);
        if (car == null) {
            release(shuttle);
            return;
        }
        if (inShaft(shuttle.lift, car, at)) {
            shuttle.inside = true;
        } else if (shuttle.inside) {
            release(shuttle);
        }
    }

    /**
     * Returning false keeps the shuttle from starting this segment. ENTER cases look at the shaft
     * of the next node. RIDE starts or continues the ride and always holds, because the car, not
     * the path, moves the shuttle.
     */
    boolean mayStart(Shuttle shuttle, int segment) {
        List<NodePos> path = shuttle.motion.path();
        observe(shuttle, path.get(segment));
        switch (ShaftSteps.classify(path, segment, host::shaftOf)) {
            case ENTER_RIDE -> {
                return mayEnterRide(shuttle, path.get(segment + 1));
            }
            case ENTER_CROSS -> {
                return mayEnterCross(shuttle, path.get(segment + 1));
            }
            case RIDE -> {
                startRide(shuttle, path, segment);
                return false;
            }
            default -> {
                return true;
            }
        }
    }

    /**
     * Holds while no car exists. Otherwise it calls the car to the entry floor and lets the
     * shuttle go only once it has boarded or is already the rider.
     */
    private boolean mayEnterRide(Shuttle shuttle, NodePos entry) {
        Shafts.Shaft shaft = host.shaftOf(entry);
        LiftCar car = carFor(shaft);
        if (car == null) return false;
        if (isRider(car, shuttle)) return true;
        bind(shuttle, shaft, false);
        car.call(shuttle.id, entry.y());
        if (car.canBoard(shuttle.id, entry.y())) {
            car.board(shuttle.id);
            fleet.markSync();
            return true;
        }
        return false;
    }

    private boolean mayEnterCross(Shuttle shuttle, NodePos entry) {
        Shafts.Shaft shaft = host.shaftOf(entry);
        LiftCar car = carFor(shaft);
        if (car == null) return false;
        // A crossing already granted lets the shuttle through. A new one is granted only when
        // canCross allows that floor.
        if (car.isCrossing(shuttle.id)) return true;
        if (car.canCross(entry.y())) {
            bind(shuttle, shaft, true);
            car.beginCross(shuttle.id, entry.y());
            return true;
        }
        return false;
    }

    private void startRide(Shuttle shuttle, List<NodePos> path, int segment) {
        NodePos from = path.get(segment);
        Shafts.Shaft shaft = host.shaftOf(from);
        LiftCar car = carFor(shaft);
        if (car == null) return;
        // A shuttle that is not yet the rider first calls the car. If boarding is not yet possible
        // it returns and waits for a later call.
        if (!isRider(car, shuttle)) {
            bind(shuttle, shaft, false);
            shuttle.inside = true;
            car.call(shuttle.id, from.y());
            if (!car.canBoard(shuttle.id, from.y())) return;
            car.board(shuttle.id);
        }
        // Binding again sets crossing to false. It keeps the same lift when the shaft matches.
        bind(shuttle, shaft, false);
        shuttle.inside = true;
        // A pending handover delays dispatch. Otherwise the car is sent to the floor of the last
        // riding node.
        if (handover(shuttle)) return;
        shuttle.rideEnd = ShaftSteps.rideEnd(path, segment);
        car.send(shuttle.id, path.get(shuttle.rideEnd).y());
        shuttle.riding = true;
        fleet.markSync();
    }

    private static boolean isRider(LiftCar car, Shuttle shuttle) {
        // The null check comes first because a car with no rider returns null.
        return car.rider() != null && car.rider() == shuttle.id;
    }

    /**
     * The first call starts a countdown of liftHandoverTicks and reports a delay. A call that
     * finds handedOver set clears it and passes. A tick count of zero or less never delays.
     */
    private boolean handover(Shuttle shuttle) {
        if (shuttle.handedOver) {
            shuttle.handedOver = false;
            return false;
        }
        int ticks = ShuttlesStatsManager.INSTANCE.liftHandoverTicks();
        if (ticks <= 0) return false;
        shuttle.handover = ticks;
        fleet.markSync();
        return true;
    }

    private void bind(Shuttle shuttle, Shafts.Shaft shaft, boolean crossing) {
        BlockPos bottom = Conversions.toBlockPos(shaft.bottom());
        // Moving to a different shaft releases the old car first, so a shuttle is bound to at most
        // one car at a time.
        if (!bottom.equals(shuttle.lift)) {
            release(shuttle);
            shuttle.lift = bottom;
        }
        shuttle.crossing = crossing;
    }

    /**
     * A missing car ends the ride at once. Otherwise, once the car has arrived at the rideEnd
     * floor and no handover delay starts, the motion jumps to rideEnd.
     */
    boolean rideOver(Shuttle shuttle) {
        LiftCar car = shuttle.lift == null ? null : cars.get(shuttle.lift);
        if (car == null) {
            shuttle.riding = false;
            return true;
        }
        int floor = shuttle.motion.path().get(shuttle.rideEnd).y();
        if (car.arrivedFor(shuttle.id, floor) && !handover(shuttle)) {
            shuttle.motion.skipTo(shuttle.rideEnd);
            shuttle.riding = false;
            fleet.markSync();
            return true;
        }
        return false;
    }

    void sendAll() {
        for (var entry : cars.entrySet()) {
            send(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Clients get the car's height, its target (or its rounded height when it has none), and its
     * drive values while moving. The update goes to every player tracking the bottom block's
     * chunk.
     */
    private void send(BlockPos bottom, LiftCar car) {
        Integer target = car.target();
        ShuttleView.Drive drive = car.moving()
                ? new ShuttleView.Drive((float) car.velocity(), (float) speed(car), (float) accel(car), 0)
                : ShuttleView.Drive.STILL;
        PacketDistributor.sendToPlayersTrackingChunk(host.level(), ChunkPos.containing(bottom),
                new LiftSyncPayload(bottom, car.topY(), (float) car.y(),
                        target == null ? (int) Math.round(car.y()) : target, drive, car.carrying()));
    }

    private void parkOnBlock(BlockPos bottom, LiftCar car) {
        if (host.level().getBlockEntity(bottom) instanceof ElevatorBlockEntity segment) {
            segment.parkLift((float) car.y());
        }
    }
}
