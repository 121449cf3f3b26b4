// Stand-in for JEI's IJeiRuntime: only what Servus calls.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientFilter getIngredientFilter();
}
