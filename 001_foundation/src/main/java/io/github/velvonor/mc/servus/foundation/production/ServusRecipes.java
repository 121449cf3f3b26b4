package io.github.velvonor.mc.servus.foundation.production;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

/**
 * Static helpers over the vanilla {@link RecipeMap}.
 *
 * <p>On the server the level's own recipe map is read; on the client the copy
 * stored through {@link #setClientRecipes(RecipeMap)} is read instead.
 * {@link #syncToClients(Supplier)} registers a recipe type that is sent to
 * clients on every {@link OnDatapackSyncEvent}.
 */
@EventBusSubscriber(modid = "servus_foundation")
public final class ServusRecipes {

    /**
     * Copy-on-write lets types be registered while a sync loop is iterating; each loop walks a
     * snapshot. Suppliers are stored so a type resolves only at sync time, not at registration.
     */
    private static final List<Supplier<? extends RecipeType<?>>> SYNCED = new CopyOnWriteArrayList<>();
    /**
     * Volatile because one thread stores the received map and others read it. Starts as EMPTY, so
     * lookups before the first sync find nothing instead of hitting null.
     */
    private static volatile RecipeMap clientRecipes = RecipeMap.EMPTY;

    private ServusRecipes() {
    }

    /** Registers a recipe type to be sent to clients on datapack sync. */
    public static void syncToClients(Supplier<? extends RecipeType<?>> type) {
        SYNCED.add(type);
    }

    /** Sends every {@link #syncToClients registered} type along with the datapack sync. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        for (Supplier<? extends RecipeType<?>> type : SYNCED) {
            // Resolved on every sync, so a deferred type only has to exist by the time a datapack
            // sync fires.
            event.sendRecipes(type.get());
        }
    }

    /** Stores the recipes the client received from the server. */
    public static void setClientRecipes(RecipeMap recipes) {
        // Replaces the whole map; recipes from an earlier sync are not merged in.
        clientRecipes = recipes;
    }

    /** The live recipe map for this level (the server's, or the client's synced copy). */
    private static RecipeMap recipes(Level level) {
        // Any level that is not a ServerLevel, i.e. the client's, reads the synced copy.
        if (level instanceof ServerLevel server) {
            return server.recipeAccess().recipeMap();
        }
        return clientRecipes; // empty until recipes have been received
    }

    /** The registry key of the recipe with this id. */
    public static ResourceKey<Recipe<?>> key(Identifier id) {
        return ResourceKey.create(Registries.RECIPE, id);
    }

    public static Optional<RecipeHolder<?>> byId(Level level, Identifier id) {
        // byKey gives null for an unknown id; that becomes an empty Optional.
        return Optional.ofNullable(recipes(level).byKey(key(id)));
    }

    public static Optional<RecipeHolder<CraftingRecipe>> crafting(Level level, Identifier id) {
        // The unchecked cast holds because the filter has just checked the value's type.
        return byId(level, id)
                .filter(holder -> holder.value() instanceof CraftingRecipe)
                .map(holder -> (RecipeHolder<CraftingRecipe>) holder);
    }

    public static Optional<RecipeHolder<CraftingRecipe>> craftingFor(Level level, CraftingInput input) {
        return first(level, RecipeType.CRAFTING, input);
    }

    /** First recipe of {@code type} matching {@code input}; empty when nothing matches. */
    public static <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> first(
            Level level, RecipeType<T> type, I input) {
        // When several recipes match, only the one the map yields first is returned.
        return recipes(level).getRecipesFor(type, input, level).findFirst();
    }

    /** Every recipe of a type, as an immutable copy. */
    public static <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> all(
            Level level, RecipeType<T> type) {
        // Copied so the caller's list does not change when the recipe map is replaced.
        return List.copyOf(recipes(level).byType(type));
    }

    /**
     * The stack a recipe produces: the first {@link RecipeDisplay}'s result
     * resolved against the level's slot display context. Empty when the recipe
     * has no display.
     */
    public static ItemStack displayResult(Level level, Recipe<?> recipe) {
        List<RecipeDisplay> displays = recipe.display();
        if (displays.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Only the first display counts; any further displays are ignored.
        return displays.getFirst().result().resolveForFirstStack(SlotDisplayContext.fromLevel(level));
    }

    /**
     * The grid ingredients of a crafting recipe, {@link Optional#empty} meaning a
     * blank cell. Shaped recipes keep their shape; other recipes come back as
     * their placement ingredients. Impossible-to-place recipes yield nothing.
     */
    public static List<Optional<Ingredient>> gridIngredients(CraftingRecipe recipe) {
        if (recipe instanceof ShapedRecipe shaped) {
            return shaped.getIngredients();
        }
        List<Optional<Ingredient>> ingredients = new ArrayList<>();
        // An impossible-to-place recipe gives an empty list, not an error.
        if (!recipe.placementInfo().isImpossibleToPlace()) {
            recipe.placementInfo().ingredients().forEach(ingredient -> ingredients.add(Optional.of(ingredient)));
        }
        return ingredients;
    }

    /** The first item an ingredient accepts, or {@link ItemStack#EMPTY}. */
    public static ItemStack firstItem(Ingredient ingredient) {
        // ItemStack::new gives a count of 1; an ingredient that accepts no item yields EMPTY.
        return ingredient.items().findFirst().map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Every item an ingredient accepts. Allocates a new list on each call, so
     * frequent callers should cache the result.
     */
    public static List<ItemStack> items(Ingredient ingredient) {
        return ingredient.items().map(ItemStack::new).toList();
    }

    /** Every item a sized ingredient accepts, at the ingredient's count. */
    public static List<ItemStack> items(SizedIngredient ingredient) {
        // Every stack carries the ingredient's count: a count of 3 gives stacks of 3.
        return ingredient.ingredient().items()
                .map(item -> new ItemStack(item, ingredient.count()))
                .toList();
    }
}
