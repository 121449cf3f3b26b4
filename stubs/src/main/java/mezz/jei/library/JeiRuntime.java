// Stand-in for JEI's runtime: only what Servus calls.
// An ingredient filter that keeps its search text.
package mezz.jei.library;

import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;

public class JeiRuntime implements IJeiRuntime, IIngredientFilter {
    private String filterText = "";

    @Override
    public IIngredientFilter getIngredientFilter() {
        return this;
    }

    @Override
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    @Override
    public String getFilterText() {
        return filterText;
    }
}
