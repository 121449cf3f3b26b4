package io.github.velvonor.mc.servus.foundation.machine;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

public final class MachineStatsManager extends SimpleJsonResourceReloadListener<JsonElement> {

    /** Id of this reload listener. */
    public static final Identifier LISTENER_ID =
            Identifier.fromNamespaceAndPath("servus_foundation", "machine_stats_manager");

    /** The resource folder that holds the machine stats files. */
    public static final String DIRECTORY = "machine";

    public static final MachineStatsManager INSTANCE = new MachineStatsManager();

    /**
     * Replaced whole on each reload and never changed in place; it starts empty, so get returns
     * the defaults until the first reload.
     */
    private Map<Identifier, MachineStats.Partial> loaded = Map.of();
    /** Counts the reloads, so machines holding cached stats see that they are stale. */
    private int generation;

    private MachineStatsManager() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        var result = new HashMap<Identifier, MachineStats.Partial>();
        // A file that fails to parse is logged and left out, so that machine keeps its defaults;
        // whatever resultOrPartial still recovers from a flawed file is kept.
        files.forEach((id, element) -> MachineStats.Partial.CODEC.parse(JsonOps.INSTANCE, element)
                .resultOrPartial(error -> ServusFoundation.LOGGER.error("Invalid machine stats {}: {}", id, error))
                .ifPresent(partial -> result.put(id, partial)));
        // Swapped in with one assignment after the map is complete, so get never sees a
        // half-filled map.
        this.loaded = Collections.unmodifiableMap(result);
        generation++;
        ServusFoundation.LOGGER.info("Loaded stats for {} machines", result.size());
    }

    /** How many times the stats have been loaded. */
    public int generation() {
        return generation;
    }

    /** The stats for the given machine id, over the given defaults. */
    public MachineStats get(Identifier machineId, MachineStats defaults) {
        MachineStats.Partial partial = loaded.get(machineId);
        // A machine with no stats file gets the defaults unchanged.
        return partial == null ? defaults : partial.over(defaults);
    }
}
