/*
 * Registers the mod's data providers when the client data-generation event fires. One PackOutput
 * and one lookup future are shared by every provider. These cover language, block states and
 * models, block and item tags, recipes, and block loot tables.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.LootTableProvider;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.data.event.GatherDataEvent;

@EventBusSubscriber(modid = "servus_shuttles")
public final class ServusShuttlesDataGen {

    private ServusShuttlesDataGen() {
    }

    @SubscribeEvent
    public static void gather(GatherDataEvent.Client event) {
        DataGenerator generator = event.getGenerator();
        PackOutput packOutput = generator.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookupProvider = event.getLookupProvider();
        event.addProvider(new ServusShuttlesLanguageProvider(packOutput));
        event.addProvider(new ServusShuttlesBlockStateProvider(packOutput));
        event.addProvider(new ServusShuttlesBlockTagsProvider(packOutput, lookupProvider));
        event.addProvider(new ServusShuttlesItemTagsProvider(packOutput, lookupProvider));
        event.addProvider(new ServusShuttlesRecipeProvider.Runner(packOutput, lookupProvider));
        // Loot tables come from a single block sub-provider, ServusShuttlesBlockLoot, in the BLOCK
        // context, and the set of required tables is empty.
        event.addProvider(new LootTableProvider(packOutput,
                Set.of(),
                List.of(new LootTableProvider.SubProviderEntry(ServusShuttlesBlockLoot::new,
                        LootContextParamSets.BLOCK)),
                lookupProvider));
    }
}
