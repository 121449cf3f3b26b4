// Stand-in for JEI's typed ingredient: holds one ingredient value.
package mezz.jei.library;

import mezz.jei.api.ingredients.ITypedIngredient;

public record TypedIngredient<T>(T getIngredient) implements ITypedIngredient<T> {
}
