/*
 * Declares every item of the servus_shuttles namespace as a lazily created holder in a single item
 * register. Most entries wrap a block holder from ServusShuttlesBlocks and fetch the block inside
 * the factory, so the block is resolved only when the register fires. The rest are standalone
 * items: shuttle tiers, upgrades, modules and the zone label. Each registerItem call pairs a
 * factory that receives the built properties with a third argument that either adjusts those
 * properties or supplies them fresh. The ordered list at the end gathers all holders, so it relies
 * on every field above it having been initialised first.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import io.github.velvonor.mc.servus.foundation.material.MaterialBlockItem;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerItem;
import io.github.velvonor.mc.servus.shuttles.controller.WirelessUpgradeItem;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryItem;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackItem;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorItem;
import io.github.velvonor.mc.servus.shuttles.rail.RailItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ModuleSpec;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModuleItem;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneLabelItem;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item registry for Servus Shuttles blocks and tools. */
public final class ServusShuttlesItems {
    /**
     * Holders declared in this class resolve only after this register has been attached to the mod
     * event bus and the item registry event has run; calling get() on them before that fails.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("servus_shuttles");

    /**
     * The get() and the cast run inside the factory, not at class load, so the block must already
     * be registered when items are built. useBlockDescriptionPrefix gives the item the block-style
     * translation key instead of an item one.
     */
    public static final DeferredItem<HeavyRackItem> HEAVY_RACK = ITEMS.registerItem(
        "heavy_rack",
        properties -> new HeavyRackItem((Block) ServusShuttlesBlocks.HEAVY_RACK.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<WarehouseControllerItem> WAREHOUSE_CONTROLLER = ITEMS.registerItem(
        "warehouse_controller",
        properties -> new WarehouseControllerItem((Block) ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    /**
     * Terminals, stations and other blocks without a dedicated item class share MaterialBlockItem;
     * these entries differ only in the block holder passed in.
     */
    public static final DeferredItem<MaterialBlockItem> STORAGE_TERMINAL = ITEMS.registerItem(
        "storage_terminal",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.STORAGE_TERMINAL.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> PRODUCTION_TERMINAL = ITEMS.registerItem(
        "production_terminal",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> PATTERN_STORAGE = ITEMS.registerItem(
        "pattern_storage",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.PATTERN_STORAGE.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<RailItem> RAIL = ITEMS.registerItem(
        "rail",
        properties -> new RailItem((Block) ServusShuttlesBlocks.RAIL.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<RailItem> FARM_RAIL = ITEMS.registerItem(
        "farm_rail",
        properties -> new RailItem((Block) ServusShuttlesBlocks.FARM_RAIL.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> FIELD_HEAD = ITEMS.registerItem(
        "field_head",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.FIELD_HEAD.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<ElevatorItem> ELEVATOR = ITEMS.registerItem(
        "elevator",
        properties -> new ElevatorItem((Block) ServusShuttlesBlocks.ELEVATOR.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> INBOUND_STATION = ITEMS.registerItem(
        "inbound_station",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.INBOUND_STATION.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> PACKING_STATION = ITEMS.registerItem(
        "packing_station",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.PACKING_STATION.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> SHUTTLE_GARAGE = ITEMS.registerItem(
        "shuttle_garage",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.SHUTTLE_GARAGE.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> OUTBOUND_STATION = ITEMS.registerItem(
        "outbound_station",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.OUTBOUND_STATION.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> CRAFTING_STATION = ITEMS.registerItem(
        "crafting_station",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.CRAFTING_STATION.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    public static final DeferredItem<MaterialBlockItem> CRAFTING_CPU = ITEMS.registerItem(
        "crafting_cpu",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.CRAFTING_CPU.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    /**
     * The field name differs from the registry path, so the item id is
     * servus_shuttles:crafting_cpu_buffer while code refers to it as CPU_BUFFER.
     */
    public static final DeferredItem<MaterialBlockItem> CPU_BUFFER = ITEMS.registerItem(
        "crafting_cpu_buffer",
        properties -> new MaterialBlockItem((Block) ServusShuttlesBlocks.CPU_BUFFER.get(), properties),
        Item.Properties::useBlockDescriptionPrefix
    );

    /**
     * Unlike the entries above, this one takes the block holder itself and uses that holder's name
     * for the item. The result is a plain BlockItem, with no custom item class and no properties
     * adjustment here.
     */
    public static final DeferredItem<BlockItem> SHUTTLE_WORKSHOP = ITEMS.registerSimpleBlockItem(ServusShuttlesBlocks.SHUTTLE_WORKSHOP);

    /**
     * Tier 1 is registered under the plain name "shuttle", so its id is servus_shuttles:shuttle,
     * while tiers 2 and 3 carry an _mk suffix. All three tiers use the same ShuttleItem class and
     * receive their tier number as the first constructor argument. The supplier form builds fresh
     * properties that cap stacks at 16.
     */
    public static final DeferredItem<ShuttleItem> SHUTTLE_MK1 = ITEMS.registerItem(
        "shuttle",
        properties -> new ShuttleItem(1, properties),
        () -> new Item.Properties().stacksTo(16)
    );
    public static final DeferredItem<ShuttleItem> SHUTTLE_MK2 = ITEMS.registerItem(
        "shuttle_mk2",
        properties -> new ShuttleItem(2, properties),
        () -> new Item.Properties().stacksTo(16)
    );
    public static final DeferredItem<ShuttleItem> SHUTTLE_MK3 = ITEMS.registerItem(
        "shuttle_mk3",
        properties -> new ShuttleItem(3, properties),
        () -> new Item.Properties().stacksTo(16)
    );

    /**
     * Both are registered with default properties and no custom class, so they are plain Item
     * instances that stack to the default 64.
     */
    public static final DeferredItem<Item> HANDLING_UPGRADE = ITEMS.registerSimpleItem("handling_upgrade");
    public static final DeferredItem<Item> RANGE_UPGRADE    = ITEMS.registerSimpleItem("range_upgrade");
    /**
     * A constructor reference fits the factory directly because WirelessUpgradeItem takes only the
     * properties.
     */
    public static final DeferredItem<WirelessUpgradeItem> WIRELESS_UPGRADE = ITEMS.registerItem(
        "wireless_upgrade",
        WirelessUpgradeItem::new,
        () -> new Item.Properties().stacksTo(16)
    );

    /**
     * Each module is a ShuttleModuleItem carrying a ModuleSpec whose first argument repeats the
     * registry path. The tanker below differs from the harvester and spreader only in its third
     * flag.
     */
    public static final DeferredItem<ShuttleModuleItem> HARVESTER = ITEMS.registerItem(
        "harvester",
        properties -> new ShuttleModuleItem(new ModuleSpec("harvester", true, true), properties),
        () -> new Item.Properties().stacksTo(16)
    );
    public static final DeferredItem<ShuttleModuleItem> SPREADER = ITEMS.registerItem(
        "spreader",
        properties -> new ShuttleModuleItem(new ModuleSpec("spreader", true, true), properties),
        () -> new Item.Properties().stacksTo(16)
    );
    public static final DeferredItem<ShuttleModuleItem> TANKER = ITEMS.registerItem(
        "tanker",
        properties -> new ShuttleModuleItem(new ModuleSpec("tanker", true, false), properties),
        () -> new Item.Properties().stacksTo(16)
    );

    /**
     * The supplier replaces the properties instead of adjusting them, so the block-style
     * description prefix must be set here explicitly, alongside the stack limit of 16.
     */
    public static final DeferredItem<FluidGantryItem> FLUID_GANTRY = ITEMS.registerItem(
        "fluid_gantry",
        properties -> new FluidGantryItem((Block) ServusShuttlesBlocks.FLUID_GANTRY.get(), properties),
        () -> new Item.Properties().useBlockDescriptionPrefix().stacksTo(16)
    );

    /**
     * Stacks to 1, so each zone label is held as a single item.
     */
    public static final DeferredItem<ZoneLabelItem> ZONE_LABEL = ITEMS.registerItem(
        "zone_label",
        ZoneLabelItem::new,
        () -> new Item.Properties().stacksTo(1)
    );

    /**
     * Holds each of the 28 item holders declared above exactly once, in a display order that
     * differs from declaration order, so a new item appears here only if it is added by hand. This
     * list must stay last: static fields initialise in textual order and List.of throws on a null
     * element, so moving it above any holder would make class initialisation fail.
     */
    public static final List<DeferredItem<? extends Item>> CREATIVE_TAB_ORDER = List.of(
        HEAVY_RACK,
        WAREHOUSE_CONTROLLER,
        WIRELESS_UPGRADE,
        STORAGE_TERMINAL,
        RAIL,
        ELEVATOR,
        INBOUND_STATION,
        PACKING_STATION,
        SHUTTLE_GARAGE,
        OUTBOUND_STATION,
        FLUID_GANTRY,
        CRAFTING_STATION,
        CRAFTING_CPU,
        CPU_BUFFER,
        PRODUCTION_TERMINAL,
        PATTERN_STORAGE,
        SHUTTLE_WORKSHOP,
        SHUTTLE_MK1,
        SHUTTLE_MK2,
        SHUTTLE_MK3,
        HANDLING_UPGRADE,
        HARVESTER,
        SPREADER,
        TANKER,
        FARM_RAIL,
        FIELD_HEAD,
        RANGE_UPGRADE,
        ZONE_LABEL
    );

    /**
     * The private constructor keeps this a static holder class with no instances.
     */
    private ServusShuttlesItems() {
    }
}
