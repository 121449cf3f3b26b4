// Stand-in for Minecraft's RecipeManager: only what Servus calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A server's recipes; recipe files decode through the serializer their "type" names. */
public class RecipeManager {
    private RecipeMap recipes = RecipeMap.EMPTY;

    public RecipeMap recipeMap() {
        return recipes;
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        this.recipes = RecipeMap.create(holders);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.byKey(key));
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level) {
        return recipes.getRecipesFor(type, input, level).findFirst();
    }

    /** Decodes one recipe file (its "type" picks the serializer, the rest is the serializer's codec). */
    public static RecipeHolder<?> fromJson(ResourceKey<Recipe<?>> id, JsonElement json) {
        bootstrap();
        JsonObject object = json.getAsJsonObject();
        Identifier typeId = Identifier.parse(object.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(typeId);
        if (serializer == null) {
            throw new IllegalArgumentException("Unknown recipe serializer " + typeId + " in " + id.identifier());
        }
        Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, object).getOrThrow();
        return new RecipeHolder<>(id, recipe);
    }

    /** Writes a recipe as its data file: the serializer's fields plus "type". */
    public static JsonObject toJson(Recipe<?> recipe) {
        bootstrap();
        Identifier typeId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        if (typeId == null) {
            throw new IllegalStateException("Recipe serializer of " + recipe + " is not registered");
        }
        JsonObject object = new JsonObject();
        object.addProperty("type", typeId.toString());
        JsonObject fields = encode(recipe.getSerializer(), recipe).getAsJsonObject();
        fields.entrySet().forEach(entry -> object.add(entry.getKey(), entry.getValue()));
        return object;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Recipe<?>> JsonElement encode(RecipeSerializer<T> serializer, Recipe<?> recipe) {
        return serializer.codec().codec().encodeStart(JsonOps.INSTANCE, (T) recipe).getOrThrow();
    }

    /** Registers the vanilla crafting and smelting serializers and types before the first lookup. */
    private static void bootstrap() {
        Object[] vanilla = {ShapedRecipe.SERIALIZER, ShapelessRecipe.SERIALIZER, SmeltingRecipe.SERIALIZER, RecipeType.CRAFTING,
                RecipeType.SMELTING};
    }
}
