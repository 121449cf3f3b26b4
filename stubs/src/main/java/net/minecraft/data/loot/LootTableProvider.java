// Stand-in for Minecraft's LootTableProvider: only what Servus calls.
package net.minecraft.data.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootTable;

/** Runs the sub-providers and writes each table to data/<ns>/loot_table/<path>.json. */
public class LootTableProvider implements DataProvider {
    private final PackOutput.PathProvider pathProvider;
    private final Set<Identifier> requiredTables;
    private final List<SubProviderEntry> subProviders;
    private final CompletableFuture<HolderLookup.Provider> registries;

    public LootTableProvider(PackOutput output, Set<Identifier> requiredTables, List<SubProviderEntry> subProviders,
            CompletableFuture<HolderLookup.Provider> registries) {
        this.pathProvider = output.createPathProvider(PackOutput.Target.DATA_PACK, "loot_table");
        this.requiredTables = requiredTables;
        this.subProviders = subProviders;
        this.registries = registries;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        return registries.thenCompose(lookup -> {
            Map<Identifier, LootTable> tables = new LinkedHashMap<>();
            for (SubProviderEntry entry : subProviders) {
                entry.provider().apply(lookup).generate((id, builder) -> {
                    // The table is built with its sub-provider's param set only. Minecraft's run
                    // also gives each table a random sequence id and then validates all tables;
                    // neither happens here.
                    if (tables.put(id, builder.setParamSet(entry.paramSet()).build()) != null) {
                        throw new IllegalStateException("Duplicate loot table " + id);
                    }
                });
            }
            for (Identifier required : requiredTables) {
                if (!tables.containsKey(required)) {
                    throw new IllegalStateException("Missing built-in table: " + required);
                }
            }
            List<CompletableFuture<?>> writes = new ArrayList<>();
            tables.forEach((id, table) -> writes.add(DataProvider.saveStable(output, table.toJson(), pathProvider.json(id))));
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Loot Tables";
    }

    public record SubProviderEntry(Function<HolderLookup.Provider, ? extends LootTableSubProvider> provider,
            Identifier paramSet) {
    }
}
