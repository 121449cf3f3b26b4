package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.BlockTagsProvider;

/**
 * Sets which tool mines each listed block. The storage terminal, crafting station and shuttle
 * workshop take the axe, and the rest take the pickaxe.
 */
final class ServusShuttlesBlockTagsProvider extends BlockTagsProvider {

    ServusShuttlesBlockTagsProvider(PackOutput packOutput,
            CompletableFuture<HolderLookup.Provider> lookupProvider) {

        super(packOutput, lookupProvider, "servus_shuttles");
    }

    @Override
    protected void addTags(HolderLookup.Provider registries) {
        tag(BlockTags.MINEABLE_WITH_AXE).add((Block) ServusShuttlesBlocks.STORAGE_TERMINAL.get())
                .add((Block) ServusShuttlesBlocks.CRAFTING_STATION.get())
                .add((Block) ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get());
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add((Block) ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get())
                .add((Block) ServusShuttlesBlocks.RAIL.get())
                .add((Block) ServusShuttlesBlocks.ELEVATOR.get())
                .add((Block) ServusShuttlesBlocks.HEAVY_RACK.get())
                .add((Block) ServusShuttlesBlocks.INBOUND_STATION.get())
                .add((Block) ServusShuttlesBlocks.PACKING_STATION.get())
                .add((Block) ServusShuttlesBlocks.SHUTTLE_GARAGE.get())
                .add((Block) ServusShuttlesBlocks.OUTBOUND_STATION.get())
                .add((Block) ServusShuttlesBlocks.CRAFTING_CPU.get())
                .add((Block) ServusShuttlesBlocks.CPU_BUFFER.get())
                .add((Block) ServusShuttlesBlocks.PRODUCTION_TERMINAL.get())
                .add((Block) ServusShuttlesBlocks.PATTERN_STORAGE.get())
                .add((Block) ServusShuttlesBlocks.FARM_RAIL.get())
                .add((Block) ServusShuttlesBlocks.FIELD_HEAD.get());
        // Being in the climbable tag lets entities climb the elevator the way they climb a ladder.
        tag(BlockTags.CLIMBABLE).add((Block) ServusShuttlesBlocks.ELEVATOR.get());
    }
}
