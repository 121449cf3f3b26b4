/*
 * Defines the loot tables for the shuttles blocks: each listed block drops its own item, and a
 * component copy function carries chosen data from its block entity onto that item. The blocks in
 * WOODEN share one table that copies only the material, while three blocks get tables with their
 * own component sets. getKnownBlocks must list exactly the blocks that generate adds.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.functions.CopyComponentsFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Drops for the shuttles blocks. Each drops itself, keeping the listed components copied
 * from its block entity.
 */
final class ServusShuttlesBlockLoot extends BlockLootSubProvider {

    /**
     * Blocks whose drop copies only the material component; this list also seeds getKnownBlocks.
     */
    private static final List<Block> WOODEN = List.of(
        ServusShuttlesBlocks.STORAGE_TERMINAL.get(),
        ServusShuttlesBlocks.INBOUND_STATION.get(),
        ServusShuttlesBlocks.PACKING_STATION.get(),
        ServusShuttlesBlocks.SHUTTLE_GARAGE.get(),
        ServusShuttlesBlocks.OUTBOUND_STATION.get(),
        ServusShuttlesBlocks.CRAFTING_STATION.get(),
        ServusShuttlesBlocks.CRAFTING_CPU.get(),
        ServusShuttlesBlocks.CPU_BUFFER.get(),
        ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(),
        ServusShuttlesBlocks.FIELD_HEAD.get(),
        ServusShuttlesBlocks.RAIL.get(),
        ServusShuttlesBlocks.FARM_RAIL.get(),
        ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(),
        ServusShuttlesBlocks.ELEVATOR.get());

    ServusShuttlesBlockLoot(HolderLookup.Provider registries) {
        // With an empty explosion-resistant set, createSingleItemTable gives every table the
        // survives-explosion condition; enabling all feature flags means no block is skipped as
        // disabled.
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        for (Block block : WOODEN) {
            add(block, createSingleItemTable(block)
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(LootContextParams.BLOCK_ENTITY)
                    .include(MaterialContent.MATERIAL.get())));
        }
        // The controller also keeps its site name and stored energy on the dropped item.
        add(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(),
            createSingleItemTable(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get())
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(LootContextParams.BLOCK_ENTITY)
                    .include(MaterialContent.MATERIAL.get())
                    .include(ServusShuttlesComponents.SITE_NAME.get())
                    .include(ServusShuttlesComponents.CONTROLLER_ENERGY.get())));
        // The heavy rack copies only its rack wood, not the material component the others keep.
        add(ServusShuttlesBlocks.HEAVY_RACK.get(),
            createSingleItemTable(ServusShuttlesBlocks.HEAVY_RACK.get())
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(LootContextParams.BLOCK_ENTITY)
                    .include(ServusShuttlesComponents.RACK_WOOD.get())));
        // Pattern storage keeps its stored patterns along with the material.
        add(ServusShuttlesBlocks.PATTERN_STORAGE.get(),
            createSingleItemTable(ServusShuttlesBlocks.PATTERN_STORAGE.get())
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(LootContextParams.BLOCK_ENTITY)
                    .include(ServusShuttlesComponents.PATTERNS.get())
                    .include(MaterialContent.MATERIAL.get())));
    }

    @Override
    protected Iterable<Block> getKnownBlocks() {
        // The base class checks each known enabled block against the tables made in generate and
        // fails on a missing or extra table, so this list must match what generate adds.
        List<Block> known = new ArrayList<>(WOODEN);
        known.add(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get());
        known.add(ServusShuttlesBlocks.HEAVY_RACK.get());
        known.add(ServusShuttlesBlocks.PATTERN_STORAGE.get());
        return known;
    }
}
