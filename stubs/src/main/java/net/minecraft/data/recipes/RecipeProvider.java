// Stand-in for Minecraft's RecipeProvider: only what Servus calls.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.criterion.InventoryChangeTrigger;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.conditions.ICondition;

public abstract class RecipeProvider {
    protected final HolderLookup.Provider registries;
    protected final HolderGetter<Item> items;
    protected final RecipeOutput output;

    protected RecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
        this.registries = registries;
        this.items = registries.lookupOrThrow(Registries.ITEM);
        this.output = output;
    }

    protected abstract void buildRecipes();

    protected Criterion<InventoryChangeTrigger.TriggerInstance> has(ItemLike item) {
        return InventoryChangeTrigger.TriggerInstance.hasItems(item);
    }

    /** Writes each recipe to data/<ns>/recipe/<path>.json and its unlock advancement under advancement/. */
    public abstract static class Runner implements DataProvider {
        private final PackOutput packOutput;
        private final CompletableFuture<HolderLookup.Provider> registries;

        protected Runner(PackOutput packOutput, CompletableFuture<HolderLookup.Provider> registries) {
            this.packOutput = packOutput;
            this.registries = registries;
        }

        protected abstract RecipeProvider createRecipeProvider(HolderLookup.Provider registries, RecipeOutput output);

        @Override
        public CompletableFuture<?> run(CachedOutput cache) {
            return registries.thenCompose(lookup -> {
                PackOutput.PathProvider recipePaths = packOutput.createPathProvider(PackOutput.Target.DATA_PACK, "recipe");
                PackOutput.PathProvider advancementPaths = packOutput.createPathProvider(PackOutput.Target.DATA_PACK, "advancement");
                Set<Identifier> seen = new HashSet<>();
                List<CompletableFuture<?>> writes = new ArrayList<>();
                RecipeOutput output = new RecipeOutput() {
                    @Override
                    public void accept(ResourceKey<Recipe<?>> id, Recipe<?> recipe, AdvancementHolder advancement,
                            ICondition... conditions) {
                        if (!seen.add(id.identifier())) {
                            throw new IllegalStateException("Duplicate recipe " + id.identifier());
                        }
                        // The conditions argument is ignored, so no conditions reach the recipe
                        // file. NeoForge's runner writes them into the recipe JSON.
                        writes.add(DataProvider.saveStable(cache, RecipeManager.toJson(recipe), recipePaths.json(id.identifier())));
                        if (advancement != null) {
                            writes.add(DataProvider.saveStable(cache,
                                    advancementJson(advancement.value()),
                                    advancementPaths.json(advancement.id())));
                        }
                    }

                    @Override
                    public Advancement.Builder advancement() {
                        return Advancement.Builder.advancement().parent(Identifier.withDefaultNamespace("recipes/root"));
                    }

                    // Empty in this stub: Minecraft's runner writes here the recipes/root
                    // advancement that every unlock advancement names as its parent, so that file
                    // is never produced.
                    @Override
                    public void includeRootAdvancement() {
                    }
                };
                createRecipeProvider(lookup, output).buildRecipes();
                return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
            });
        }

        /** The unlock advancement's file: its parent, its criteria and "any one criterion" as requirement. */
        private static JsonObject advancementJson(Advancement advancement) {
            JsonObject json = new JsonObject();
            advancement.parent().ifPresent(parent -> json.addProperty("parent", parent.toString()));
            JsonObject criteria = new JsonObject();
            JsonArray anyOf = new JsonArray();
            advancement.criteria().forEach((name, criterion) -> {
                criteria.add(name, criterionJson(criterion));
                anyOf.add(name);
            });
            json.add("criteria", criteria);
            JsonArray requirements = new JsonArray();
            requirements.add(anyOf);
            json.add("requirements", requirements);
            return json;
        }

        private static JsonObject criterionJson(Criterion<?> criterion) {
            JsonObject json = new JsonObject();
            if (criterion.triggerInstance() instanceof InventoryChangeTrigger.TriggerInstance trigger) {
                json.addProperty("trigger", "minecraft:inventory_changed");
                JsonArray items = new JsonArray();
                trigger.items().forEach(item -> {
                    JsonObject predicate = new JsonObject();
                    predicate.addProperty("items", BuiltInRegistries.ITEM.getKey(item).toString());
                    items.add(predicate);
                });
                JsonObject conditions = new JsonObject();
                conditions.add("items", items);
                json.add("conditions", conditions);
            } else {
                // Any trigger other than inventory_changed is written as impossible, whereas
                // Minecraft serializes every criterion through its codec with its real trigger and
                // conditions.
                json.addProperty("trigger", "minecraft:impossible");
            }
            return json;
        }
    }
}
