package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BuildStep;

import java.util.List;

/**
 * Tier numbers start at 1; lookups clamp any value into 1 to topTier.
 */
public record ShuttleTiers(
        double baseSpeed,
        double speedPerCount,
        double accel,
        double accelPerCount,
        int stopTicks,
        int stackTicks,
        double handlingFactor,
        List<Tier> tiers,
        double corner,
        double cornerPerCount) {

    public static final double DEFAULT_ACCEL = 0.01;
    public static final double DEFAULT_ACCEL_PER_COUNT = 0.0025;
    public static final double DEFAULT_CORNER = 0.1;
    public static final double DEFAULT_CORNER_PER_COUNT = 0.005;
    /**
     * The defaults scale this per tier to 4000, 8000 and 16000.
     */
    public static final int DEFAULT_TANKER_CAPACITY = 4000;

    /**
     * A count of zero or less is dropped when a sheet becomes a checklist.
     */
    public record Supply(String id, int count) {}

    /**
     * One tier: {@code stacks} caps the cargo, {@code maxSpeed} / {@code maxHandling} cap the
     * module counters, {@code build} and {@code steps} describe building this tier, and
     * {@code tankerCapacity} is the tanker's fluid capacity.
     */
    public record Tier(
            int stacks,
            int maxSpeed,
            int maxHandling,
            List<Supply> build,
            List<BuildStep> steps,
            int tankerCapacity) {

        public Tier {
            // Every tier has at least one stack and one unit of fluid, and counter ceilings cannot
            // go negative.
            stacks = Math.max(1, stacks);
            tankerCapacity = Math.max(1, tankerCapacity);
            maxSpeed = Math.max(0, maxSpeed);
            maxHandling = Math.max(0, maxHandling);
            build = List.copyOf(build);
            // A tier without a build sheet has no steps; an empty step list falls back to
            // the default steps.
            steps = build.isEmpty() ? List.of()
                    : (steps.isEmpty() ? BuildStep.DEFAULTS : List.copyOf(steps));
        }

        /** Default tanker capacity. */
        public Tier(int stacks, int maxSpeed, int maxHandling, List<Supply> build,
                List<BuildStep> steps) {
            this(stacks, maxSpeed, maxHandling, build, steps, DEFAULT_TANKER_CAPACITY);
        }

        /** Default steps and tanker capacity. */
        public Tier(int stacks, int maxSpeed, int maxHandling, List<Supply> build) {
            this(stacks, maxSpeed, maxHandling, build, List.of());
        }

        /**
         * Any kind other than SPEED reads the handling ceiling.
         */
        public int max(ShuttleTiers.Kind kind) {
            return kind == ShuttleTiers.Kind.SPEED ? maxSpeed : maxHandling;
        }
    }

    /** Module counter kinds. */
    public enum Kind {
        SPEED,
        HANDLING
    }

    /** Shipped defaults. */
    public static final ShuttleTiers DEFAULT =
            new ShuttleTiers(
                    0.15,
                    0.04,
                    10,
                    4,
                    0.8,
                    List.of(
                            new Tier(2, 2, 2, List.of(), List.of(), DEFAULT_TANKER_CAPACITY),
                            new Tier(
                                    4,
                                    4,
                                    4,
                                    List.of(
                                            new Supply("minecraft:gold_ingot", 16),
                                            new Supply("minecraft:chest", 2),
                                            new Supply("minecraft:redstone", 16)),
                                    List.of(),
                                    DEFAULT_TANKER_CAPACITY * 2),
                            new Tier(
                                    8,
                                    8,
                                    8,
                                    List.of(
                                            new Supply("minecraft:diamond", 8),
                                            new Supply("minecraft:gold_block", 2),
                                            new Supply("minecraft:ender_chest", 1)),
                                    List.of(),
                                    DEFAULT_TANKER_CAPACITY * 4)));

    /** Acceleration and corner law defaulted. */
    public ShuttleTiers(
            double baseSpeed,
            double speedPerCount,
            int stopTicks,
            int stackTicks,
            double handlingFactor,
            List<Tier> tiers) {
        // DEFAULT uses this form: baseSpeed 0.15, speedPerCount 0.04, stopTicks 10, stackTicks 4,
        // handlingFactor 0.8.
        this(
                baseSpeed,
                speedPerCount,
                DEFAULT_ACCEL,
                DEFAULT_ACCEL_PER_COUNT,
                stopTicks,
                stackTicks,
                handlingFactor,
                tiers);
    }

    /** Corner law defaulted. */
    public ShuttleTiers(
            double baseSpeed,
            double speedPerCount,
            double accel,
            double accelPerCount,
            int stopTicks,
            int stackTicks,
            double handlingFactor,
            List<Tier> tiers) {
        this(
                baseSpeed,
                speedPerCount,
                accel,
                accelPerCount,
                stopTicks,
                stackTicks,
                handlingFactor,
                tiers,
                DEFAULT_CORNER,
                DEFAULT_CORNER_PER_COUNT);
    }

    public ShuttleTiers {
        // tier() indexes into this list, so an empty list would leave no tier to fall back to.
        if (tiers.isEmpty()) {
            throw new IllegalArgumentException("at least one tier");
        }
        tiers = List.copyOf(tiers);
        baseSpeed = Math.max(0.01, baseSpeed);
        speedPerCount = Math.max(0, speedPerCount);
        accel = Math.max(1.0E-4, accel);
        accelPerCount = Math.max(0, accelPerCount);
        stopTicks = Math.max(0, stopTicks);
        stackTicks = Math.max(0, stackTicks);
        // Kept between 0.01 and 1, so factor only ever shortens times and never lengthens them.
        handlingFactor = Math.max(0.01, Math.min(1, handlingFactor));
        corner = Math.max(0.01, corner);
        cornerPerCount = Math.max(0, cornerPerCount);
    }

    public int topTier() {
        return tiers.size();
    }

    public Tier tier(int tier) {
        // With three tiers, 0 reads tier 1 and 7 reads tier 3.
        return tiers.get(Math.max(1, Math.min(topTier(), tier)) - 1);
    }

    /** A counter clamped to the tier's ceiling. */
    public int clamp(int tier, ShuttleTiers.Kind kind, int count) {
        // Negatives become zero; under the defaults, a speed count of 6 on tier 2 becomes 4.
        return Math.max(0, Math.min(tier(tier).max(kind), count));
    }

    /** Cruise speed on a straight, from the clamped speed counter. */
    public double speed(int tier, int count) {
        // Defaults, tier 2 with count 4: 0.15 + 0.04 × 4 = 0.31.
        return baseSpeed + speedPerCount * clamp(tier, ShuttleTiers.Kind.SPEED, count);
    }

    /** Accel toward the throttle on a straight, per tick. */
    public double accel(int tier, int count) {
        return accel + accelPerCount * clamp(tier, ShuttleTiers.Kind.SPEED, count);
    }

    /** Corner speed, clamped to never exceed cruise speed nor fall below accel. */
    public double cornerSpeed(int tier, int count) {
        int clamped = clamp(tier, ShuttleTiers.Kind.SPEED, count);
        double law = corner + cornerPerCount * clamped;
        // The cruise cap applies last, so it wins even over accel. Defaults, tier 3 with count 8:
        // law 0.14, accel 0.03 and cruise 0.47 give 0.14.
        return Math.min(speed(tier, count), Math.max(accel(tier, count), law));
    }

    /** Handling factor for a count: handlingFactor raised to the clamped count. */
    public double factor(int tier, int count) {
        // Defaults, tier 2 with handling 4: 0.8^4 ≈ 0.41.
        return Math.pow(handlingFactor, clamp(tier, ShuttleTiers.Kind.HANDLING, count));
    }

    public int stopTicks(double factor, int stacks) {
        // Base time plus per-stack time, scaled, with negative stacks counted as zero and never
        // under one tick. Defaults, 4 stacks at factor 0.41: (10 + 16) × 0.41 ≈ 10.7, which rounds
        // to 11.
        return Math.max(1, (int) Math.round((stopTicks + stackTicks * Math.max(0, stacks)) * factor));
    }

    public static int workTicks(int base, double factor) {
        // Never below one tick, even with a base of 0 or a tiny factor.
        return Math.max(1, (int) Math.round(base * factor));
    }

    /** How many more counters of {@code kind} fit under the tier's ceiling. */
    public int room(int tier, ShuttleTiers.Kind kind, int current) {
        // A current count already over the ceiling gives zero, not a negative.
        return Math.max(0, tier(tier).max(kind) - current);
    }

    /** The build sheet for the tier after {@code tier} — empty at the top. */
    public List<Supply> nextBuild(int tier) {
        // At or above topTier there is nothing to build; tier 0 or below reads tier 1's sheet
        // through the clamp.
        return tier >= topTier() ? List.of() : tier(tier + 1).build();
    }

    /** The build steps for the tier after {@code tier} — empty at the top. */
    public List<BuildStep> nextSteps(int tier) {
        // Same bounds as nextBuild; a tier without a build sheet also has no steps.
        return tier >= topTier() ? List.of() : tier(tier + 1).steps();
    }
}
