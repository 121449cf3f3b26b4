package io.github.velvonor.mc.servus.foundation.production;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

/**
 * The single-input slice of a recipe type: one stack in, one stack out.
 *
 * <p>The result comes from {@link Recipe#assemble} so a recipe's own logic
 * decides it. The list is built once per (recipe manager, type) and rebuilt when
 * either changes; each item accepted by a recipe's ingredient gets its own line.
 * Holds a single memo slot.
 */
public final class SingleInputRecipes {

    /**
     * The memo is keyed by manager and type only. A different ticksFor with the same manager and
     * type still returns the old list.
     */
    private RecipeManager cachedManager;
    private RecipeType<?> cachedType;
    private List<ProductionRecipe> cached = List.of();

    /**
     * The single-input recipes of {@code type} in the level's recipe manager;
     * {@code ticksFor} gives the time of a recipe (minimum 1 tick).
     */
    public List<ProductionRecipe> list(ServerLevel level, RecipeType<?> type, ToIntFunction<Recipe<?>> ticksFor) {
        RecipeManager manager = level.recipeAccess();
        // Reference comparison: only a different manager or type instance triggers a rebuild.
        if (manager != this.cachedManager || type != this.cachedType) {
            this.cachedManager = manager;
            this.cachedType = type;
            this.cached = build(level, manager, type, ticksFor);
        }
        return this.cached;
    }

    /** Resolves a recipe type id against the registry; null for an unparsable or unknown id. */
    public static RecipeType<?> type(String id) {
        Identifier location = Identifier.tryParse(id);
        return location == null ? null : BuiltInRegistries.RECIPE_TYPE.getValue(location);
    }

    private static List<ProductionRecipe> build(ServerLevel level,
                                                RecipeManager manager,
                                                RecipeType<?> type,
                                                ToIntFunction<Recipe<?>> ticksFor) {
        // an unresolved type has no recipes
        if (type == null) {
            return List.of();
        }
        List<ProductionRecipe> recipes = new ArrayList<>();
        Set<Identifier> ids = new HashSet<>();

        for (RecipeHolder<?> entry : recipes(manager.recipeMap(), type)) {
            Recipe<?> recipe = entry.value();

            // Empty ingredients are dropped first, so a recipe whose only other slots are blank
            // still counts as single-input.
            List<Ingredient> ingredients = recipe.placementInfo().isImpossibleToPlace()
                    ? List.of()
                    : recipe.placementInfo().ingredients().stream()
                            .filter(ingredient -> !ingredient.isEmpty())
                            .toList();
            // Recipes with no ingredient or with several are skipped.
            if (ingredients.size() != 1) {
                continue;
            }

            // Clamped so a ticksFor of 0 or below still gives 1 tick.
            int ticks = Math.max(1, ticksFor.applyAsInt(recipe));

            // a tag ingredient names several items: each becomes its own line,
            // keyed by the item it actually consumes
            ingredients.get(0).items().forEach(holderItem -> {
                ItemStack input = new ItemStack(holderItem);
                ItemStack result = resultFor(recipe, input);
                if (result.isEmpty()) {
                    return; // the recipe can't take this item
                }

                Identifier item = BuiltInRegistries.ITEM.getKey(input.getItem());
                // The recipe id gets the item's id as a suffix. Recipe minecraft:iron_ingot with
                // item minecraft:raw_iron gives minecraft:iron_ingot/minecraft/raw_iron.
                Identifier id = entry.id().identifier().withSuffix("/" + item.getNamespace() + "/" + item.getPath());
                if (ids.add(id)) { // duplicate id: keep the first
                    // The input is stored at count 1. The result is copied, so the stored line
                    // does not share the assembled stack.
                    recipes.add(new ProductionRecipe(id, List.of(input.copyWithCount(1)), List.of(result.copy()), ticks));
                }
            });
        }

        // stable order by id
        recipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        // Immutable, because the same list is handed to every caller until the next rebuild.
        return List.copyOf(recipes);
    }

    /**
     * A single-input recipe's result for this item. A recipe that takes another
     * input type fails the cast and yields {@link ItemStack#EMPTY}.
     */
    @SuppressWarnings("unchecked")
    private static ItemStack resultFor(Recipe<?> recipe, ItemStack input) {
        try {
            // The exception comes from inside assemble, where a recipe for another input type
            // treats the SingleRecipeInput as its own type.
            return ((Recipe<SingleRecipeInput>) recipe).assemble(new SingleRecipeInput(input));
        } catch (ClassCastException notSingleInput) {
            return ItemStack.EMPTY;
        }
    }

    /** The recipes of one type, with the wildcard type cast to a usable form. */
    @SuppressWarnings("unchecked")
    private static <I extends RecipeInput, T extends Recipe<I>> Iterable<RecipeHolder<?>> recipes(RecipeMap manager, RecipeType<?> type) {
        // The detour through Iterable<?> is needed because the generic types do not convert
        // directly.
        return (Iterable<RecipeHolder<?>>) (Iterable<?>) manager.byType((RecipeType<T>) type);
    }
}
