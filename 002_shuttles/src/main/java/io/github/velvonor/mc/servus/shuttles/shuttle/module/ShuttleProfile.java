package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import java.util.Optional;
import java.util.Set;

/** What a shuttle can do, from its tier, tool and speed/handling counters. */
public record ShuttleProfile(
        Set<String> modules,
        boolean fieldOnly,
        int stacks,
        double speed,
        double accel,
        double cornerSpeed,
        double handling,
        boolean liftless,
        int fluidCapacity) {

    public ShuttleProfile {
        // Copied so the profile's module set cannot change afterwards.
        modules = Set.copyOf(modules);
    }

    /** The profile for a tier, an optional tool and the speed/handling counters. */
    public static ShuttleProfile of(ShuttleTiers tiers, int tier, Optional<ModuleSpec> tool,
            int speed, int handling) {
        // A shuttle holds at most one tool, so the set has zero or one id.
        java.util.Set<String> ids = tool.map(spec -> java.util.Set.of(spec.id()))
                .orElse(java.util.Set.of());
        boolean fieldOnly = tool.map(ModuleSpec::fieldOnly).orElse(false);
        boolean liftless = tool.map(ModuleSpec::wide).orElse(false);
        int fluidCapacity =
                ids.contains(ModuleSpec.TANKER) ? tiers.tier(tier).tankerCapacity() : 0;
        return new ShuttleProfile(ids, fieldOnly, tiers.tier(tier).stacks(),
                tiers.speed(tier, speed), tiers.accel(tier, speed),
                tiers.cornerSpeed(tier, speed), tiers.factor(tier, handling), liftless,
                fluidCapacity);
    }

    /** Lowest default tier, no modules. */
    public static ShuttleProfile plain() {
        // Under the defaults this gives 2 stacks, speed 0.15, corner speed 0.1, handling factor 1
        // and no fluid.
        return of(ShuttleTiers.DEFAULT, 1, Optional.empty(), 0, 0);
    }
}
