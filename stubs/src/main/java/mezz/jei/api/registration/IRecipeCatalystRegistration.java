// Stand-in for JEI's IRecipeCatalystRegistration: only what Servus calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack ingredient, IRecipeType<?>... recipeTypes);
}
