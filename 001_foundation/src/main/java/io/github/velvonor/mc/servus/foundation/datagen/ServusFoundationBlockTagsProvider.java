/*
 * Adds every foundation block that needs a pickaxe to the pickaxe-mineable tag. The blocks are
 * gathered from the logistics blocks, the machine adapter and both groups of machine blocks.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.logistics.datagen.LogisticsDataParts;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.neoforged.neoforge.common.data.BlockTagsProvider;

/** Foundation's block tags. */
final class ServusFoundationBlockTagsProvider extends BlockTagsProvider {

    ServusFoundationBlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider) {
        super(output, lookupProvider, "servus_foundation");
    }

    @Override
    protected void addTags(HolderLookup.Provider lookupProvider) {
        // Blocks come from four sources and all go to the same tag. Whether a machine drops itself
        // or stone only decides which list holds it, not which tag it gets.
        LogisticsDataParts.pickaxeBlocks().forEach(block ->
                tag(BlockTags.MINEABLE_WITH_PICKAXE).add(block));
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(AdapterContent.BLOCK.get());
        MachineDataParts.selfDropping().forEach(block ->
                tag(BlockTags.MINEABLE_WITH_PICKAXE).add(block));
        MachineDataParts.stoneDropping().forEach(block ->
                tag(BlockTags.MINEABLE_WITH_PICKAXE).add(block));
    }
}
