package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * The separation logic between shuttles: each shuttle follows the obstacle ahead of
 * it on a shared lane and may only close up to a gap behind it. Wait-for cycles
 * between leaders are found by {@link #rings}.
 *
 * <p>Pure math, no Minecraft state beyond {@link NodePos} triples.
 */
public final class ShuttleTraffic {
    /** The direction code for "no direction" (past the end of a path). */
    public static final int NONE = -1;

    /** The distance tolerance below which two distances count as a tie. */
    private static final double TIE = 1e-9;

    private ShuttleTraffic() {}

    /** The direction code of a one-cell step: {@code (dx+1)*9 + (dy+1)*3 + (dz+1)}. */
    public static int direction(NodePos from, NodePos to) {
        // Each axis delta is clamped to -1..1 and shifted to 0..2, giving codes 0 to 26: a step
        // along +x is 9*2+3*1+1 = 22, and no move is 13.
        return 9 * (Integer.signum(to.x() - from.x()) + 1)
            + 3 * (Integer.signum(to.y() - from.y()) + 1)
            + Integer.signum(to.z() - from.z()) + 1;
    }

    /** The cell a step in {@code direction} ending at {@code node} started from. */
    static NodePos behind(NodePos node, int direction) {
        // Inverts direction: direction/9-1, direction/3%3-1 and direction%3-1 give dx, dy, dz
        // back. Valid only for codes 0 to 26, never NONE; code 22 ending at (5,0,0) gives (4,0,0).
        return new NodePos(node.x() - (direction / 9 - 1), node.y() - (direction / 3 % 3 - 1),
            node.z() - (direction % 3 - 1));
    }

    /**
     * The planning facts about one shuttle. Its position is {@code segment + progress}:
     * the fractional place between path index {@code segment} and the one after it.
     *
     * @param order    a total order; exact distance ties break by it
     * @param obstacle whether the shuttle blocks others
     * @param moving   whether it is driving
     */
    public record Car(int id, long order, List<NodePos> path, int segment, double progress,
                      int lastHeading, boolean inGarage, boolean obstacle, boolean moving,
                      double speed, double accel, int stopTicks) {
        double position() {
            return segment + progress;
        }

        int last() {
            return path.size() - 1;
        }

        /** The inbound direction at path[k] — of the segment from k-1, or the last heading before segment 0. */
        int in(int k) {
            return k > 0 ? direction(path.get(k - 1), path.get(k)) : lastHeading;
        }

        /** The outbound direction at path[k] — of the segment to k+1, or {@link #NONE} at the end. */
        int out(int k) {
            return k < last() ? direction(path.get(k), path.get(k + 1)) : NONE;
        }

        /** The distance to brake from the current speed. */
        double brake() {
            // v²/(2a), so speed 0.4 with accel 0.1 needs 0.8. A non-positive accel gives 0 instead
            // of dividing by zero.
            return accel <= 0 ? 0 : speed * speed / (2 * accel);
        }
    }

    /**
     * How far a car may advance behind the leader it follows, the leader's id and the
     * leader's speed (zero when the leader is not moving). Nothing to follow is
     * {@link #FREE}.
     */
    public record Limit(double room, int leader, double leaderSpeed) {
        public static final Limit FREE = new Limit(Double.POSITIVE_INFINITY, -1, 0);

        public boolean led() {
            return leader >= 0;
        }
    }

    /** A directed step between two adjacent nodes. */
    public record Step(NodePos from, NodePos to) {}

    private record Entry(Car car, double distance, int in, int out) {}

    /**
     * The limit of every car, keyed by car id: the nearest obstacle within
     * {@code window} that shares a lane with it and goes first, minus {@code gap}.
     * Ordering is by distance, with {@link Car#order} breaking exact ties.
     */
    public static Map<Integer, Limit> limits(Collection<Car> cars, double gap, double window) {
        var entries = entries(cars, window);
        var limits = new LinkedHashMap<Integer, Limit>();
        for (Car car : cars) limits.put(car.id(), limitOf(car, entries, gap, window));
        return limits;
    }

    private static Map<NodePos, List<Entry>> entries(Collection<Car> cars, double window) {
        // Index the upcoming path cells of every obstacle, within the window.
        var entries = new HashMap<NodePos, List<Entry>>();
        for (Car car : cars) {
            if (!car.obstacle()) continue;
            // Clamping to last keeps a car past its path end on its last cell. Distances grow by
            // one per index, so the first one over window ends the scan. The current cell can be
            // negative: segment 3, progress 0.25 gives -0.25, then 0.75.
            for (int k = Math.min(car.segment(), car.last()); k <= car.last(); k++) {
                double distance = k - car.position();
                if (distance > window) break;
                entries.computeIfAbsent(car.path().get(k), node -> new ArrayList<>())
                       .add(new Entry(car, distance, car.in(k), car.out(k)));
                // Stop at the cell where the path turns vertical.
                if (vertical(car.out(k))) break;
            }
        }
        return entries;
    }

    /**
     * Keeps the obstacle leaving the least room: reaching a cell at 5 where the leader is at 2,
     * with gap 1, leaves 2. Equal rooms keep the first found, and room goes negative when already
     * too close.
     */
    private static Limit limitOf(Car car, Map<NodePos, List<Entry>> entries, double gap, double window) {
        double room = Double.POSITIVE_INFINITY;
        Car leader = null;
        for (int k = Math.min(car.segment(), car.last()); k <= car.last(); k++) {
            double distance = k - car.position();
            if (distance > window) break;
            var here = entries.get(car.path().get(k));
            if (here == null) continue;
            int in = car.in(k), out = car.out(k);
            for (Entry entry : here) {
                Car other = entry.car();
                // Obstacles index their own cells too.
                if (other.id() == car.id()) continue;
                if (!sharesLane(in, out, entry.in(), entry.out())) continue;
                if (!goesFirst(other, entry.distance(), car, distance, gap)) continue;
                double left = distance - entry.distance() - gap;
                if (left < room) {
                    room = left;
                    leader = other;
                }
            }
            if (vertical(out)) break;
        }
        return leader == null ? Limit.FREE
            : new Limit(room, leader.id(), leader.moving() ? leader.speed() : 0);
    }

    /** Whether a direction code has a vertical component. */
    static boolean vertical(int direction) {
        // The middle digit is dy+1. The NONE check is needed because in Java -1/3%3 is 0, which
        // would count the path end as vertical.
        return direction != NONE && direction / 3 % 3 != 1;
    }

    /** Whether two passages through a cell share an inbound or outbound direction. */
    static boolean sharesLane(int in, int out, int otherIn, int otherOut) {
        return same(in, otherIn) || same(in, otherOut) || same(out, otherIn) || same(out, otherOut);
    }

    private static boolean same(int a, int b) {
        return a != NONE && a == b;
    }

    /**
     * Whether {@code other} passes the cell before {@code car}. A car in the garage only
     * goes first against another car in the garage; a car in the garage yields to any
     * nearer car, and to a moving one that could not stop short of it.
     */
    static boolean goesFirst(Car other, double otherDistance, Car car, double distance, double gap) {
        if (other.inGarage()) return car.inGarage() && nearerOrLower(other, otherDistance, car, distance);
        if (car.inGarage()) {
            // An outside car at or before this distance wins, with no order tie-break. Beyond that
            // it wins only if moving and the space left is under brake plus speed: at 6 against 2,
            // with gap 1, speed 0.5 and accel 0.1, 3 is not under 1.75.
            if (otherDistance <= distance) return true;
            // The other car goes first if it cannot brake within the space left.
            return other.moving() && otherDistance - distance - gap < other.brake() + other.speed();
        }
        return nearerOrLower(other, otherDistance, car, distance);
    }

    private static boolean nearerOrLower(Car other, double otherDistance, Car car, double distance) {
        // Distances within TIE fall to order; equal orders mean neither car goes first.
        return Math.abs(otherDistance - distance) > TIE ? otherDistance < distance
            : other.order() < car.order();
    }

    /** Wait-for cycles in a leader assignment, as the ordered rings they form. */
    public static List<List<Integer>> rings(Map<Integer, Integer> leaderOf) {
        var rings = new ArrayList<List<Integer>>();
        var done = new HashSet<Integer>();
        for (Integer start : leaderOf.keySet()) {
            var trail = new ArrayList<Integer>();
            var index = new HashMap<Integer, Integer>();
            Integer at = start;
            // A walk ends at a car with no leader, at one finished by an earlier walk, or at a
            // repeat. Only a repeat forms a ring, starting from its first visit: 1→2, 2→3, 3→2
            // gives [2,3]. A car leading itself is a ring of one.
            while (at != null && !done.contains(at) && !index.containsKey(at)) {
                index.put(at, trail.size());
                trail.add(at);
                at = leaderOf.get(at);
            }
            if (at != null && index.containsKey(at)) {
                rings.add(List.copyOf(trail.subList(index.get(at), trail.size())));
            }
            done.addAll(trail);
        }
        return rings;
    }

    /** Whether the leader chain after {@code start} reaches a node matching {@code test}.
     *  Stops on revisits. */
    public static boolean chainReaches(Map<Integer, Integer> leaderOf, int start, IntPredicate test) {
        var seen = new HashSet<Integer>();
        // Starts at start's leader, so start is tested only if the chain loops back.
        for (Integer at = leaderOf.get(start); at != null && seen.add(at); at = leaderOf.get(at)) {
            if (test.test(at)) return true;
        }
        return false;
    }

    /**
     * The load each obstacle outside the garage puts on a step: a car between two cells
     * loads the step it is on with {@code perShuttle}; a car standing on a cell loads
     * the step it arrived by with {@code perShuttle} plus its stop ticks.
     */
    public static Map<Step, Double> stepLoads(Collection<Car> cars, double perShuttle) {
        var loads = new HashMap<Step, Double>();
        for (Car car : cars) {
            if (car.inGarage() || !car.obstacle()) continue;
            int k = Math.min(car.segment(), car.last());
            NodePos at = car.path().get(k);
            if (car.progress() > 0 && k < car.last()) {
                loads.merge(new Step(at, car.path().get(k + 1)), perShuttle, Double::sum);
                continue;
            }
            // Standing, or past the last index: load the step it arrived by.
            int in = car.in(k);
            // Without a last heading at segment 0 there is no arriving step.
            if (in == NONE) continue;
            loads.merge(new Step(k > 0 ? car.path().get(k - 1) : behind(at, in), at),
                perShuttle + car.stopTicks(), Double::sum);
        }
        return loads;
    }
}
