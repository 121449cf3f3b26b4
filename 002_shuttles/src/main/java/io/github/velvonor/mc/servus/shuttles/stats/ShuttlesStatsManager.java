/*
 * Holds the mod's reloadable tuning numbers in one shared singleton. On each datapack reload, the
 * JSON listener collects every file under the shuttles data folder into a map keyed by identifier.
 * apply then looks up ten known files in the servus_shuttles namespace and assigns every volatile
 * field through one of four clamping readers. For every field except the shuttle tiers, a missing
 * file or key restores the compile-time default, so a reload starts from the defaults rather than
 * from earlier values. A few setters let running code change single values until the next reload
 * replaces them, and getters read one field at a time.
 */
package io.github.velvonor.mc.servus.shuttles.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.shuttles.ServusShuttles;
import io.github.velvonor.mc.servus.shuttles.shuttle.TravelWeights;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;

import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reloadable gameplay tuning for Servus Shuttles, read from
 * {@code data/<namespace>/shuttles/*.json} on resource reload.
 */
public final class ShuttlesStatsManager extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("servus_shuttles",
            "shuttles_stats_manager");
    /**
     * Passed to FileToIdConverter.json in the constructor, so
     * data/<namespace>/shuttles/<name>.json arrives in apply's map under the key
     * <namespace>:<name>.
     */
    public static final String DIRECTORY = "shuttles";

    /**
     * Each default is both the initial field value and the fallback for an absent file or key.
     * Defaults skip the clamping that file values get, so a 0 written for an intField key loads as
     * 1, not as this default.
     */
    public static final int DEFAULT_SOURCES_PER_TICK = 4;
    public static final int DEFAULT_RACK_SLOTS = 27;
    public static final int DEFAULT_GARAGE_CAPACITY = 4;
    public static final int DEFAULT_RAIL_MAX_SPAN = 3;
    public static final int DEFAULT_TERMINAL_OUTPUT_SLOTS = 9;
    public static final int DEFAULT_PUSH_INTERVAL = 8;
    public static final int DEFAULT_OUTBOUND_CHECK_INTERVAL = 40;
    public static final int DEFAULT_CRAFTING_STATION_TICKS = 40;
    public static final int DEFAULT_STOCK_RULE_INTERVAL = 100;
    public static final double DEFAULT_LIFT_SPEED = 0.1;
    public static final int DEFAULT_LIFT_HANDOVER_TICKS = 10;
    public static final int DEFAULT_DOOR_TICKS = 10;
    public static final double DEFAULT_LIFT_ACCEL = 0.005;
    public static final int DEFAULT_LIFT_UPGRADE_SLOTS = 4;
    public static final double DEFAULT_LIFT_SPEED_PER_UPGRADE = 0.05;
    public static final double DEFAULT_LIFT_ACCEL_PER_UPGRADE = 0.0025;
    public static final int DEFAULT_RACK_DISPLAY_COUNT = 4;
    public static final int DEFAULT_RACK_POTATO_TOP_ITEMS = 5;
    public static final int DEFAULT_ANCHOR_UPGRADE_SLOTS = 4;
    public static final int DEFAULT_CHUNKS_PER_UPGRADE = 9;
    /**
     * In seconds, unlike the field built from it: 30 × 20 gives the 600-tick starting value of
     * wakeGraceTicks.
     */
    public static final int DEFAULT_WAKE_GRACE_SECONDS = 30;
    public static final int DEFAULT_CONTROLLER_ENERGY_CAPACITY = 100_000;
    public static final double DEFAULT_WIRELESS_FE_PER_ITEM = 4.0;
    public static final double DEFAULT_WIRELESS_FE_PER_ITEM_PER_BLOCK = 0.02;
    public static final double DEFAULT_SHUTTLE_FE_PER_BLOCK = 20.0;
    public static final double DEFAULT_WAKE_FE_PER_CHUNK_PER_TICK = 2.0;
    public static final double DEFAULT_CRAFTING_STATION_FE_PER_TICK = 5.0;
    /** Site snapshot cadence (ticks) — ~5 s. */
    public static final int DEFAULT_SITE_SNAPSHOT_INTERVAL = 100;
    public static final int DEFAULT_RACK_BAYS_PER_SECTION = 3;
    public static final int DEFAULT_INBOUND_BUFFER_SLOTS = 9;
    public static final int DEFAULT_PUT_AWAY_PER_TICK = 1;
    public static final int DEFAULT_CPU_ORDERS_PER_CPU_BLOCK = 1;
    public static final int DEFAULT_CPU_STACKS_PER_BUFFER_BLOCK = 1;
    public static final int DEFAULT_CPU_MAX_BLOCKS = 512;
    public static final int DEFAULT_HANDOFF_WAIT_TICKS = 100;
    public static final int DEFAULT_PATTERNS_PER_BLOCK = 9;
    public static final double DEFAULT_PACKING_ITEMS_PER_SECOND = 8.0;
    public static final int DEFAULT_PACKING_UPGRADE_SLOTS = 2;
    public static final int DEFAULT_FIELD_CAPACITY = 8000;
    public static final int DEFAULT_FIELD_WATER_PER_RAIL = 1;
    public static final int DEFAULT_FIELD_WATER_INTERVAL = 100;
    public static final int DEFAULT_FIELD_MAX_RAILS = 128;
    /** Share of work spent on harvest, capped at 1. */
    public static final double DEFAULT_FIELD_HARVEST_SHARE = 0.5;
    public static final int DEFAULT_FIELD_WORK_TICKS = 10;
    public static final int DEFAULT_FIELD_CHECK_INTERVAL = 40;
    public static final int DEFAULT_FIELD_RADIUS = 2;
    public static final int DEFAULT_FIELD_MAX_RADIUS = 4;
    public static final int DEFAULT_FIELD_CORROSION_WATER = 9000;
    public static final int DEFAULT_AXE_DAMAGE_PER_RAIL = 2;
    public static final int DEFAULT_FIELD_ANTI_CORROSION_LEVEL = 8;
    public static final int DEFAULT_FERTILIZE_INTERVAL = 600;
    public static final int DEFAULT_DOSES_PER_PLOT = 2;
    public static final int DEFAULT_FERTILIZER_RESERVE = 64;
    public static final int DEFAULT_ANTI_CORROSION_RESERVE = 0;
    /** Share of work spent fertilizing, capped at 1. */
    public static final double DEFAULT_FERTILIZE_SHARE = 0.5;
    public static final int DEFAULT_SEED_BUFFER = 64;
    public static final int DEFAULT_FERTILIZER_BUFFER = 64;
    /**
     * 0 is a loadable value here because harvest_limit is read with countField; keys read with
     * intField can never load 0 from a file.
     */
    public static final int DEFAULT_HARVEST_LIMIT = 0;
    public static final int DEFAULT_FERTILIZE_BELOW = 0;
    /** Gantry tank capacity (mB). */
    public static final int DEFAULT_GANTRY_TANK_CAPACITY = 16000;
    /** Tank mB per installed capacity upgrade. */
    public static final int DEFAULT_GANTRY_CAPACITY_PER_UPGRADE = 16000;
    public static final int DEFAULT_GANTRY_UPGRADE_SLOTS = 4;
    public static final int DEFAULT_GANTRY_LEVEL_STEPS = 32;
    public static final int DEFAULT_GANTRY_PUMP_TICKS = 40;
    public static final int DEFAULT_FLUID_CHECK_INTERVAL = 40;
    public static final int DEFAULT_TANKER_MIN_LOAD = 1000;
    /**
     * These three defaults are private; code outside reads only the loaded values, through the
     * getters.
     */
    private static final double DEFAULT_FREE_SLOT_BUCKET = 0.25;
    private static final double DEFAULT_FOLLOW_GAP = 1.0;
    private static final double DEFAULT_TRAFFIC_PER_SHUTTLE = 4.0;
    /**
     * Map keys for the ten files apply reads. All are in the servus_shuttles namespace, so a file
     * of the same name under another namespace reaches the map but is never looked up.
     */
    private static final Identifier WAREHOUSE = Identifier.fromNamespaceAndPath("servus_shuttles", "warehouse");
    private static final Identifier RACK = Identifier.fromNamespaceAndPath("servus_shuttles", "rack");
    private static final Identifier CRAFTING_STATION = Identifier.fromNamespaceAndPath("servus_shuttles",
            "crafting_station");
    private static final Identifier CPU = Identifier.fromNamespaceAndPath("servus_shuttles", "cpu");
    private static final Identifier PACKING_STATION = Identifier.fromNamespaceAndPath("servus_shuttles",
            "packing_station");
    private static final Identifier PATTERN_STORAGE = Identifier.fromNamespaceAndPath("servus_shuttles",
            "pattern_storage");
    private static final Identifier SHUTTLE = Identifier.fromNamespaceAndPath("servus_shuttles", "shuttle");
    private static final Identifier FIELD = Identifier.fromNamespaceAndPath("servus_shuttles", "field");
    private static final Identifier POWER = Identifier.fromNamespaceAndPath("servus_shuttles", "power");
    private static final Identifier GANTRY = Identifier.fromNamespaceAndPath("servus_shuttles", "gantry");

    /**
     * The only instance, since the constructor is private; the reload and every reader share this
     * one set of fields.
     */
    public static final ShuttlesStatsManager INSTANCE = new ShuttlesStatsManager();

    /**
     * Fields are volatile so a write made by a reload or a setter becomes visible to other threads
     * without locking. Each starts at its default, so getters return usable values before the
     * first reload.
     */
    private volatile int sourcesPerTick = DEFAULT_SOURCES_PER_TICK;

    private volatile int rackSlots = DEFAULT_RACK_SLOTS;

    private volatile int garageCapacity = DEFAULT_GARAGE_CAPACITY;
    private volatile ShuttleTiers shuttleTiers = ShuttleTiers.DEFAULT;
    private volatile int railMaxSpan = DEFAULT_RAIL_MAX_SPAN;
    private volatile int terminalOutputSlots = DEFAULT_TERMINAL_OUTPUT_SLOTS;
    private volatile int pushInterval = DEFAULT_PUSH_INTERVAL;
    private volatile int outboundCheckInterval = DEFAULT_OUTBOUND_CHECK_INTERVAL;
    private volatile int craftingStationTicks = DEFAULT_CRAFTING_STATION_TICKS;
    private volatile int stockRuleInterval = DEFAULT_STOCK_RULE_INTERVAL;
    private volatile double liftSpeed = DEFAULT_LIFT_SPEED;
    private volatile int liftHandoverTicks = DEFAULT_LIFT_HANDOVER_TICKS;
    private volatile int doorTicks = DEFAULT_DOOR_TICKS;
    private volatile double liftAccel = DEFAULT_LIFT_ACCEL;
    private volatile int liftUpgradeSlots = DEFAULT_LIFT_UPGRADE_SLOTS;
    private volatile double liftSpeedPerUpgrade = DEFAULT_LIFT_SPEED_PER_UPGRADE;
    private volatile double liftAccelPerUpgrade = DEFAULT_LIFT_ACCEL_PER_UPGRADE;
    private volatile int rackDisplayCount = DEFAULT_RACK_DISPLAY_COUNT;
    private volatile int rackPotatoTopItems = DEFAULT_RACK_POTATO_TOP_ITEMS;
    private volatile int anchorUpgradeSlots = DEFAULT_ANCHOR_UPGRADE_SLOTS;
    private volatile int chunksPerUpgrade = DEFAULT_CHUNKS_PER_UPGRADE;
    /**
     * Kept in ticks: seconds from the file or the default are multiplied by 20 on load, so 30 s
     * becomes 600.
     */
    private volatile int wakeGraceTicks = DEFAULT_WAKE_GRACE_SECONDS * 20;
    private volatile int siteSnapshotInterval = DEFAULT_SITE_SNAPSHOT_INTERVAL;
    private volatile int controllerEnergyCapacity = DEFAULT_CONTROLLER_ENERGY_CAPACITY;
    private volatile double wirelessFePerItem = DEFAULT_WIRELESS_FE_PER_ITEM;
    private volatile double wirelessFePerItemPerBlock = DEFAULT_WIRELESS_FE_PER_ITEM_PER_BLOCK;
    private volatile double shuttleFePerBlock = DEFAULT_SHUTTLE_FE_PER_BLOCK;
    private volatile double wakeFePerChunkPerTick = DEFAULT_WAKE_FE_PER_CHUNK_PER_TICK;
    private volatile double craftingStationFePerTick = DEFAULT_CRAFTING_STATION_FE_PER_TICK;
    private volatile int rackBaysPerSection = DEFAULT_RACK_BAYS_PER_SECTION;
    private volatile int inboundBufferSlots = DEFAULT_INBOUND_BUFFER_SLOTS;
    private volatile int putAwayPerTick = DEFAULT_PUT_AWAY_PER_TICK;
    private volatile int cpuOrdersPerCpuBlock = DEFAULT_CPU_ORDERS_PER_CPU_BLOCK;
    private volatile int cpuStacksPerBufferBlock = DEFAULT_CPU_STACKS_PER_BUFFER_BLOCK;
    private volatile int cpuMaxBlocks = DEFAULT_CPU_MAX_BLOCKS;
    private volatile int handoffWaitTicks = DEFAULT_HANDOFF_WAIT_TICKS;
    private volatile int patternsPerBlock = DEFAULT_PATTERNS_PER_BLOCK;
    private volatile double packingItemsPerSecond = DEFAULT_PACKING_ITEMS_PER_SECOND;
    private volatile int packingUpgradeSlots = DEFAULT_PACKING_UPGRADE_SLOTS;
    private volatile int fieldCapacity = DEFAULT_FIELD_CAPACITY;
    private volatile int fieldWaterPerRail = DEFAULT_FIELD_WATER_PER_RAIL;
    private volatile int fieldWaterInterval = DEFAULT_FIELD_WATER_INTERVAL;
    private volatile int fieldMaxRails = DEFAULT_FIELD_MAX_RAILS;
    private volatile double fieldHarvestShare = DEFAULT_FIELD_HARVEST_SHARE;
    private volatile int fieldWorkTicks = DEFAULT_FIELD_WORK_TICKS;
    private volatile int fieldCheckInterval = DEFAULT_FIELD_CHECK_INTERVAL;
    private volatile int fieldRadius = DEFAULT_FIELD_RADIUS;
    private volatile int fieldMaxRadius = DEFAULT_FIELD_MAX_RADIUS;
    private volatile int fieldCorrosionWater = DEFAULT_FIELD_CORROSION_WATER;
    private volatile int axeDamagePerRail = DEFAULT_AXE_DAMAGE_PER_RAIL;
    private volatile int fieldAntiCorrosionLevel = DEFAULT_FIELD_ANTI_CORROSION_LEVEL;
    private volatile int fertilizeInterval = DEFAULT_FERTILIZE_INTERVAL;
    private volatile int dosesPerPlot = DEFAULT_DOSES_PER_PLOT;
    private volatile int fertilizerReserve = DEFAULT_FERTILIZER_RESERVE;
    private volatile int antiCorrosionReserve = DEFAULT_ANTI_CORROSION_RESERVE;
    private volatile double fertilizeShare = DEFAULT_FERTILIZE_SHARE;
    private volatile int seedBuffer = DEFAULT_SEED_BUFFER;
    private volatile int fertilizerBuffer = DEFAULT_FERTILIZER_BUFFER;
    private volatile int harvestLimit = DEFAULT_HARVEST_LIMIT;
    private volatile int fertilizeBelow = DEFAULT_FERTILIZE_BELOW;
    private volatile int gantryTankCapacity = DEFAULT_GANTRY_TANK_CAPACITY;
    private volatile int gantryCapacityPerUpgrade = DEFAULT_GANTRY_CAPACITY_PER_UPGRADE;
    private volatile int gantryUpgradeSlots = DEFAULT_GANTRY_UPGRADE_SLOTS;
    private volatile int gantryLevelSteps = DEFAULT_GANTRY_LEVEL_STEPS;
    private volatile int gantryPumpTicks = DEFAULT_GANTRY_PUMP_TICKS;
    private volatile int fluidCheckInterval = DEFAULT_FLUID_CHECK_INTERVAL;
    private volatile int tankerMinLoad = DEFAULT_TANKER_MIN_LOAD;
    /**
     * Replaced by a newly built TravelWeights on each reload rather than changed field by field.
     */
    private volatile TravelWeights travelWeights = TravelWeights.DEFAULT;
    private volatile double freeSlotBucket = DEFAULT_FREE_SLOT_BUCKET;
    private volatile double followGap = DEFAULT_FOLLOW_GAP;
    private volatile double trafficPerShuttle = DEFAULT_TRAFFIC_PER_SHUTTLE;

    /**
     * ExtraCodecs.JSON hands each file over as a raw JsonElement, so all key lookup, conversion
     * and clamping happen in apply and its helpers.
     */
    private ShuttlesStatsManager() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    /**
     * Runs with every parsed file of one reload and assigns every field in the order written. An
     * absent file makes files.get return null, which each helper treats as "use the fallback". A
     * present value that cannot be read as a number makes Gson's getAs call throw. The pass then
     * stops there, with earlier fields already updated and later fields still holding their old
     * values.
     */
    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // Each assignment looks its file up again; most keys come from warehouse.json, while rack,
        // cpu, field, gantry and power keys come from their own files.
        sourcesPerTick = intField(files.get(WAREHOUSE), "sources_per_tick", DEFAULT_SOURCES_PER_TICK);
        rackSlots = intField(files.get(RACK), "slots", DEFAULT_RACK_SLOTS);
        garageCapacity = intField(files.get(WAREHOUSE), "garage_capacity", DEFAULT_GARAGE_CAPACITY);
        railMaxSpan = intField(files.get(WAREHOUSE), "rail_max_span", DEFAULT_RAIL_MAX_SPAN);
        terminalOutputSlots = intField(files.get(WAREHOUSE), "terminal_output_slots", DEFAULT_TERMINAL_OUTPUT_SLOTS);
        pushInterval = intField(files.get(WAREHOUSE), "push_interval", DEFAULT_PUSH_INTERVAL);
        outboundCheckInterval = intField(files.get(WAREHOUSE), "outbound_check_interval",
                DEFAULT_OUTBOUND_CHECK_INTERVAL);
        craftingStationTicks = intField(files.get(CRAFTING_STATION), "work_ticks", DEFAULT_CRAFTING_STATION_TICKS);
        stockRuleInterval = intField(files.get(WAREHOUSE), "stock_rule_interval", DEFAULT_STOCK_RULE_INTERVAL);
        liftSpeed = doubleField(files.get(WAREHOUSE), "lift_speed", DEFAULT_LIFT_SPEED);
        liftHandoverTicks = intField(files.get(WAREHOUSE), "lift_handover_ticks", DEFAULT_LIFT_HANDOVER_TICKS);
        // Read as a count, so door_ticks may load as 0, unlike the interval keys around it, which
        // are floored at 1.
        doorTicks = countField(files.get(WAREHOUSE), "door_ticks", DEFAULT_DOOR_TICKS);
        // Stored acceleration is at least 0.01: a 0 or negative lift_accel in the file loads as
        // 0.01, and an absent key gives 0.005.
        liftAccel = Math.max(0.0001, doubleField(files.get(WAREHOUSE), "lift_accel", DEFAULT_LIFT_ACCEL));
        // 0 upgrade slots is a valid loaded value; negatives become 0.
        liftUpgradeSlots = Math.max(0, countField(files.get(WAREHOUSE), "lift_upgrade_slots", DEFAULT_LIFT_UPGRADE_SLOTS));
        // A 0 in the file becomes 0.01, because doubleField applies its floor; only an absent key
        // yields the 0.05 default.
        liftSpeedPerUpgrade = Math.max(0,
                doubleField(files.get(WAREHOUSE), "lift_speed_per_upgrade", DEFAULT_LIFT_SPEED_PER_UPGRADE));
        liftAccelPerUpgrade = Math.max(0,
                doubleField(files.get(WAREHOUSE), "lift_accel_per_upgrade", DEFAULT_LIFT_ACCEL_PER_UPGRADE));
        rackDisplayCount = intField(files.get(RACK), "display_count", DEFAULT_RACK_DISPLAY_COUNT);
        rackPotatoTopItems = intField(files.get(RACK), "potato_top_items", DEFAULT_RACK_POTATO_TOP_ITEMS);
        anchorUpgradeSlots = countField(files.get(WAREHOUSE), "anchor_upgrade_slots", DEFAULT_ANCHOR_UPGRADE_SLOTS);
        chunksPerUpgrade = intField(files.get(WAREHOUSE), "chunks_per_upgrade", DEFAULT_CHUNKS_PER_UPGRADE);
        // configured in seconds, stored in ticks
        wakeGraceTicks = countField(files.get(WAREHOUSE), "wake_grace_seconds", DEFAULT_WAKE_GRACE_SECONDS) * 20;
        siteSnapshotInterval = intField(files.get(WAREHOUSE), "site_snapshot_interval", DEFAULT_SITE_SNAPSHOT_INTERVAL);
        controllerEnergyCapacity = intField(files.get(POWER), "controller_energy_capacity",
                DEFAULT_CONTROLLER_ENERGY_CAPACITY);
        // Energy costs go through costField: 0 is stored as 0, negatives become 0, and there is no
        // upper bound.
        wirelessFePerItem = costField(files.get(POWER), "wireless_fe_per_item", DEFAULT_WIRELESS_FE_PER_ITEM);
        wirelessFePerItemPerBlock = costField(files.get(POWER), "wireless_fe_per_item_per_block",
                DEFAULT_WIRELESS_FE_PER_ITEM_PER_BLOCK);
        shuttleFePerBlock = costField(files.get(POWER), "shuttle_fe_per_block", DEFAULT_SHUTTLE_FE_PER_BLOCK);
        wakeFePerChunkPerTick = costField(files.get(POWER), "wake_fe_per_chunk_per_tick",
                DEFAULT_WAKE_FE_PER_CHUNK_PER_TICK);
        craftingStationFePerTick = costField(files.get(POWER), "crafting_station_fe_per_tick",
                DEFAULT_CRAFTING_STATION_FE_PER_TICK);
        rackBaysPerSection = intField(files.get(RACK), "bays_per_section", DEFAULT_RACK_BAYS_PER_SECTION);
        inboundBufferSlots = intField(files.get(WAREHOUSE), "inbound_buffer_slots", DEFAULT_INBOUND_BUFFER_SLOTS);
        putAwayPerTick = intField(files.get(WAREHOUSE), "put_away_per_tick", DEFAULT_PUT_AWAY_PER_TICK);
        cpuOrdersPerCpuBlock = intField(files.get(CPU), "orders_per_cpu_block", DEFAULT_CPU_ORDERS_PER_CPU_BLOCK);
        cpuStacksPerBufferBlock = intField(files.get(CPU), "stacks_per_buffer_block",
                DEFAULT_CPU_STACKS_PER_BUFFER_BLOCK);
        cpuMaxBlocks = intField(files.get(CPU), "max_blocks", DEFAULT_CPU_MAX_BLOCKS);
        handoffWaitTicks = intField(files.get(CPU), "handoff_wait_ticks", DEFAULT_HANDOFF_WAIT_TICKS);
        patternsPerBlock = intField(files.get(PATTERN_STORAGE), "patterns_per_block", DEFAULT_PATTERNS_PER_BLOCK);
        packingItemsPerSecond = doubleField(files.get(PACKING_STATION), "items_per_second",
                DEFAULT_PACKING_ITEMS_PER_SECOND);
        packingUpgradeSlots = intField(files.get(PACKING_STATION), "upgrade_slots", DEFAULT_PACKING_UPGRADE_SLOTS);
        fieldCapacity = intField(files.get(FIELD), "capacity", DEFAULT_FIELD_CAPACITY);
        fieldWaterPerRail = intField(files.get(FIELD), "water_per_rail", DEFAULT_FIELD_WATER_PER_RAIL);
        fieldWaterInterval = intField(files.get(FIELD), "water_interval", DEFAULT_FIELD_WATER_INTERVAL);
        fieldMaxRails = intField(files.get(FIELD), "max_rails", DEFAULT_FIELD_MAX_RAILS);
        // Ends in the range 0.01 to 1: 1.5 is cut to 1.0, and 0 is raised to 0.01 by doubleField
        // before the cap.
        fieldHarvestShare = Math.min(1.0,
                doubleField(files.get(FIELD), "harvest_share", DEFAULT_FIELD_HARVEST_SHARE));
        fieldWorkTicks = intField(files.get(FIELD), "work_ticks", DEFAULT_FIELD_WORK_TICKS);
        fieldCheckInterval = intField(files.get(FIELD), "field_check_interval", DEFAULT_FIELD_CHECK_INTERVAL);
        fieldRadius = intField(files.get(FIELD), "radius", DEFAULT_FIELD_RADIUS);
        fieldMaxRadius = intField(files.get(FIELD), "max_radius", DEFAULT_FIELD_MAX_RADIUS);
        fieldCorrosionWater = intField(files.get(FIELD), "corrosion_water", DEFAULT_FIELD_CORROSION_WATER);
        // Counts from field.json may be 0; the radius, interval and capacity keys above use
        // intField and cannot load below 1.
        axeDamagePerRail = countField(files.get(FIELD), "axe_damage_per_rail", DEFAULT_AXE_DAMAGE_PER_RAIL);
        fieldAntiCorrosionLevel = intField(files.get(FIELD), "anti_corrosion_level",
                DEFAULT_FIELD_ANTI_CORROSION_LEVEL);
        fertilizeInterval = intField(files.get(FIELD), "fertilize_interval", DEFAULT_FERTILIZE_INTERVAL);
        dosesPerPlot = intField(files.get(FIELD), "doses_per_plot", DEFAULT_DOSES_PER_PLOT);
        fertilizerReserve = countField(files.get(FIELD), "fertilizer_reserve", DEFAULT_FERTILIZER_RESERVE);
        antiCorrosionReserve = countField(files.get(FIELD), "anti_corrosion_reserve",
                DEFAULT_ANTI_CORROSION_RESERVE);
        fertilizeShare = Math.min(1.0,
                doubleField(files.get(FIELD), "fertilize_share", DEFAULT_FERTILIZE_SHARE));
        seedBuffer = countField(files.get(FIELD), "seed_buffer", DEFAULT_SEED_BUFFER);
        fertilizerBuffer = countField(files.get(FIELD), "fertilizer_buffer", DEFAULT_FERTILIZER_BUFFER);
        harvestLimit = countField(files.get(FIELD), "harvest_limit", DEFAULT_HARVEST_LIMIT);
        fertilizeBelow = countField(files.get(FIELD), "fertilize_below", DEFAULT_FERTILIZE_BELOW);
        gantryTankCapacity = intField(files.get(GANTRY), "tank_capacity", DEFAULT_GANTRY_TANK_CAPACITY);
        // The per-upgrade amount may load as 0, while the base tank_capacity above is floored at
        // 1.
        gantryCapacityPerUpgrade = countField(files.get(GANTRY), "capacity_per_upgrade",
                DEFAULT_GANTRY_CAPACITY_PER_UPGRADE);
        gantryUpgradeSlots = countField(files.get(GANTRY), "upgrade_slots", DEFAULT_GANTRY_UPGRADE_SLOTS);
        gantryLevelSteps = intField(files.get(GANTRY), "level_steps", DEFAULT_GANTRY_LEVEL_STEPS);
        gantryPumpTicks = intField(files.get(GANTRY), "pump_ticks", DEFAULT_GANTRY_PUMP_TICKS);
        fluidCheckInterval = intField(files.get(WAREHOUSE), "fluid_check_interval", DEFAULT_FLUID_CHECK_INTERVAL);
        tankerMinLoad = countField(files.get(WAREHOUSE), "tanker_min_load", DEFAULT_TANKER_MIN_LOAD);
        // The six route weights come from the travel_costs object inside warehouse.json, not from
        // its top level.
        travelWeights = travelWeights(files.get(WAREHOUSE));
        // Same 0.01 to 1 range as the share values: doubleField floors the value, then the min
        // caps it.
        freeSlotBucket = Math.min(1.0, doubleField(files.get(WAREHOUSE), "free_slot_bucket", DEFAULT_FREE_SLOT_BUCKET));
        // At least 0.01 after a reload, with no upper cap.
        followGap = doubleField(files.get(WAREHOUSE), "follow_gap", DEFAULT_FOLLOW_GAP);
        // costs stays null when warehouse.json is absent or has no travel_costs. If travel_costs
        // is not an object, costField falls back as well. Either way trafficPerShuttle gets the
        // 4.0 default.
        var costs = files.get(WAREHOUSE) instanceof JsonObject w ? w.get("travel_costs") : null;
        trafficPerShuttle = costField(costs, "traffic_per_shuttle", DEFAULT_TRAFFIC_PER_SHUTTLE);
        // Tier parsing is delegated and receives null when shuttle.json is absent.
        shuttleTiers = ShuttleStatsReader.read(files.get(SHUTTLE));
        // Reached only when every earlier assignment succeeded, so the log line marks a completed
        // pass.
        ServusShuttles.LOGGER.info("Warehouse polls {} sources per tick", sourcesPerTick);
    }

    /**
     * Builds the weights from warehouse.travel_costs, taking each of the six keys independently. A
     * present key replaces the matching TravelWeights.DEFAULT component, with negatives raised to
     * 0; an absent key keeps the default. The JSON key lift_handover maps to the handover
     * component. For example, travel_costs {"corner": -2} yields corner 0 and every other weight
     * from DEFAULT.
     */
    private static TravelWeights travelWeights(JsonElement warehouse) {
        var costs = warehouse instanceof JsonObject w ? w.get("travel_costs") : null;
        var base = TravelWeights.DEFAULT;
        return new TravelWeights(
                costField(costs, "rail_block", base.railBlock()),
                costField(costs, "corner", base.corner()),
                costField(costs, "lift_block", base.liftBlock()),
                costField(costs, "lift_handover", base.handover()),
                costField(costs, "stop", base.stop()),
                costField(costs, "lift_wait_per_job", base.liftWaitPerJob()));
    }

    /**
     * Returns the fallback unchanged when the element is null or not an object, or lacks the key.
     * Otherwise the value is raised to at least 0.01, so 0 and -3 both become 0.01 while 2.5 stays
     * 2.5.
     */
    private static double doubleField(JsonElement element, String name, double fallback) {
        return element instanceof JsonObject file && file.has(name)
                ? Math.max(0.01, file.get(name).getAsDouble())
                : fallback;
    }

    /**
     * Same lookup as doubleField but with a floor of 0, so a cost may be exactly zero; -1 becomes
     * 0 and 7.5 stays 7.5.
     */
    private static double costField(JsonElement element, String name, double fallback) {
        return element instanceof JsonObject file && file.has(name)
                ? Math.max(0.0, file.get(name).getAsDouble())
                : fallback;
    }

    /** A non-negative count; unlike {@link #intField}, 0 is allowed. */
    private static int countField(JsonElement element, String name, int fallback) {
        // -5 becomes 0 and 12 stays 12; an absent key or a non-object element returns the fallback
        // unchanged.
        return element instanceof JsonObject file && file.has(name)
                ? Math.max(0, file.get(name).getAsInt())
                : fallback;
    }

    /**
     * Same lookup as countField with a floor of 1: 0 and -4 both load as 1, larger values pass
     * through with no upper bound, and an absent key gives the fallback unchanged.
     */
    private static int intField(JsonElement element, String name, int fallback) {
        return element instanceof JsonObject file && file.has(name)
                ? Math.max(1, file.get(name).getAsInt())
                : fallback;
    }

    /**
     * At least 1 once loaded from warehouse.json; the reload logs this value.
     */
    public int sourcesPerTick() {
        return sourcesPerTick;
    }

    public int garageCapacity() {
        return garageCapacity;
    }

    public int railMaxSpan() {
        return railMaxSpan;
    }

    public int terminalOutputSlots() {
        return terminalOutputSlots;
    }

    public int pushInterval() {
        return pushInterval;
    }

    public int outboundCheckInterval() {
        return outboundCheckInterval;
    }

    public int craftingStationTicks() {
        return craftingStationTicks;
    }

    public int stockRuleInterval() {
        return stockRuleInterval;
    }

    /**
     * From cpu.json, floored at 1 when the key is present.
     */
    public int handoffWaitTicks() {
        return handoffWaitTicks;
    }

    public int cpuOrdersPerCpuBlock() {
        return cpuOrdersPerCpuBlock;
    }

    public int cpuStacksPerBufferBlock() {
        return cpuStacksPerBufferBlock;
    }

    public int cpuMaxBlocks() {
        return cpuMaxBlocks;
    }

    public int patternsPerBlock() {
        return patternsPerBlock;
    }

    public double packingItemsPerSecond() {
        return packingItemsPerSecond;
    }

    public int packingUpgradeSlots() {
        return packingUpgradeSlots;
    }

    /**
     * At least 0.01 after any reload that reads lift_speed; 0.1 before one.
     */
    public double liftSpeed() {
        return liftSpeed;
    }

    public int liftHandoverTicks() {
        return liftHandoverTicks;
    }

    /**
     * May be 0, since door_ticks is read as a count.
     */
    public int doorTicks() {
        return doorTicks;
    }

    public double liftAccel() {
        return liftAccel;
    }

    public int liftUpgradeSlots() {
        return liftUpgradeSlots;
    }

    public double liftSpeedPerUpgrade() {
        return liftSpeedPerUpgrade;
    }

    public double liftAccelPerUpgrade() {
        return liftAccelPerUpgrade;
    }

    public int anchorUpgradeSlots() {
        return anchorUpgradeSlots;
    }

    public int chunksPerUpgrade() {
        return chunksPerUpgrade;
    }

    /**
     * From power.json, at least 1 when the key is present.
     */
    public int controllerEnergyCapacity() {
        return controllerEnergyCapacity;
    }

    public double wirelessFePerItem() {
        return wirelessFePerItem;
    }

    public double wirelessFePerItemPerBlock() {
        return wirelessFePerItemPerBlock;
    }

    /** Runtime override of the wireless costs; negative values become 0. */
    public void setWirelessCost(double perItem, double perItemPerBlock) {
        // Both values last only until the next reload, which rereads them from power.json or
        // restores the defaults.
        wirelessFePerItem = Math.max(0.0, perItem);
        wirelessFePerItemPerBlock = Math.max(0.0, perItemPerBlock);
    }

    public double shuttleFePerBlock() {
        return shuttleFePerBlock;
    }

    public double wakeFePerChunkPerTick() {
        return wakeFePerChunkPerTick;
    }

    public double craftingStationFePerTick() {
        return craftingStationFePerTick;
    }

    /**
     * Always in ticks, whether set by a reload (seconds × 20) or by setWakeGraceTicks (ticks taken
     * directly).
     */
    public int wakeGraceTicks() {
        return wakeGraceTicks;
    }

    /** Runtime override without a datapack reload. */
    public void setWakeGraceTicks(int ticks) {
        // Floor of 0 matches what countField lets a reload load; the next reload overwrites this
        // value.
        wakeGraceTicks = Math.max(0, ticks);
    }

    public int siteSnapshotInterval() {
        return siteSnapshotInterval;
    }

    /** Runtime override: 1 = recount every tick, 40 = ~2 s. */
    public void setSiteSnapshotInterval(int ticks) {
        // A floor of 1 gives runtime values the same range that intField gives
        // site_snapshot_interval.
        siteSnapshotInterval = Math.max(1, ticks);
    }

    /**
     * Runtime override floored at 1, the same floor intField applies to chunks_per_upgrade; the
     * next reload replaces it.
     */
    public void setChunksPerUpgrade(int chunks) {
        chunksPerUpgrade = Math.max(1, chunks);
    }

    public int rackSlots() {
        return rackSlots;
    }

    public int rackDisplayCount() {
        return rackDisplayCount;
    }

    public int rackPotatoTopItems() {
        return rackPotatoTopItems;
    }

    public int rackBaysPerSection() {
        return rackBaysPerSection;
    }

    public int inboundBufferSlots() {
        return inboundBufferSlots;
    }

    public int putAwayPerTick() {
        return putAwayPerTick;
    }

    public int fieldCapacity() {
        return fieldCapacity;
    }

    public int fieldWaterPerRail() {
        return fieldWaterPerRail;
    }

    public int fieldWaterInterval() {
        return fieldWaterInterval;
    }

    public int fieldMaxRails() {
        return fieldMaxRails;
    }

    public double fieldHarvestShare() {
        return fieldHarvestShare;
    }

    public int fieldWorkTicks() {
        return fieldWorkTicks;
    }

    /**
     * Runtime override kept until the next reload, which rereads work_ticks from field.json or
     * restores 10.
     */
    public void setFieldWorkTicks(int ticks) {
        fieldWorkTicks = ticks;
    }

    public int fieldCheckInterval() {
        return fieldCheckInterval;
    }

    /**
     * Kept until the next reload, which rereads field_check_interval or restores 40.
     */
    public void setFieldCheckInterval(int ticks) {
        fieldCheckInterval = ticks;
    }

    public int fieldRadius() {
        return fieldRadius;
    }

    public int fieldMaxRadius() {
        return fieldMaxRadius;
    }

    public int fieldCorrosionWater() {
        return fieldCorrosionWater;
    }

    public int axeDamagePerRail() {
        return axeDamagePerRail;
    }

    public int fieldAntiCorrosionLevel() {
        return fieldAntiCorrosionLevel;
    }

    public int fertilizeInterval() {
        return fertilizeInterval;
    }

    /**
     * Kept until the next reload, which rereads fertilize_interval or restores 600.
     */
    public void setFertilizeInterval(int ticks) {
        fertilizeInterval = ticks;
    }

    public int dosesPerPlot() {
        return dosesPerPlot;
    }

    /**
     * Kept until the next reload, which rereads doses_per_plot or restores 2.
     */
    public void setDosesPerPlot(int doses) {
        dosesPerPlot = doses;
    }

    public int fertilizerReserve() {
        return fertilizerReserve;
    }

    public int antiCorrosionReserve() {
        return antiCorrosionReserve;
    }

    public double fertilizeShare() {
        return fertilizeShare;
    }

    public int seedBuffer() {
        return seedBuffer;
    }

    /**
     * Kept until the next reload, which rereads seed_buffer as a count or restores 64.
     */
    public void setSeedBuffer(int level) {
        seedBuffer = level;
    }

    public int fertilizerBuffer() {
        return fertilizerBuffer;
    }

    /**
     * Kept until the next reload, which rereads fertilizer_buffer as a count or restores 64.
     */
    public void setFertilizerBuffer(int level) {
        fertilizerBuffer = level;
    }

    /**
     * Defaults to 0 and may load as 0, because it is read as a count.
     */
    public int harvestLimit() {
        return harvestLimit;
    }

    public int fertilizeBelow() {
        return fertilizeBelow;
    }

    /**
     * Starts as ShuttleTiers.DEFAULT and is replaced on each reload by whatever ShuttleStatsReader
     * returns.
     */
    public ShuttleTiers shuttleTiers() {
        return shuttleTiers;
    }

    public int gantryTankCapacity() {
        return gantryTankCapacity;
    }

    /**
     * May be 0 after a reload, unlike gantryTankCapacity, which is floored at 1.
     */
    public int gantryCapacityPerUpgrade() {
        return gantryCapacityPerUpgrade;
    }

    public int gantryUpgradeSlots() {
        return gantryUpgradeSlots;
    }

    public int gantryLevelSteps() {
        return gantryLevelSteps;
    }

    public int gantryPumpTicks() {
        return gantryPumpTicks;
    }

    public int fluidCheckInterval() {
        return fluidCheckInterval;
    }

    public int tankerMinLoad() {
        return tankerMinLoad;
    }

    public TravelWeights travelWeights() {
        return travelWeights;
    }

    /**
     * Between 0.01 and 1 after a reload; 0.25 before one.
     */
    public double freeSlotBucket() {
        return freeSlotBucket;
    }

    public double followGap() {
        return followGap;
    }

    /**
     * 0 or more; read from warehouse.travel_costs rather than from the top level of
     * warehouse.json.
     */
    public double trafficPerShuttle() {
        return trafficPerShuttle;
    }
}
