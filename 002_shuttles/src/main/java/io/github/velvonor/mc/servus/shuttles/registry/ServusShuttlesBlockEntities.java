/*
 * Registers every block entity type of the mod under the servus_shuttles namespace through one
 * NeoForge deferred register, so that each type is built only when the game fires the block entity
 * type registry event. Each holder pairs a block entity constructor with the blocks allowed to
 * carry it, and reads those blocks from ServusShuttlesBlocks inside a supplier. Blocks are
 * registered before block entity types, so those block holders are already filled when the
 * suppliers run. Other code reaches a type through a holder's get(), which only works once
 * registration has completed.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlockEntity;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleWorkshopBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusShuttlesBlockEntities {
    /**
     * Entries are only created if this register is attached to the mod event bus during mod
     * construction; the string is the namespace, so each entry below gets an id such as
     * servus_shuttles:warehouse_controller.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "servus_shuttles");

    /**
     * The lambda keeps ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get() from running during class
     * loading, where the block holder would still be empty and get() would throw. The registered
     * name is the id saved with each block entity, so renaming it stops existing worlds from
     * loading that block entity's data.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WarehouseControllerBlockEntity>> WAREHOUSE_CONTROLLER =
            BLOCK_ENTITIES.register("warehouse_controller",
                    () -> new BlockEntityType<>(WarehouseControllerBlockEntity::new,
                            ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get()));
    /**
     * Same pattern as above: a constructor reference taking position and state, followed by the
     * only block whose placement creates this block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageTerminalBlockEntity>> STORAGE_TERMINAL =
            BLOCK_ENTITIES.register("storage_terminal",
                    () -> new BlockEntityType<>(StorageTerminalBlockEntity::new,
                            ServusShuttlesBlocks.STORAGE_TERMINAL.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProductionTerminalBlockEntity>> PRODUCTION_TERMINAL =
            BLOCK_ENTITIES.register("production_terminal",
                    () -> new BlockEntityType<>(ProductionTerminalBlockEntity::new,
                            ServusShuttlesBlocks.PRODUCTION_TERMINAL.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternStorageBlockEntity>> PATTERN_STORAGE =
            BLOCK_ENTITIES.register("pattern_storage",
                    () -> new BlockEntityType<>(PatternStorageBlockEntity::new,
                            ServusShuttlesBlocks.PATTERN_STORAGE.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InboundStationBlockEntity>> INBOUND_STATION =
            BLOCK_ENTITIES.register("inbound_station",
                    () -> new BlockEntityType<>(InboundStationBlockEntity::new,
                            ServusShuttlesBlocks.INBOUND_STATION.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PackingStationBlockEntity>> PACKING_STATION =
            BLOCK_ENTITIES.register("packing_station",
                    () -> new BlockEntityType<>(PackingStationBlockEntity::new,
                            ServusShuttlesBlocks.PACKING_STATION.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShuttleGarageBlockEntity>> SHUTTLE_GARAGE =
            BLOCK_ENTITIES.register("shuttle_garage",
                    () -> new BlockEntityType<>(ShuttleGarageBlockEntity::new,
                            ServusShuttlesBlocks.SHUTTLE_GARAGE.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OutboundStationBlockEntity>> OUTBOUND_STATION =
            BLOCK_ENTITIES.register("outbound_station",
                    () -> new BlockEntityType<>(OutboundStationBlockEntity::new,
                            ServusShuttlesBlocks.OUTBOUND_STATION.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingStationBlockEntity>> CRAFTING_STATION =
            BLOCK_ENTITIES.register("crafting_station",
                    () -> new BlockEntityType<>(CraftingStationBlockEntity::new,
                            ServusShuttlesBlocks.CRAFTING_STATION.get()));
    /**
     * One type serves two blocks, so both the crafting CPU block and the CPU buffer block create a
     * CpuBlockEntity and share its saved id.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CpuBlockEntity>> CRAFTING_CPU =
            BLOCK_ENTITIES.register("crafting_cpu",
                    () -> new BlockEntityType<>(CpuBlockEntity::new,
                            ServusShuttlesBlocks.CRAFTING_CPU.get(), ServusShuttlesBlocks.CPU_BUFFER.get()));
    /**
     * The rail and the farm rail both create a RailBlockEntity under the single id
     * servus_shuttles:rail, so any code matching on this type sees both blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RailBlockEntity>> RAIL =
            BLOCK_ENTITIES.register("rail",
                    () -> new BlockEntityType<>(RailBlockEntity::new,
                            ServusShuttlesBlocks.RAIL.get(), ServusShuttlesBlocks.FARM_RAIL.get()));
    /**
     * Each entry from here on lists one valid block; a block missing from such a list is not a
     * valid block for that block entity type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElevatorBlockEntity>> ELEVATOR =
            BLOCK_ENTITIES.register("elevator",
                    () -> new BlockEntityType<>(ElevatorBlockEntity::new, ServusShuttlesBlocks.ELEVATOR.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeavyRackBlockEntity>> HEAVY_RACK =
            BLOCK_ENTITIES.register("heavy_rack",
                    () -> new BlockEntityType<>(HeavyRackBlockEntity::new, ServusShuttlesBlocks.HEAVY_RACK.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FieldHeadBlockEntity>> FIELD_HEAD =
            BLOCK_ENTITIES.register("field_head",
                    () -> new BlockEntityType<>(FieldHeadBlockEntity::new, ServusShuttlesBlocks.FIELD_HEAD.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShuttleWorkshopBlockEntity>> SHUTTLE_WORKSHOP =
            BLOCK_ENTITIES.register("shuttle_workshop",
                    () -> new BlockEntityType<>(ShuttleWorkshopBlockEntity::new, ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidGantryBlockEntity>> FLUID_GANTRY =
            BLOCK_ENTITIES.register("fluid_gantry",
                    () -> new BlockEntityType<>(FluidGantryBlockEntity::new, ServusShuttlesBlocks.FLUID_GANTRY.get()));

    /**
     * The private constructor stops instances being made, since all state lives in static holders.
     */
    private ServusShuttlesBlockEntities() {}
}
