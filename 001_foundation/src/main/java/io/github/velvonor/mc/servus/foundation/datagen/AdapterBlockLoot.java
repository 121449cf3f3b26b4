/*
 * Generates the loot table for the adapter block: breaking it drops a single adapter item, and the
 * material component is copied onto that item from the broken block's block entity, so the stored
 * material survives the break. getKnownBlocks lists only the adapter block, so it is the only
 * block this provider supplies a table for.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;

import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.functions.CopyComponentsFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

// Drops the adapter carrying whatever material it holds: the BE's stored material
// component is copied onto the dropped item.
final class AdapterBlockLoot extends BlockLootSubProvider {

    AdapterBlockLoot(HolderLookup.Provider registries) {
        // No items are marked as explosion resistant, and every feature flag is passed in, so no
        // block is left out because a feature is disabled.
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        add(AdapterContent.BLOCK.get(),
            createSingleItemTable(AdapterContent.BLOCK.get())
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(LootContextParams.BLOCK_ENTITY)
                    .include(MaterialContent.MATERIAL.get())));
    }

    @Override
    protected Iterable<Block> getKnownBlocks() {
        return List.of(AdapterContent.BLOCK.get());
    }
}
