// Stand-in for JEI's RecipeType: only what Servus calls.
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public record RecipeType<T>(Identifier uid, Class<? extends T> recipeClass) implements IRecipeType<T> {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R extends Recipe<?>> RecipeType<RecipeHolder<R>> createRecipeHolderType(Identifier uid) {
        return new RecipeType<>(uid, (Class) RecipeHolder.class);
    }
}
