package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.shuttles.gantry.TankRef;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Everything one shuttle is, in one place: state, drive, phases, handoffs and timers. */
final class Shuttle {
    private static int nextId;
    final Garage garage;
    final int slot;
    /**
     * Ids count up from zero across every shuttle created in this process.
     */
    final int id = nextId++;
    ShuttleProfile profile;
    ItemStack item = ItemStack.EMPTY;
    ShuttleMotion motion;
    Leg leg = Leg.HOME;
    /** The loads aboard, each with its job; empty while not busy. */
    final List<Load> loads = new ArrayList<>();
    int stop;
    ShuttleMotion stopAt;
    /** The harvest run, if any. */
    HarvestRun run;

    SpreadRun spread;
    SupplyRun supply;
    /** The lift in use, and the state of the ride. */
    BlockPos lift;
    boolean crossing;
    boolean inside;
    boolean riding;
    int rideEnd;
    double speed;
    ShuttleMotion speedFor;
    int door;
    ShuttleMotion doorFor;
    int handover;
    boolean handedOver;
    ShuttleMotion paidFor;
    int paidThrough = -1;
    /** The tank being pumped. */
    TankRef pumping;
    boolean pumpingIntoGantry;
    Settle restoring;
    StrandReason strandReason;
    int lastHeading = -1;
    boolean inGarage = true;
    /** The room ahead; infinite when nothing is ahead. */
    double room = Double.POSITIVE_INFINITY;
    int leader = -1;
    double leaderSpeed;
    /** NaN while not in a ring. */
    double ringSpeed = Double.NaN;
    long followShown;

    Shuttle(Garage garage, int slot, ShuttleProfile profile) {
        this.garage = garage;
        this.slot = slot;
        this.profile = profile;
    }

    boolean busy() {
        return !loads.isEmpty();
    }

    boolean out() {
        // && binds tighter than ||: the shuttle is out when busy, or when it has a motion that has
        // not arrived.
        return busy() || motion != null && !motion.arrived();
    }

    boolean insideGarage() {
        // True only at the very start of the first segment.
        return inGarage && motion != null && motion.segment() == 0 && motion.progress() == 0;
    }

    boolean leavingGarage() {
        // insideGarage already guarantees that motion is non-null here.
        return insideGarage() && !motion.arrived() && motion.start().equals(garage.inside);
    }

    boolean atOpenDoor() {
        // Compared by identity: the open door belongs to one motion object, and a new motion
        // starts with the door closed.
        return doorFor == motion && leavingGarage();
    }

    boolean inRing() {
        return !Double.isNaN(ringSpeed);
    }

    ShuttleJob lead() {
        return loads.isEmpty() ? null : loads.get(0).job;
    }

    /** The node the shuttle is at. */
    NodePos at() {
        // Requires a motion; it throws when motion is null.
        return motion.currentNode();
    }

    /** The active field run: harvest, else spread, else supply. */
    FieldRun fieldRun() {
        if (run != null) {
            return run;
        }
        // A harvest run outranks a spread run, and a spread run outranks a supply run.
        return spread != null ? spread : supply;
    }

    /** The item to render: the field run's, else a copy of the first non-empty cargo aboard. */
    ItemStack shownCargo() {
        FieldRun r = fieldRun();
        if (r != null) {
            return r.shown();
        }
        for (Load load : loads) {
            if (!load.cargo.isEmpty()) {
                // A copy, so the caller may change it without touching the load's cargo.
                return load.cargo.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    /** The liquid to render inside the capsule: the first non-empty aboard, else nothing. */
    FluidStack shownFluid() {
        for (Load load : loads) {
            if (!load.fluid.isEmpty()) {
                // Returned as is, unlike the cargo; callers must not change it.
                return load.fluid;
            }
        }
        return FluidStack.EMPTY;
    }

    /** One job aboard: its cargo, fluid, fluid target, and the stops still owed. */
    static final class Load {
        final ShuttleJob job;
        ItemStack cargo = ItemStack.EMPTY;
        FluidStack fluid = FluidStack.EMPTY;
        TankRef fluidTarget;
        final Set<TankRef> tried = new HashSet<>();
        final List<BlockPos> stops = new ArrayList<>();
        /** Whether the cargo is being stored. */
        boolean storing;

        Load(ShuttleJob job) {
            this.job = job;
            // The fluid target is fixed once, from the job, when the load is made.
            if (job instanceof FluidJob f) {
                this.fluidTarget = f.targetRef();
            }
            if (job instanceof PutAwayJob p) {
                // A put-away starts with its storage target as the one owed stop.
                stops.add(p.target());
            }
        }
    }
}
