/*
 * Hooks into the client data-gathering event and registers one provider for each kind of generated
 * data. All providers share the pack output, and the tag, recipe and loot providers also share one
 * future registry lookup.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.logistics.datagen.ServusLogisticsBlockLoot;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.LootTableProvider;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/** Registers foundation's data providers: language, models, tags, recipes and loot tables. */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class ServusFoundationDataGen {

    private ServusFoundationDataGen() {}

    /**
     * Takes the client variant of the event, matching the Dist.CLIENT subscription above; nothing
     * here is registered for a server data run.
     */
    @SubscribeEvent
    public static void gather(GatherDataEvent.Client event) {
        DataGenerator generator = event.getGenerator();
        PackOutput output = generator.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookupProvider = event.getLookupProvider();

        event.addProvider(new ServusFoundationLanguageProvider(output));
        event.addProvider(new ServusFoundationBlockStateProvider(output));
        event.addProvider(new ServusFoundationItemModelProvider(output));
        event.addProvider(new ServusFoundationBlockTagsProvider(output, lookupProvider));
        event.addProvider(new ServusFoundationItemTagsProvider(output, lookupProvider));
        event.addProvider(new ServusFoundationRecipeProvider.Runner(output, lookupProvider));
        // Loot tables come from three block sub-providers combined in one LootTableProvider. The
        // empty set lists no table names that must be present.
        event.addProvider(new LootTableProvider(output, Set.of(),
                List.of(
                        new LootTableProvider.SubProviderEntry(ServusLogisticsBlockLoot::new, LootContextParamSets.BLOCK),
                        new LootTableProvider.SubProviderEntry(AdapterBlockLoot::new, LootContextParamSets.BLOCK),
                        new LootTableProvider.SubProviderEntry(MachineBlockLoot::new, LootContextParamSets.BLOCK)),
                lookupProvider));
    }
}
