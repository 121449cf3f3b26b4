package io.github.velvonor.mc.servus.foundation.machine.sink;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads the sink balance from the {@code sink} datapack folder and re-reads
 * it on every reload:
 * 
 * {@code data/servus_foundation/sink/sink.json} — the
 * {@linkplain SinkRates budgets} plus the sizing (slots per row, tank
 * capacity, upgrade slots)
 * 
 * <p>A missing or invalid file falls back to {@link SinkStats#DEFAULTS}.
 */
public final class SinkStatsManager extends SimpleJsonResourceReloadListener<JsonElement> {

    public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("servus_foundation", "sink_stats_manager");
    public static final String DIRECTORY = "sink";
    /**
     * FileToIdConverter drops the "sink/" folder and the ".json" suffix, so this id is
     * data/servus_foundation/sink/sink.json.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "sink");

    public static final SinkStatsManager INSTANCE = new SinkStatsManager();

    /**
     * volatile so readers on other threads see the newest record once it is swapped in. The record
     * is never changed after it is built.
     */
    private volatile SinkStats stats = SinkStats.DEFAULTS;

    private SinkStatsManager() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Only this one file is read. Other files in the sink folder are ignored.
        var element = files.get(ID);
        SinkStats stats = SinkStats.DEFAULTS;
        if (element != null) {
            // A parse error is logged. A partial result is used if the codec produced one;
            // otherwise the defaults are used.
            stats = SinkStats.CODEC.parse(JsonOps.INSTANCE, element)
                    .resultOrPartial(error -> ServusFoundation.LOGGER.error("Invalid sink stats {}: {}", ID, error))
                    .orElse(SinkStats.DEFAULTS);
        }

        // A single write after parsing, so a reader sees either the old record or the new one,
        // never a mix.
        this.stats = stats;

        // Logged on every reload so a changed datapack shows its effective, clamped values.
        ServusFoundation.LOGGER.info(
                "Loaded sink stats: unlimited from chimney height {}, active for {} ticks, {} slots per row, {} mB per tank, {} upgrade slots",
                stats.rates().unlimitedHeight(),
                stats.activeTicks(),
                stats.slotsPerRow(),
                stats.tankCapacity(),
                stats.upgradeSlots()
        );
    }

    /** The live balance — defaults until the first reload lands. */
    public SinkStats stats() {
        return stats;
    }
}
