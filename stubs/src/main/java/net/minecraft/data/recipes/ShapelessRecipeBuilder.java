// Stand-in for Minecraft's ShapelessRecipeBuilder: only what Servus calls.
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ItemLike;

public class ShapelessRecipeBuilder {
    private final HolderGetter<Item> items;
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<Ingredient> ingredients = new ArrayList<>();
    private final Map<String, Criterion<?>> criteria = new LinkedHashMap<>();

    private ShapelessRecipeBuilder(HolderGetter<Item> items, RecipeCategory category, ItemLike result, int count) {
        this.items = items;
        this.category = category;
        this.result = result.asItem();
        this.count = count;
    }

    public static ShapelessRecipeBuilder shapeless(HolderGetter<Item> items, RecipeCategory category, ItemLike result) {
        return new ShapelessRecipeBuilder(items, category, result, 1);
    }

    public ShapelessRecipeBuilder requires(TagKey<Item> tag) {
        return requires(Ingredient.ofTag(items, tag));
    }

    public ShapelessRecipeBuilder requires(ItemLike item) {
        return requires(Ingredient.of(item));
    }

    public ShapelessRecipeBuilder requires(Ingredient ingredient) {
        ingredients.add(ingredient);
        return this;
    }

    public ShapelessRecipeBuilder unlockedBy(String name, Criterion<?> criterion) {
        criteria.put(name, criterion);
        return this;
    }

    public void save(RecipeOutput output) {
        ResourceKey<Recipe<?>> id = ResourceKey.create(Registries.RECIPE, BuiltInRegistries.ITEM.getKey(result));
        RecipeUnlock.requireCriteria(id, criteria);
        // As in the shaped builder, the group is always empty and the unlock advancement holds
        // only the unlockedBy criteria, whereas the game's builder uses any group that was set and
        // adds a has_the_recipe criterion and a recipe reward.
        ShapelessRecipe recipe = new ShapelessRecipe(new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(category.craftingBookCategory(), ""),
                ItemStackTemplate.fromNonEmptyStack(new ItemStack(result, count)), ingredients);
        output.accept(id, recipe, RecipeUnlock.advancement(output, id, category, criteria));
    }
}
