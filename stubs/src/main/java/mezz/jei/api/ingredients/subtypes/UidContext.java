// Stand-in for JEI's UidContext: only what Servus calls.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
