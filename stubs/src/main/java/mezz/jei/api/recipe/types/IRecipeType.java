// Stand-in for JEI's IRecipeType: only what Servus calls.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

public interface IRecipeType<T> {
}
