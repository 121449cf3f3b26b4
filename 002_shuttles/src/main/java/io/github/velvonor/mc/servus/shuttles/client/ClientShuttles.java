package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleSyncPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The synced state of the garages the client knows about, keyed by the garage's own block.
 */
public final class ClientShuttles {

    /**
     * A shuttle that has pulled into a garage.
     *
     * @param receivedTick the game time of the sync that last showed it driving
     */
    public record Parked(ShuttleView view, long receivedTick) {
    }

    /**
     * One garage's fleet as the client knows it — the shuttles it sent out, dead-reckoned from when the sync arrived,
     * and the ones it has parked.
     */
    public static final class Fleet {
        /**
         * One sync's shuttles, kept exactly as received and reckoned forward from receivedTick.
         */
        private final List<ShuttleView> views;
        private final long receivedTick;
        private final List<Parked> parked;
        /**
         * How open the roof is: open (1) or shut (0).
         */
        double openness;
        /**
         * The shutter's time stamp — {@link Double#NaN} until set.
         */
        double shutterTime = Double.NaN;

        Fleet(List<ShuttleView> views, long receivedTick, List<Parked> parked) {
            this.views = views;
            this.receivedTick = receivedTick;
            this.parked = parked;
        }

        public List<ShuttleView> views() {
            return views;
        }

        public long receivedTick() {
            return receivedTick;
        }

        public List<Parked> parked() {
            return parked;
        }
    }

    /**
     * Measured in path steps from the garage at the end of the path.
     */
    private static final double PARKING_REACH = 2.5;
    private static final Map<BlockPos, Fleet> FLEETS = new HashMap<>();

    private ClientShuttles() {
    }

    /**
     * Keep the garage's fleet and remember when it arrived.
     */
    public static void update(ShuttleSyncPayload payload) {
        var level = Minecraft.getInstance().level;
        // Without a level the sync is stamped tick 0.
        long now = level == null ? 0 : level.getGameTime();
        BlockPos garage = payload.garage();
        Fleet old = FLEETS.get(garage);

        // Work out who has parked since the last sync: shuttles the old fleet had heading in that are no longer
        // there.
        List<Parked> parked = new ArrayList<>();
        // Parked shuttles from earlier syncs are kept until a shuttle leaves the garage.
        if (old != null) {
            parked.addAll(old.parked);
            // Match old shuttles to new ones greedily, by path
            List<ShuttleView> unmatched = new ArrayList<>(payload.shuttles());
            for (ShuttleView view : old.views) {
                // takeSamePath must run first because it consumes the match. Only a shuttle with
                // no path match in the new sync is tested for driving in, reckoned from the old
                // sync's tick.
                if (!takeSamePath(unmatched, view) && drivingIn(view, garage, now - old.receivedTick)) {
                    // Keeps the old sync's tick so the shuttle is drawn from where that sync last
                    // had it.
                    parked.add(new Parked(view, old.receivedTick));
                }
            }
        }
        // A shuttle starting a leg out of the garage clears the parked ones
        if (payload.shuttles().stream().anyMatch(view -> view.path().getFirst().equals(garage) && view.segment() == 0)) {
            parked.clear();
        }

        Fleet fleet = new Fleet(payload.shuttles(), now, parked);
        if (old != null) {
            // Carry the roof state over
            fleet.openness = old.openness;
            fleet.shutterTime = old.shutterTime;
        }
        FLEETS.put(garage, fleet);
    }

    /**
     * Removes only the first equal path. Two shuttles on the same path each consume one entry.
     */
    private static boolean takeSamePath(List<ShuttleView> views, ShuttleView view) {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).path().equals(view.path())) {
                views.remove(i);
                return true;
            }
        }
        return false;
    }

    private static boolean drivingIn(ShuttleView view, BlockPos garage, double elapsed) {
        List<BlockPos> path = view.path();
        // Only paths of at least two nodes that end at this garage count.
        if (path.size() < 2 || !path.getLast().equals(garage)) return false;
        double[] at = ShuttleGlide.at(view, elapsed);
        // With at[0] + at[1] = 3.0 on a 6-node path, 5 - 3.0 = 2.0 ≤ 2.5, so the shuttle counts as
        // parked.
        return path.size() - 1 - (at[0] + at[1]) <= PARKING_REACH;
    }

    public static Fleet fleet(BlockPos garage) {
        return FLEETS.get(garage);
    }

    public static void forget(BlockPos garage) {
        FLEETS.remove(garage);
    }

    public static void clear() {
        FLEETS.clear();
    }
}
