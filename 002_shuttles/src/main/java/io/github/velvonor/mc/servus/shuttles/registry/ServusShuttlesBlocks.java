/*
 * Registers every block of the mod in one NeoForge deferred register under the "servus_shuttles"
 * namespace; each entry pairs an id with a constructor reference and a supplier of block
 * properties. All suppliers start from wood(), and the rail, farm rail, elevator, shuttle garage
 * and fluid gantry add noOcclusion on top. The DeferredBlock fields are handles, not blocks: their
 * get() only yields a block once BLOCKS has been registered with the mod event bus and block
 * registration has run, so get() must not be called before that.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBufferBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.field.FarmRailBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlock;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlock;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlock;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlock;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlock;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleWorkshopBlock;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registry of the mod. The ids match the item ids of ServusShuttlesItems, the block entity
 * types and the generated models, so renaming one orphans the others.
 */
public final class ServusShuttlesBlocks {
    /**
     * Every id below is placed under this namespace, so "heavy_rack" is registered as
     * servus_shuttles:heavy_rack.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("servus_shuttles");

    /**
     * registerBlock calls the properties supplier when the block is built and passes the result to
     * the constructor reference, so each block is created from its own freshly built properties.
     */
    public static final DeferredBlock<HeavyRackBlock> HEAVY_RACK = BLOCKS.registerBlock(
            "heavy_rack", HeavyRackBlock::new, ServusShuttlesBlocks::wood);
    /**
     * Plain wood properties: without noOcclusion these blocks count as occluding and hide the
     * neighbouring faces they touch.
     */
    public static final DeferredBlock<WarehouseControllerBlock> WAREHOUSE_CONTROLLER = BLOCKS.registerBlock(
            "warehouse_controller", WarehouseControllerBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<StorageTerminalBlock> STORAGE_TERMINAL = BLOCKS.registerBlock(
            "storage_terminal", StorageTerminalBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<ProductionTerminalBlock> PRODUCTION_TERMINAL = BLOCKS.registerBlock(
            "production_terminal", ProductionTerminalBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<PatternStorageBlock> PATTERN_STORAGE = BLOCKS.registerBlock(
            "pattern_storage", PatternStorageBlock::new, ServusShuttlesBlocks::wood);
    /** Rails do not fill their block, so they never hide their neighbours' faces. */
    public static final DeferredBlock<RailBlock> RAIL = BLOCKS.registerBlock(
            "rail", RailBlock::new, () -> wood().noOcclusion());
    /**
     * Farm rails take the same non-occluding properties as rails, so neither rail variant hides
     * the faces beside it.
     */
    public static final DeferredBlock<FarmRailBlock> FARM_RAIL = BLOCKS.registerBlock(
            "farm_rail", FarmRailBlock::new, () -> wood().noOcclusion());
    public static final DeferredBlock<FieldHeadBlock> FIELD_HEAD = BLOCKS.registerBlock(
            "field_head", FieldHeadBlock::new, ServusShuttlesBlocks::wood);
    /**
     * Elevator segments are built non-occluding as well, so the blocks beside a shaft keep their
     * faces drawn.
     */
    public static final DeferredBlock<ElevatorBlock> ELEVATOR = BLOCKS.registerBlock(
            "elevator", ElevatorBlock::new, () -> wood().noOcclusion());
    public static final DeferredBlock<InboundStationBlock> INBOUND_STATION = BLOCKS.registerBlock(
            "inbound_station", InboundStationBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<PackingStationBlock> PACKING_STATION = BLOCKS.registerBlock(
            "packing_station", PackingStationBlock::new, ServusShuttlesBlocks::wood);
    /**
     * The shuttle garage is registered non-occluding, so the faces behind and beside it stay
     * rendered.
     */
    public static final DeferredBlock<ShuttleGarageBlock> SHUTTLE_GARAGE = BLOCKS.registerBlock(
            "shuttle_garage", ShuttleGarageBlock::new, () -> wood().noOcclusion());
    public static final DeferredBlock<OutboundStationBlock> OUTBOUND_STATION = BLOCKS.registerBlock(
            "outbound_station", OutboundStationBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<CraftingStationBlock> CRAFTING_STATION = BLOCKS.registerBlock(
            "crafting_station", CraftingStationBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<CpuBlock> CRAFTING_CPU = BLOCKS.registerBlock(
            "crafting_cpu", CpuBlock::new, ServusShuttlesBlocks::wood);
    /** The id "crafting_cpu_buffer" matches its item; the field name is shorter. */
    public static final DeferredBlock<CpuBufferBlock> CPU_BUFFER = BLOCKS.registerBlock(
            "crafting_cpu_buffer", CpuBufferBlock::new, ServusShuttlesBlocks::wood);
    public static final DeferredBlock<ShuttleWorkshopBlock> SHUTTLE_WORKSHOP = BLOCKS.registerBlock(
            "shuttle_workshop", ShuttleWorkshopBlock::new, ServusShuttlesBlocks::wood);
    /**
     * The fluid gantry is the fifth and last entry built with noOcclusion.
     */
    public static final DeferredBlock<FluidGantryBlock> FLUID_GANTRY = BLOCKS.registerBlock(
            "fluid_gantry", FluidGantryBlock::new, () -> wood().noOcclusion());

    /**
     * Every block of the mod is a wooden build; the material recorded for it decides its wood.
     * Built fresh per block, so no two blocks share one properties object.
     */
    private static BlockBehaviour.Properties wood() {
        // Destroy time 2.0 and explosion resistance 3.0, with the wood map colour and wood sounds;
        // no correct-tool requirement is set on these properties.
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f, 3.0f).sound(SoundType.WOOD);
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ServusShuttlesBlocks() {}
}
