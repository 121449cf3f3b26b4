package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The car in a shaft: its height, a call list and at most one rider.
 * Pickup calls wait their turn, first come first served; while someone is carried
 * the car heads for the rider's own floor. The car stops rather than move into a
 * floor that a mule is crossing.
 */
public final class LiftCar {
    /** A standing pickup call: which mule is waiting, and on which floor. */
    public record Call(int id, int floor) {
    }

    private int bottomY;
    private int topY;
    /** The car's height; fractional while gliding between floors. */
    private double y;

    /** The carried mule, or null for an empty car. */
    private Integer rider;

    /** Where the rider asked to go; null parks the car at its floor. */
    private Integer riderTarget;

    /** Standing pickup calls, oldest first. */
    private final ArrayDeque<Call> calls = new ArrayDeque<>();

    /** Mules crossing the shaft, mapped to the floor each crosses; the car does not move into them. */
    private final Map<Integer, Integer> crossers = new LinkedHashMap<>();

    private boolean moving;

    /** The car's current speed. */
    private double velocity;

    /** Applied module upgrades. */
    private int upgrades;

    public LiftCar(int bottomY, int topY) {
        this.bottomY = bottomY;
        this.topY = topY;
        this.y = bottomY;
    }

    public double y() {
        return y;
    }

    public int bottomY() {
        return bottomY;
    }

    public int topY() {
        return topY;
    }

    /** Where the code says to head: the rider's destination, else the next call's floor. */
    public Integer target() {
        if (rider != null) {
            return riderTarget;
        }
        Call next = calls.peekFirst();
        return next == null ? null : next.floor();
    }

    public boolean moving() {
        return moving;
    }

    public Integer rider() {
        return rider;
    }

    public boolean carrying() {
        return rider != null;
    }

    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public boolean hasCalled(int shuttle) {
        for (Call call : calls) {
            if (call.id() == shuttle) {
                return true;
            }
        }
        return false;
    }

    /** Wait your turn. Reject when the call is already standing or the mule rides along. */
    public void call(int shuttle, int floor) {
        // A mule that already has a standing call keeps its first place and floor; calling again
        // from another floor changes nothing.
        if (!hasCalled(shuttle) && (rider == null || rider != shuttle)) {
            calls.addLast(new Call(shuttle, floor));
        }
    }

    /** A caller may board only at its own turn: at the head of the line, on its floor. */
    public boolean canBoard(int shuttle, int floor) {
        Call turn = calls.peekFirst();
        // The height must equal the floor exactly; tick snaps y onto the target on arrival, so a
        // car still gliding never admits anyone.
        return rider == null && turn != null && turn.id() == shuttle && turn.floor() == floor && y == floor;
    }

    public void board(int shuttle) {
        Call turn = calls.peekFirst();
        // Only the head of the line and an empty car are checked here; the floor and height are
        // checked in canBoard, which callers use first.
        if (turn == null || turn.id() != shuttle || rider != null) {
            throw new IllegalStateException("shuttle " + shuttle + " cannot board");
        }
        calls.pollFirst();
        rider = shuttle;
        // With no target the car stays where the rider boarded until send gives it one.
        riderTarget = null;
    }

    public void send(int shuttle, int floor) {
        if (rider != null && rider == shuttle) {
            riderTarget = clamp(floor);
        }
    }

    public boolean arrivedFor(int shuttle, int floor) {
        return rider != null && rider == shuttle && riderTarget != null && riderTarget == floor && y == floor;
    }

    public void leave(int shuttle) {
        if (rider != null && rider == shuttle) {
            rider = null;
            riderTarget = null;
        }
    }

    /**
     * Whether a mule may cross this floor: when the car does not block it, or when the
     * car stands there with nobody aboard and not underway.
     */
    public boolean canCross(int floor) {
        // A car parked here and empty lets the mule pass even though it blocks the floor.
        return Flaps.angle(y, floor) == 0.0 || (y == floor && rider == null && !moving);
    }

    /**
     * A mule crosses this floor ({@code floor}): the car will not move into it until
     * {@link #endCross} is called.
     */
    public void beginCross(int shuttle, int floor) {
        crossers.put(shuttle, floor);
    }

    /** The crossing mule is through: its floor blocks nothing now. */
    public void endCross(int shuttle) {
        crossers.remove(shuttle);
    }

    public boolean isCrossing(int shuttle) {
        return crossers.containsKey(shuttle);
    }

    /**
     * Step toward the code's target. A step that would move into a floor being crossed
     * stops the car instead. {@code speed} is the cruise, {@code accel} the acceleration.
     */
    public void tick(double speed) {
        tick(speed, speed);
    }

    public void tick(double speed, double accel) {
        // Cleared every tick, so moving is true only after a tick that actually moved the car.
        moving = false;
        Integer target = target();
        // Reaching or losing the target drops the speed to zero, so the next trip starts again
        // from rest.
        if (target == null || y == target) {
            velocity = 0.0;
            return;
        }
        double gap = target - y;
        double step = ShuttleDrive.next(velocity, speed, accel, Math.abs(gap));
        // Within one step of the target, y lands exactly on it. For example, y 4.6, target 5 and
        // step 0.4 give y = 5.0, not 4.9999. The 1e-9 absorbs rounding so the exact floor checks
        // elsewhere can still pass.
        double next = Math.abs(gap) <= step + 1e-9 ? (double) target : y + Math.signum(gap) * step;
        // Only the planned height is tested. If it is blocked the car does not move at all and
        // loses its speed.
        for (int floor : crossers.values()) {
            if (Flaps.angle(next, floor) > 0.0) {
                velocity = 0.0;
                return;
            }
        }
        y = next;
        // The step length stands in for velocity, and it is zeroed on arrival.
        velocity = y == target ? 0.0 : step;
        moving = true;
    }

    /** Applied upgrade modules: 0 is bare. */
    public int upgrades() {
        return upgrades;
    }

    public void setUpgrades(int upgrades) {
        this.upgrades = Math.max(0, upgrades);
    }

    public double velocity() {
        return velocity;
    }

    /** The shaft grew or shrank: the car and the rider's target are clamped into the new range. */
    public void resize(int bottomY, int topY) {
        this.bottomY = bottomY;
        this.topY = topY;
        // A car left outside the new range is pulled to the nearest end, for example to topY when
        // the shaft shrank below it.
        this.y = Math.max(bottomY, Math.min(topY, this.y));
        if (riderTarget != null) {
            riderTarget = clamp(riderTarget);
        }
    }

    /** A shuttle is gone: its calls, ride and crossing go with it. */
    public void remove(int shuttle) {
        // Every standing call of this shuttle goes, not only the first.
        calls.removeIf(c -> c.id() == shuttle);
        if (rider != null && rider == shuttle) {
            rider = null;
            riderTarget = null;
        }
        crossers.remove(shuttle);
    }

    private int clamp(int floor) {
        return Math.max(bottomY, Math.min(topY, floor));
    }
}
