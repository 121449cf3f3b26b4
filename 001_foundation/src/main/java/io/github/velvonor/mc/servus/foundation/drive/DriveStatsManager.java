/*
 * Loads datapack overrides for driver stats and hands them to block entities. On each resource
 * reload it reads the JSON files under each namespace's drive directory and decodes each into a
 * sparse DriveStats.Partial keyed by file id. It then swaps the whole set in at once. Block
 * entities call get with their driver id and built-in defaults each time they need stats, so a
 * reload takes effect without touching them.
 */
package io.github.velvonor.mc.servus.foundation.drive;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads datapack overrides of driver stats from the {@code drive} directory, keyed by driver id.
 */
public final class DriveStatsManager extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("servus_foundation", "drive_stats_manager");

    /**
     * Each field is optional, so a file holding only {"work_per_turn": 40} decodes to a Partial
     * with just that value present.
     */
    public static final Codec<DriveStats.Partial> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("work_per_tick").forGetter(DriveStats.Partial::workPerTick),
            Codec.INT.optionalFieldOf("work_per_turn").forGetter(DriveStats.Partial::workPerTurn),
            Codec.FLOAT.optionalFieldOf("exhaustion_per_turn").forGetter(DriveStats.Partial::exhaustionPerTurn)
    ).apply(instance, DriveStats.Partial::new));

    public static final DriveStatsManager INSTANCE = new DriveStatsManager();

    private volatile Map<Identifier, DriveStats.Partial> loaded = Map.of();

    private DriveStatsManager() {
        super(ExtraCodecs.JSON, FileToIdConverter.json("drive"));
    }

    @Override
    protected void apply(final Map<Identifier, JsonElement> files, final ResourceManager resourceManager, final ProfilerFiller profiler) {
        final Map<Identifier, DriveStats.Partial> result = new HashMap<>();
        // A file that fails to decode is logged with its id and skipped, unless the codec can
        // still recover a partial result, which is kept.
        files.forEach((id, json) -> CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(error -> ServusFoundation.LOGGER.error("Invalid drive stats {}: {}", id, error))
                .ifPresent(partial -> result.put(id, partial)));
        // The map is built locally and published by one volatile write of an immutable copy, so
        // get sees either the old set or the new one.
        loaded = Map.copyOf(result);
        ServusFoundation.LOGGER.info("Loaded stats for {} drivers", result.size());
    }

    /**
     * The driver's stats with any datapack override applied - or {@code defaults} when none is loaded.
     */
    public DriveStats get(final Identifier driverId, final DriveStats defaults) {
        final DriveStats.Partial partial = loaded.get(driverId);
        // With that example file, over(HAND_CRANK) gives 40 work per turn, while work per tick (0)
        // and exhaustion (0.1) keep their defaults.
        return partial == null ? defaults : partial.over(defaults);
    }
}
