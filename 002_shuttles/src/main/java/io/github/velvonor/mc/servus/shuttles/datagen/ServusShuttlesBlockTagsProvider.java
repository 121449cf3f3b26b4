/*
 * Adds the mod's blocks to vanilla block tags during data generation, so that axes or pickaxes
 * count as the proper tool for each block and the elevator can be climbed. addTags runs once with
 * the registry lookup, and the chained add calls append entries to each tag builder.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.neoforged.neoforge.common.data.BlockTagsProvider;

final class ServusShuttlesBlockTagsProvider extends BlockTagsProvider {

    ServusShuttlesBlockTagsProvider(PackOutput packOutput,
            CompletableFuture<HolderLookup.Provider> lookupProvider) {

        super(packOutput, lookupProvider, "servus_shuttles");
    }

    @Override
    protected void addTags(HolderLookup.Provider registries) {
        // These three blocks are listed as axe-mineable, so an axe is the effective tool for them.
        tag(BlockTags.MINEABLE_WITH_AXE).add(ServusShuttlesBlocks.STORAGE_TERMINAL.get())
                .add(ServusShuttlesBlocks.CRAFTING_STATION.get())
                .add(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get());
        // The rest of the listed blocks, from the controller to the field head, are
        // pickaxe-mineable.
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get())
                .add(ServusShuttlesBlocks.RAIL.get())
                .add(ServusShuttlesBlocks.ELEVATOR.get())
                .add(ServusShuttlesBlocks.HEAVY_RACK.get())
                .add(ServusShuttlesBlocks.INBOUND_STATION.get())
                .add(ServusShuttlesBlocks.PACKING_STATION.get())
                .add(ServusShuttlesBlocks.SHUTTLE_GARAGE.get())
                .add(ServusShuttlesBlocks.OUTBOUND_STATION.get())
                .add(ServusShuttlesBlocks.CRAFTING_CPU.get())
                .add(ServusShuttlesBlocks.CPU_BUFFER.get())
                .add(ServusShuttlesBlocks.PRODUCTION_TERMINAL.get())
                .add(ServusShuttlesBlocks.PATTERN_STORAGE.get())
                .add(ServusShuttlesBlocks.FARM_RAIL.get())
                .add(ServusShuttlesBlocks.FIELD_HEAD.get());
        // The elevator is in both the pickaxe tag and the climbable tag, so entities can climb it
        // like a ladder.
        tag(BlockTags.CLIMBABLE).add(ServusShuttlesBlocks.ELEVATOR.get());
    }
}
