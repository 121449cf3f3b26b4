// Stand-in for JEI's IRecipeTransferError: only what Servus calls.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    enum Type {
        INTERNAL,
        USER_FACING,
        COSMETIC
    }
}
