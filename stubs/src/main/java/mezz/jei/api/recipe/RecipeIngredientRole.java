// Stand-in for JEI's RecipeIngredientRole: only what Servus calls.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    RENDER_ONLY
}
