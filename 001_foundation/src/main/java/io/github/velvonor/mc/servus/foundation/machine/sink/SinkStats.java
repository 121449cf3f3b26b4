package io.github.velvonor.mc.servus.foundation.machine.sink;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The sink's balance in one place: its {@linkplain SinkRates extraction
 * budgets} plus its sizing — slots per row, tank capacity, upgrade slots.
 * Read from {@code data/servus_foundation/sink/sink.json}; missing fields fall
 * back to {@link #DEFAULTS}.
 *
 * @param rates         budgets, by chimney height
 * @param activeTicks   how long the sink stays active, in ticks
 * @param slotsPerRow   item storage slots per row (1 to 7)
 * @param tankCapacity  fluid tank capacity, in mB
 * @param upgradeSlots  upgrade slots
 */
public record SinkStats(
        SinkRates rates,
        int activeTicks,
        int slotsPerRow,
        int tankCapacity,
        int upgradeSlots
) {

    public static final int MAX_SLOTS_PER_ROW = 7;
    public static final int MIN_SLOTS_PER_ROW = 1;

    /**
     * Each default list has five entries, so the sink is unlimited from height 5. At height 2 it
     * allows 16 items, 4,000 mB and 400 energy per tick.
     */
    public static final SinkStats DEFAULTS = new SinkStats(
            new SinkRates(
                    List.of(4, 8, 16, 32, 64),
                    List.of(1_000, 2_000, 4_000, 8_000, 16_000),
                    List.of(100, 200, 400, 800, 1_600)
            ),
            40, 7, 8_000, 3
    );

    /**
     * The rate lists are flat top-level fields in the JSON, not a nested object. A missing list
     * falls back to the whole default list, not entry by entry.
     */
    public static final Codec<SinkStats> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.listOf().optionalFieldOf("items_per_second", DEFAULTS.rates().itemsPerSecond())
                    .forGetter(s -> s.rates().itemsPerSecond()),
            Codec.INT.listOf().optionalFieldOf("fluid_per_second", DEFAULTS.rates().fluidPerSecond())
                    .forGetter(s -> s.rates().fluidPerSecond()),
            Codec.INT.listOf().optionalFieldOf("energy_per_tick", DEFAULTS.rates().energyPerTick())
                    .forGetter(s -> s.rates().energyPerTick()),
            Codec.INT.optionalFieldOf("active_ticks", DEFAULTS.activeTicks()).forGetter(SinkStats::activeTicks),
            Codec.INT.optionalFieldOf("slots_per_row", DEFAULTS.slotsPerRow()).forGetter(SinkStats::slotsPerRow),
            Codec.INT.optionalFieldOf("tank_capacity", DEFAULTS.tankCapacity()).forGetter(SinkStats::tankCapacity),
            Codec.INT.optionalFieldOf("upgrade_slots", DEFAULTS.upgradeSlots()).forGetter(SinkStats::upgradeSlots)
    ).apply(instance, (items, fluid, energy, active, slots, tank, upgrade) -> new SinkStats(
            new SinkRates(items, fluid, energy), active, slots, tank, upgrade
    )));

    public SinkStats {
        // Values from the codec pass through here too, so a datapack cannot go out of range. A
        // slots_per_row of 0 becomes 1 and 9 becomes 7. Tank capacity and active ticks are at
        // least 1.
        activeTicks = Math.max(1, activeTicks);
        slotsPerRow = Math.clamp(slotsPerRow, MIN_SLOTS_PER_ROW, MAX_SLOTS_PER_ROW);
        tankCapacity = Math.max(1, tankCapacity);
        upgradeSlots = Math.max(0, upgradeSlots);
    }

    /** The inventory shape, built from the same sizing. */
    public SinkCapacity capacity() {
        // Built from the clamped values, so the inventory shape always agrees with these stats.
        return new SinkCapacity(slotsPerRow, upgradeSlots);
    }
}
