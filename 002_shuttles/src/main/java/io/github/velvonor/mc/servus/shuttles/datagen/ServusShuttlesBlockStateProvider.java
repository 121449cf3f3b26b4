/*
 * Generates the block-state variant files and the block and item models for the shuttle mod's
 * blocks and plain items. registerStatesAndModels is the single entry point. It hands each block
 * to a helper chosen by the block's shape. Each helper first builds every model the block can
 * show. It then maps every block state to one of those models with
 * getVariantBuilder().forAllStates and registers an item model that reuses the default variant.
 * The station, terminal, pattern-storage and crafting-station helpers share orientable for their
 * textures and rotationY for turning HORIZONTAL facing into a Y rotation.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.LayeredModels;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ConfiguredModel;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuTiles;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class ServusShuttlesBlockStateProvider extends BlockStateProvider {

    ServusShuttlesBlockStateProvider(PackOutput packOutput) {
        super(packOutput, "servus_shuttles");
    }

    @Override
    protected void registerStatesAndModels() {
        station(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(), "warehouse_controller");
        woodOriented(ServusShuttlesBlocks.STORAGE_TERMINAL.get(), "storage_terminal");
        woodOriented(ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(), "production_terminal");
        patternStorage(ServusShuttlesBlocks.PATTERN_STORAGE.get(), "pattern_storage");
        RailModels.rail(this, ServusShuttlesBlocks.RAIL.get(), "rail");
        RailModels.rail(this, ServusShuttlesBlocks.FARM_RAIL.get(), "farm_rail");
        fieldHead(ServusShuttlesBlocks.FIELD_HEAD.get(), "field_head");
        ElevatorModels.elevator(this, ServusShuttlesBlocks.ELEVATOR.get(), "elevator");
        HeavyRackModels.rack(this, ServusShuttlesBlocks.HEAVY_RACK.get(), "heavy_rack");
        station(ServusShuttlesBlocks.INBOUND_STATION.get(), "inbound_station");
        station(ServusShuttlesBlocks.PACKING_STATION.get(), "packing_station");
        garage(ServusShuttlesBlocks.SHUTTLE_GARAGE.get(), "shuttle_garage");
        station(ServusShuttlesBlocks.OUTBOUND_STATION.get(), "outbound_station");
        craftingStation(ServusShuttlesBlocks.CRAFTING_STATION.get(), "crafting_station");
        cpu(ServusShuttlesBlocks.CRAFTING_CPU.get(), "crafting_cpu");
        cpu(ServusShuttlesBlocks.CPU_BUFFER.get(), "crafting_cpu_buffer");
        // Plain items get a flat generated item model from the texture named after the item.
        itemModels().basicItem(ServusShuttlesItems.ZONE_LABEL.get());
        itemModels().basicItem(ServusShuttlesItems.HANDLING_UPGRADE.get());
        itemModels().basicItem(ServusShuttlesItems.RANGE_UPGRADE.get());
        itemModels().basicItem(ServusShuttlesItems.WIRELESS_UPGRADE.get());
        itemModels().basicItem(ServusShuttlesItems.HARVESTER.get());
        itemModels().basicItem(ServusShuttlesItems.SPREADER.get());
        itemModels().basicItem(ServusShuttlesItems.TANKER.get());
        // The workshop has one fixed model: the side texture on all four horizontal faces and
        // separate top and bottom textures, and the same model serves both the block and its item.
        Map<Direction, Identifier> workshopFaces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.Plane.HORIZONTAL)
            workshopFaces.put(side, modLoc("block/shuttle_workshop_side"));
        workshopFaces.put(Direction.UP, modLoc("block/shuttle_workshop_top"));
        workshopFaces.put(Direction.DOWN, modLoc("block/shuttle_workshop_bottom"));
        ModelFile workshop = LayeredModels.cube(this, "shuttle_workshop", workshopFaces);
        simpleBlock(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), workshop);
        simpleBlockItem(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), workshop);
        ShuttleModels.shuttle(this);
        GantryModels.gantry(this, ServusShuttlesBlocks.FLUID_GANTRY.get(), "fluid_gantry");
    }

    /**
     * Builds one unformed casing model plus one formed model for every part index and idle/active
     * pair, then picks among them per state; CRAFTING_CPU and CPU_BUFFER both go through here with
     * different names.
     */
    private void cpu(Block block, String name) {
        ModelFile casing = LayeredModels.cube(this, name, allFaces(modLoc("block/" + name)));
        Map<String, ModelFile> formed = new HashMap<>();
        // Part indices run 0 to 26, and each gets an idle and an active model, so 54 formed models
        // per block.
        for (int part = 0; part < 27; part++)
            for (boolean active : new boolean[] {false, true}) {
                Map<Direction, Identifier> faces = new EnumMap<>(Direction.class);
                for (Direction direction : Direction.values()) {
                    // The first five characters (the "tile_" prefix) of the tile name are cut off,
                    // so the texture becomes block/<name>_active_<rest> or
                    // block/<name>_idle_<rest>.
                    String tile =
                            CpuTiles.tile(part, Conversions.toSide(direction)).substring("tile_".length());
                    faces.put(direction,
                            modLoc("block/" + name + (active ? "_active_" : "_idle_") + tile));
                }
                // The key, for example "crafting_cpu_4_active", must match the string rebuilt in
                // the lookup below, or formed.get returns null for that state.
                String model = name + "_" + part + (active ? "_active" : "_idle");
                formed.put(model, LayeredModels.cube(this, model, faces));
            }
        // Unformed states always use the casing, whatever their PART and ACTIVE values.
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile(state.getValue(CpuBlock.FORMED)
                        ? formed.get(name + "_" + state.getValue(CpuBlock.PART)
                        + (state.getValue(CpuBlock.ACTIVE) ? "_active" : "_idle"))
                        : casing)
                .build());
        simpleBlockItem(block, casing);
    }

    /**
     * Reads HorizontalDirectionalBlock.FACING, so only blocks that have that property may be
     * passed in.
     */
    private static int rotationY(BlockState state) {
        return ModelRotations.rotationY(state.getValue(HorizontalDirectionalBlock.FACING));
    }

    /**
     * Two-model block: ONLINE picks the lit model, otherwise the dark one, and the item always
     * shows the dark model.
     */
    private void onlineLamp(Block block, ModelFile dark, ModelFile lit) {
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile(state.getValue(StorageNodeBlocks.ONLINE) ? lit : dark)
                .rotationY(rotationY(state)).build());
        simpleBlockItem(block, dark);
    }

    /**
     * Side and top textures come from the base name and only the front texture varies, so
     * orientable("station", "station_idle", "station_front_idle") gives a model named station_idle
     * with the shared station_side and station_top.
     */
    private ModelFile orientable(String name, String model, String front) {
        return LayeredModels.orientable(this, model, modLoc("block/" + name + "_side"),
                modLoc("block/" + front), modLoc("block/" + name + "_top"));
    }

    /**
     * Maps all six directions to the same texture, giving a uniform cube.
     */
    private static Map<Direction, Identifier> allFaces(Identifier texture) {
        Map<Direction, Identifier> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values())
            faces.put(direction, texture);
        return faces;
    }

    /**
     * Models sit in a 2 by 10 grid indexed [online][LIGHTS], so LIGHTS must stay within 0 to 9;
     * online with 3 lights selects pattern_storage_3_online with front texture
     * pattern_storage_front_3_online.
     */
    private void patternStorage(Block block, String name) {
        ModelFile[][] models = new ModelFile[2][10];
        for (int online = 0; online < 2; online++)
            for (int lit = 0; lit <= 9; lit++) {
                String suffix = "_" + lit + (online == 1 ? "_online" : "");
                models[online][lit] = orientable(name, name + suffix, name + "_front" + suffix);
            }
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile(models[state.getValue(StorageNodeBlocks.ONLINE) ? 1 : 0]
                        [state.getValue(PatternStorageBlock.LIGHTS)])
                .rotationY(rotationY(state))
                .build());
        // The item shows the offline model with no lights.
        simpleBlockItem(block, models[0][0]);
    }

    /**
     * Same grid scheme as patternStorage, but with two LIT values; the suffix puts "_lit" before
     * "_online", giving for example crafting_station_lit_online.
     */
    private void craftingStation(Block block, String name) {
        ModelFile[][] models = new ModelFile[2][2];
        for (int online = 0; online < 2; online++)
            for (int lit = 0; lit < 2; lit++) {
                String suffix = (lit == 1 ? "_lit" : "") + (online == 1 ? "_online" : "");
                models[online][lit] = orientable(name, name + suffix, name + "_front" + suffix);
            }
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile(models[state.getValue(StorageNodeBlocks.ONLINE) ? 1 : 0]
                        [state.getValue(BlockStateProperties.LIT) ? 1 : 0])
                .rotationY(rotationY(state))
                .build());
        simpleBlockItem(block, models[0][0]);
    }

    /**
     * Slots 0 to 5 hold the ripeness models, and each has a plain and a corroded twin.
     */
    private void fieldHead(Block block, String name) {
        // the last slot of each array holds the problem model
        int problemModel = 6;
        ModelFile[] models = new ModelFile[problemModel + 1];
        ModelFile[] corroded = new ModelFile[problemModel + 1];
        for (int step = 0; step <= problemModel; step++) {
            Identifier side = modLoc("block/" + name + "_side");
            // The last slot uses the front texture "problem" instead of a number, for example
            // field_head_front_problem.
            String front = step == problemModel ? "problem" : String.valueOf(step);
            Map<Direction, Identifier> faces = new EnumMap<>(Direction.class);
            // The changing front goes on NORTH, so the facing rotation turns it toward the block's
            // front.
            faces.put(Direction.NORTH, modLoc("block/" + name + "_front_" + front));
            faces.put(Direction.SOUTH, side);
            faces.put(Direction.EAST, side);
            faces.put(Direction.WEST, side);
            faces.put(Direction.UP, modLoc("block/" + name + "_top"));
            faces.put(Direction.DOWN, modLoc("block/" + name + "_bottom"));
            models[step] = LayeredModels.cube(this, name + "_" + front, faces);
            // The corroded twin differs only in its top texture, so the map is reused after the
            // plain model has been built from it.
            faces.put(Direction.UP, modLoc("block/" + name + "_top_corroded"));
            corroded[step] = LayeredModels.cube(this, name + "_" + front + "_corroded", faces);
        }
        // CORRODED picks the array, and PROBLEM overrides RIPE as the index; corroded, no problem
        // and RIPE 3 gives field_head_3_corroded. RIPE values of 6 or more would hit the problem
        // slot or overflow the arrays. FACING comes from FieldHeadBlock itself rather than
        // rotationY.
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile((state.getValue(FieldHeadBlock.CORRODED) ? corroded : models)
                        [state.getValue(FieldHeadBlock.PROBLEM) ? problemModel
                        : state.getValue(FieldHeadBlock.RIPE)])
                .rotationY(ModelRotations.rotationY(state.getValue(FieldHeadBlock.FACING)))
                .build());
        simpleBlockItem(block, models[0]);
    }

    /**
     * Four models: a dark one for offline and one per activity when online.
     */
    private void station(Block block, String name) {
        ModelFile dark = orientable(name, name, name + "_front");
        ModelFile idle = orientable(name, name + "_idle", name + "_front_idle");
        ModelFile working = orientable(name, name + "_working", name + "_front_working");
        ModelFile blocked = orientable(name, name + "_blocked", name + "_front_blocked");
        getVariantBuilder(block).forAllStates(state -> {
            ModelFile model = dark;
            // Offline always shows the dark model, whatever ACTIVITY holds; the switch covers
            // IDLE, WORKING and BLOCKED.
            if (state.getValue(StorageNodeBlocks.ONLINE))
                model = switch (state.getValue(StorageNodeBlocks.ACTIVITY)) {
                    case IDLE -> idle;
                    case WORKING -> working;
                    case BLOCKED -> blocked;
                };
            return ConfiguredModel.builder().modelFile(model).rotationY(rotationY(state)).build();
        });
        simpleBlockItem(block, dark);
    }

    /**
     * Garage models come from GarageModels, not orientable. Online IDLE and WORKING share the lit
     * model, and only BLOCKED gets its own.
     */
    private void garage(Block block, String name) {
        ModelFile dark = GarageModels.garage(this, name, name + "_front");
        ModelFile lit = GarageModels.garage(this, name + "_online", name + "_front_online");
        ModelFile blocked =
                GarageModels.garage(this, name + "_blocked", name + "_front_blocked");
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
                .modelFile(!state.getValue(StorageNodeBlocks.ONLINE) ? dark
                        : state.getValue(StorageNodeBlocks.ACTIVITY)
                        == StorageNodeBlocks.Activity.BLOCKED ? blocked
                        : lit)
                .rotationY(rotationY(state))
                .build());
        simpleBlockItem(block, dark);
    }

    /**
     * Terminals only switch their front between offline and online, through onlineLamp.
     */
    private void woodOriented(Block block, String name) {
        onlineLamp(block, orientable(name, name, name + "_front"),
                orientable(name, name + "_online", name + "_front_online"));
    }
}
