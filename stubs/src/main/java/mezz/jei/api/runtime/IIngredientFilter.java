// Stand-in for JEI's IIngredientFilter: only what Servus calls.
package mezz.jei.api.runtime;

public interface IIngredientFilter {
    void setFilterText(String filterText);

    String getFilterText();
}
