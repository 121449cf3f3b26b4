/*
 * Fills two item tags declared on FieldHeadBlockEntity: honeycomb counts as anti-corrosion and
 * bone meal as fertilizer.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.data.ItemTagsProvider;

final class ServusShuttlesItemTagsProvider extends ItemTagsProvider {

    ServusShuttlesItemTagsProvider(PackOutput packOutput,
            CompletableFuture<HolderLookup.Provider> lookupProvider) {

        super(packOutput, lookupProvider, "servus_shuttles");
    }

    @Override
    protected void addTags(HolderLookup.Provider registries) {
        // Tags are data-driven, so datapacks can add more items to either tag.
        tag(FieldHeadBlockEntity.ANTI_CORROSION).add(Items.HONEYCOMB);
        tag(FieldHeadBlockEntity.FERTILIZER).add(Items.BONE_MEAL);
    }
}
