/*
 * Loads the duct transfer rates from JSON resources on each reload and serves them through plain
 * getters. The parent listener collects every json under the duct directory keyed by id, and apply
 * reads only the utility_duct entry. For each of the four fields it falls back to the built-in
 * default on its own when that entry or field is absent. The values live in volatile fields, so
 * readers on other threads see each new value after a reload.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.logistics.ServusLogisticsContent;

import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Data-driven utility duct stats: transfer rates read from {@code duct/utility_duct.json}, with
 * built-in defaults for any missing field. Every value is clamped to at least 1.
 */
public final class DuctStatsManager extends SimpleJsonResourceReloadListener<JsonElement> {

    public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("servus_foundation", "duct_stats_manager");
    public static final String DIRECTORY = "duct";

    private static final Identifier UTILITY_DUCT = Identifier.fromNamespaceAndPath("servus_foundation", "utility_duct");

    public static final DuctStatsManager INSTANCE = new DuctStatsManager();

    private static final int DEFAULT_ITEMS_PER_TICK = 16;
    private static final int DEFAULT_ITEMS_PER_PULL = 8;
    private static final int DEFAULT_PULL_INTERVAL = 8;
    private static final int DEFAULT_ENERGY_PER_TICK = 512;

    /**
     * Each field is volatile on its own, so a reader during a reload can see some new values next
     * to some old ones.
     */
    private volatile int itemsPerTick = DEFAULT_ITEMS_PER_TICK;
    private volatile int itemsPerPull = DEFAULT_ITEMS_PER_PULL;
    private volatile int pullInterval = DEFAULT_PULL_INTERVAL;
    private volatile int energyPerTick = DEFAULT_ENERGY_PER_TICK;

    private DuctStatsManager() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        // With no utility_duct.json this is null; null fails the instanceof test in intField, so
        // every field returns to its default.
        JsonElement duct = files.get(UTILITY_DUCT);
        itemsPerTick = intField(duct, "items_per_tick", DEFAULT_ITEMS_PER_TICK);
        itemsPerPull = intField(duct, "items_per_pull", DEFAULT_ITEMS_PER_PULL);
        pullInterval = intField(duct, "pull_interval", DEFAULT_PULL_INTERVAL);
        energyPerTick = intField(duct, "energy_per_tick", DEFAULT_ENERGY_PER_TICK);
        ServusLogisticsContent.LOGGER.info("Utility duct: {} items/t, pulls {} every {} t, {} FE/t",
                itemsPerTick, itemsPerPull, pullInterval, energyPerTick);
    }

    private static int intField(JsonElement element, String field, int fallback) {
        if (element instanceof JsonObject object && object.has(field)) {
            // A file value of 0 or -5 becomes 1, while 12 stays 12; a value that Gson cannot read
            // as an int makes getAsInt throw.
            return Math.max(1, object.get(field).getAsInt());
        }
        return fallback;
    }

    public int itemsPerTick() { return itemsPerTick; }

    public int itemsPerPull() { return itemsPerPull; }

    public int pullInterval() { return pullInterval; }

    public int energyPerTick() { return energyPerTick; }
}
