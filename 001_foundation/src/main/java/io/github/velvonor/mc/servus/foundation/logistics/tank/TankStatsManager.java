package io.github.velvonor.mc.servus.foundation.logistics.tank;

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
 * Data-driven fluid tank stats from {@code data/servus_foundation/tank/fluid_tank.json}.
 *
 * <p>The one value is how much one tank block holds; the capacity of a whole
 * {@linkplain io.github.velvonor.mc.servus.foundation.logistics.tank.TankShape box} is that
 * value times the number of its blocks. The default applies when no file ships.
 */
public final class TankStatsManager extends SimpleJsonResourceReloadListener<JsonElement> {

    public static final Identifier LISTENER_ID =
            Identifier.fromNamespaceAndPath("servus_foundation", "tank_stats_manager");

    public static final String DIRECTORY = "tank";

    /** Default: sixteen buckets of fluid per tank block. */
    public static final int DEFAULT_CAPACITY_PER_BLOCK = 16_000;

    private static final Identifier FLUID_TANK = Identifier.fromNamespaceAndPath("servus_foundation", "fluid_tank");

    public static final TankStatsManager INSTANCE = new TankStatsManager();

    /**
     * apply sets this on reload while the networks read it as they tick; volatile makes the new
     * value visible to those readers.
     */
    private volatile int capacityPerBlock = DEFAULT_CAPACITY_PER_BLOCK;

    private TankStatsManager() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> prepared, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // Each reload starts from the default, so removing the file or the key brings back 16000
        // mB.
        int capacity = DEFAULT_CAPACITY_PER_BLOCK;
        // The key is the file name within the tank directory, without its extension.
        JsonElement element = prepared.get(FLUID_TANK);
        if (element instanceof JsonObject object && object.has("capacity_per_block")) {
            // Values below 1, such as 0 or -5, become 1, so a box never has zero capacity.
            capacity = Math.max(1, object.get("capacity_per_block").getAsInt());
        }
        this.capacityPerBlock = capacity;
        ServusLogisticsContent.LOGGER.info("Fluid tank: {} mB per block", this.capacityPerBlock);
    }

    public int capacityPerBlock() {
        return capacityPerBlock;
    }
}
