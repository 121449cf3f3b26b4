package io.github.velvonor.mc.servus.foundation.drive;

import java.util.Optional;

/**
 * A driver's effect on the machines it turns.
 *
 * <ul>
 *   <li>{@link #workPerTick} - what it provides each tick, fed to a powered drive's output.</li>
 *   <li>{@link #workPerTurn} - what it provides each full turn of the crank.</li>
 *   <li>{@link #exhaustionPerTurn} - food exhaustion paid each turn of the crank.</li>
 * </ul>
 */
public record DriveStats(int workPerTick, int workPerTurn, float exhaustionPerTurn) {

    /** The hand crank: work and exhaustion per turn by default. */
    public static final DriveStats HAND_CRANK = new DriveStats(0, 25, 0.1F);

    /** Electric motor drive stats. */
    public static final DriveStats ELECTRIC_MOTOR = new DriveStats(5, 0, 0F);

    /**
     * A datapack's override. It loads as a sparse set - a pack can change just the cost without dictating the others.
     * Each field is optional, falling back to the driver's default.
     */
    public record Partial(Optional<Integer> workPerTick, Optional<Integer> workPerTurn,
                          Optional<Float> exhaustionPerTurn) {

        /** This override folded over the driver's defaults, with every value floored at zero. */
        public DriveStats over(DriveStats defaults) {
            // Each absent field takes the default. For example, only exhaustion 0.5 over
            // HAND_CRANK gives (0, 25, 0.5). Negative values from a pack become 0.
            return new DriveStats(Math.max(0, workPerTick.orElse(defaults.workPerTick())),
                    Math.max(0, workPerTurn.orElse(defaults.workPerTurn())),
                    Math.max(0, exhaustionPerTurn.orElse(defaults.exhaustionPerTurn())));
        }
    }
}
