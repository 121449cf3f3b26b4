/*
 * Immutable tuning numbers for one machine kind. The static factories build each kind's built-in
 * defaults, setting the fields the kind uses and zeroing or blanking the rest. Partial decodes one
 * datapack file in which every field is optional. Its over() method lays the file onto a defaults
 * record and clamps some fields on the way. Clamping happens only in over(), so values passed
 * straight to the constructors or factories are kept exactly as given.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The numbers a machine is built after.
 *
 * <p>Datapacks can override single fields of these through {@link Partial}.
 */
public record MachineStats(
        int workTicks,
        int energyPerTick,
        int energyCapacity,
        int fuelDivisor,
        int itemsPerTick,
        int recipeSlots,
        int fuelReserve,
        int fluidPerCycle,
        int fluidCapacity,
        int minSourceNeighbours,
        String upkeepItem,
        int upkeepLevel,
        int itemCapacity,
        double restartBelow) {

    /**
     * Item id used by the burner, burnerPump and generator factories.
     */
    public static final String DEFAULT_UPKEEP_ITEM = "minecraft:coal";
    /**
     * Default upkeep level for those same three factories.
     */
    public static final int DEFAULT_UPKEEP_LEVEL = 16;

    /** Restart point used when none is given. */
    public static final double NO_RESTART_THRESHOLD = 1;

    /**
     * The pump and generator factories use 0.5, while every record built through the 13 argument
     * constructor gets NO_RESTART_THRESHOLD, which is 1.
     */
    public static final double DEFAULT_RESTART_BELOW = 0.5;

    /**
     * Shorter constructor used by burner, powered and crafter; it fills restartBelow with
     * NO_RESTART_THRESHOLD.
     */
    public MachineStats(
            int workTicks,
            int energyPerTick,
            int energyCapacity,
            int fuelDivisor,
            int itemsPerTick,
            int recipeSlots,
            int fuelReserve,
            int fluidPerCycle,
            int fluidCapacity,
            int minSourceNeighbours,
            String upkeepItem,
            int upkeepLevel,
            int itemCapacity) {

        this(
                workTicks,
                energyPerTick,
                energyCapacity,
                fuelDivisor,
                itemsPerTick,
                recipeSlots,
                fuelReserve,
                fluidPerCycle,
                fluidCapacity,
                minSourceNeighbours,
                upkeepItem,
                upkeepLevel,
                itemCapacity,
                NO_RESTART_THRESHOLD);
    }

    /**
     * Limits a restart point to the range 0 to 1. For example, 1.5 gives 1.0, -0.2 gives 0.0 and
     * 0.3 stays 0.3.
     */
    public static double restartFraction(double value) {
        return Math.clamp(value, 0, 1);
    }

    /** True if the machine has an upkeep item to consume. */
    public boolean hasUpkeep() {
        // Both conditions must hold, so an empty item id or a level of 0 turns upkeep off. The
        // powered factory passes "" and 0 for this reason. upkeepItem must not be null, because
        // isEmpty is called on it.
        return !upkeepItem.isEmpty() && upkeepLevel > 0;
    }

    /** One datapack file's worth of stats, and only what the file actually said. */
    public record Partial(
            java.util.Optional<Integer> workTicks,
            java.util.Optional<Integer> energyPerTick,
            java.util.Optional<Integer> energyCapacity,
            java.util.Optional<Integer> fuelDivisor,
            java.util.Optional<Integer> itemsPerTick,
            java.util.Optional<Integer> recipeSlots,
            java.util.Optional<Integer> fuelReserve,
            java.util.Optional<Integer> fluidPerCycle,
            java.util.Optional<Integer> fluidCapacity,
            java.util.Optional<Integer> minSourceNeighbours,
            java.util.Optional<String> upkeepItem,
            java.util.Optional<Integer> upkeepLevel,
            java.util.Optional<Integer> itemCapacity,
            java.util.Optional<Double> restartBelow) {

        /**
         * Each key is read with optionalFieldOf, so a key missing from the file becomes
         * Optional.empty. over() then replaces that with the default, which lets a file override a
         * single field.
         */
        public static final Codec<Partial> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                                        Codec.INT.optionalFieldOf("work_ticks").forGetter(Partial::workTicks),
                                        Codec.INT.optionalFieldOf("energy_per_tick")
                                                .forGetter(Partial::energyPerTick),
                                        Codec.INT.optionalFieldOf("energy_capacity")
                                                .forGetter(Partial::energyCapacity),
                                        Codec.INT.optionalFieldOf("fuel_divisor").forGetter(Partial::fuelDivisor),
                                        Codec.INT.optionalFieldOf("items_per_tick")
                                                .forGetter(Partial::itemsPerTick),
                                        Codec.INT.optionalFieldOf("recipe_slots").forGetter(Partial::recipeSlots),
                                        Codec.INT.optionalFieldOf("fuel_reserve").forGetter(Partial::fuelReserve),
                                        Codec.INT.optionalFieldOf("fluid_per_cycle")
                                                .forGetter(Partial::fluidPerCycle),
                                        Codec.INT.optionalFieldOf("fluid_capacity")
                                                .forGetter(Partial::fluidCapacity),
                                        Codec.INT.optionalFieldOf("min_source_neighbours")
                                                .forGetter(Partial::minSourceNeighbours),
                                        Codec.STRING.optionalFieldOf("upkeep_item")
                                                .forGetter(Partial::upkeepItem),
                                        Codec.INT.optionalFieldOf("upkeep_level")
                                                .forGetter(Partial::upkeepLevel),
                                        Codec.INT.optionalFieldOf("item_capacity")
                                                .forGetter(Partial::itemCapacity),
                                        Codec.DOUBLE.optionalFieldOf("restart_below")
                                                .forGetter(Partial::restartBelow))
                                .apply(instance, Partial::new));

        /** Settles this file over the given defaults, taking theirs for each field the file left out. */
        public MachineStats over(MachineStats defaults) {
            // Worked example: with defaults of fuelDivisor 4, recipeSlots 2 and restartBelow 0.5,
            // a file holding only fuel_divisor 0 and restart_below 2.0 gives fuelDivisor 1,
            // recipeSlots 2 and restartBelow 1.0. Fields without a clamp, such as workTicks or
            // energyPerTick, are passed through as written, negatives included.
            return new MachineStats(
                    workTicks.orElse(defaults.workTicks()),
                    energyPerTick.orElse(defaults.energyPerTick()),
                    energyCapacity.orElse(defaults.energyCapacity()),
                    // divisor and slot count are at least 1
                    Math.max(1, fuelDivisor.orElse(defaults.fuelDivisor())),
                    itemsPerTick.orElse(defaults.itemsPerTick()),
                    Math.max(1, recipeSlots.orElse(defaults.recipeSlots())),
                    // reserve, upkeep level and item capacity are never negative
                    Math.max(0, fuelReserve.orElse(defaults.fuelReserve())),
                    fluidPerCycle.orElse(defaults.fluidPerCycle()),
                    fluidCapacity.orElse(defaults.fluidCapacity()),
                    minSourceNeighbours.orElse(defaults.minSourceNeighbours()),
                    upkeepItem.orElse(defaults.upkeepItem()),
                    Math.max(0, upkeepLevel.orElse(defaults.upkeepLevel())),
                    Math.max(0, itemCapacity.orElse(defaults.itemCapacity())),
                    // the restart point is clamped to a fraction between 0 and 1
                    restartFraction(restartBelow.orElse(defaults.restartBelow())));
        }
    }

    /**
     * Same as a burner with a fuel reserve of 0.
     */
    public static MachineStats burner(int workTicks) {
        return burner(workTicks, 0);
    }

    /**
     * A burner uses no energy, takes coal upkeep at level 16 and gets a restart point of 1 from
     * the short constructor.
     */
    public static MachineStats burner(int workTicks, int fuelReserve) {
        return new MachineStats(
                workTicks,
                0,
                0,
                1,
                0,
                1,
                fuelReserve,
                0,
                0,
                0,
                DEFAULT_UPKEEP_ITEM,
                DEFAULT_UPKEEP_LEVEL,
                0);
    }

    /**
     * The blank upkeep item and level 0 make hasUpkeep false for powered machines.
     */
    public static MachineStats powered(int workTicks, int energyPerTick, int energyCapacity) {
        return new MachineStats(workTicks, energyPerTick, energyCapacity, 1, 0, 1, 0, 0, 0, 0, "", 0, 0);
    }

    /**
     * Like powered, but with a chosen recipe slot count. That count is not clamped here, so a 0
     * stays 0 unless the record goes through over().
     */
    public static MachineStats crafter(int workTicks, int energyPerTick, int energyCapacity, int recipeSlots) {
        return new MachineStats(
                workTicks, energyPerTick, energyCapacity, 1, 0, recipeSlots, 0, 0, 0, 0, "", 0, 0);
    }

    /**
     * The burner variant of the pump adds coal upkeep and the fluid fields, and restarts below
     * 0.5.
     */
    public static MachineStats burnerPump(
            int workTicks, int fluidPerCycle, int fluidCapacity, int minSourceNeighbours) {

        return new MachineStats(
                workTicks,
                0,
                0,
                1,
                0,
                1,
                0,
                fluidPerCycle,
                fluidCapacity,
                minSourceNeighbours,
                DEFAULT_UPKEEP_ITEM,
                DEFAULT_UPKEEP_LEVEL,
                0,
                DEFAULT_RESTART_BELOW);
    }

    /**
     * The powered variant of the pump uses energy instead of upkeep and also restarts below 0.5.
     */
    public static MachineStats poweredPump(
            int workTicks,
            int energyPerTick,
            int energyCapacity,
            int fluidPerCycle,
            int fluidCapacity,
            int minSourceNeighbours) {

        return new MachineStats(
                workTicks,
                energyPerTick,
                energyCapacity,
                1,
                0,
                1,
                0,
                fluidPerCycle,
                fluidCapacity,
                minSourceNeighbours,
                "",
                0,
                0,
                DEFAULT_RESTART_BELOW);
    }

    /**
     * A generator has a workTicks of 1. Its fuelDivisor is taken as given, and only over() raises
     * it to at least 1.
     */
    public static MachineStats generator(int energyPerTick, int energyCapacity, int fuelDivisor) {
        return new MachineStats(
                1,
                energyPerTick,
                energyCapacity,
                fuelDivisor,
                0,
                1,
                0,
                0,
                0,
                0,
                DEFAULT_UPKEEP_ITEM,
                DEFAULT_UPKEEP_LEVEL,
                0,
                DEFAULT_RESTART_BELOW);
    }
}
