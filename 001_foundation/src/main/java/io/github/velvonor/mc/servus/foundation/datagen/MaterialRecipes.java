package io.github.velvonor.mc.servus.foundation.datagen;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.material.MaterialRecipe;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.common.conditions.ICondition;

/**
 * Saves shaped recipes as {@code material_shaped} recipes of one {@link MaterialKind}, so the
 * crafted block carries the material of its inputs.
 */
public final class MaterialRecipes {

    private MaterialRecipes() {
    }

    /**
     * An output that turns every shaped recipe into a {@link MaterialRecipe} of {@code kind}, with
     * the same pattern, key and result, and hands it to {@code output}; other recipes pass through.
     */
    public static RecipeOutput output(RecipeOutput output, HolderLookup.Provider registries, MaterialKind kind) {
        return new RecipeOutput() {
            @Override
            public void accept(ResourceKey<Recipe<?>> id, Recipe<?> recipe, AdvancementHolder advancement,
                    ICondition... conditions) {
                output.accept(id, recipe instanceof ShapedRecipe shaped ? stamp(shaped, registries, kind) : recipe,
                        advancement, conditions);
            }

            @Override
            public Advancement.Builder advancement() {
                return output.advancement();
            }

            @Override
            public void includeRootAdvancement() {
                output.includeRootAdvancement();
            }
        };
    }

    /** The shaped recipe's fields, tag ingredients kept as tags, read back with the kind added. */
    private static MaterialRecipe stamp(ShapedRecipe shaped, HolderLookup.Provider registries, MaterialKind kind) {
        DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        JsonElement json = ShapedRecipe.MAP_CODEC.codec().encodeStart(ops, shaped).getOrThrow();
        json.getAsJsonObject().add("kind", MaterialKind.CODEC.encodeStart(ops, kind).getOrThrow());
        return MaterialRecipe.MAP_CODEC.codec().parse(ops, json).getOrThrow();
    }
}
