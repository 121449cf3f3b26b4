package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.shuttle.LiftSyncPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleDrive;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The synced state of the lifts the client knows about, keyed by the bottom block.
 */
public final class ClientLifts {

    /**
     * One synced lift plus the game time it was received, for dead-reckoning.
     */
    public record Lift(LiftSyncPayload lift, long receivedTick) {

        /** The car's displayed Y at {@code time} — one step {@link ShuttleDrive#next} forward per tick since the sync. */
        public double yAt(double time) {
            // Clamped to 0..400 ticks. A clock behind receivedTick gives the synced Y, and an old
            // sync stops moving after 400 ticks.
            double elapsed = Math.min(Math.max(0, time - receivedTick), 400.0);
            double y = lift.y();
            ShuttleView.Drive drive = lift.drive();
            // No top speed, or already at the target, means the car does not move.
            if (drive.top() <= 0f || lift.target() == y) return y;
            double sign = Math.signum(lift.target() - y);
            double v = drive.speed();
            double moved = 0;
            double gap = Math.abs(lift.target() - y);
            // Steps one whole tick at a time and stops once the gap is covered.
            for (int t = 0; t < (int) Math.floor(elapsed) && moved < gap; t++) {
                v = ShuttleDrive.next(v, drive.top(), drive.accel(), gap - moved);
                moved += v;
            }
            double part = elapsed - Math.floor(elapsed);
            // A partial tick adds that share of the next step. For example, 10.25 ticks adds a
            // quarter of step 11.
            if (part > 0 && moved < gap) moved += ShuttleDrive.next(v, drive.top(), drive.accel(), gap - moved) * part;
            // Capped at the gap, so the car never passes its target.
            return y + sign * Math.min(gap, moved);
        }
    }

    private static final Map<BlockPos, Lift> LIFTS = new HashMap<>();

    private ClientLifts() {}

    /** Keep the lift's state and remember when it arrived. */
    public static void update(LiftSyncPayload payload) {
        var level = Minecraft.getInstance().level;
        // Without a level the sync is stamped tick 0.
        long now = level == null ? 0 : level.getGameTime();
        LIFTS.put(payload.bottom(), new Lift(payload, now));
    }

    public static Lift lift(BlockPos bottom) {
        return LIFTS.get(bottom);
    }

    public static void forget(BlockPos bottom) {
        LIFTS.remove(bottom);
    }

    public static void clear() {
        LIFTS.clear();
    }
}
