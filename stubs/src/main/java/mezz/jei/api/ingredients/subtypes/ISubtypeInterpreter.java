// Stand-in for JEI's ISubtypeInterpreter: only what Servus calls.
package mezz.jei.api.ingredients.subtypes;

import org.jspecify.annotations.Nullable;

public interface ISubtypeInterpreter<T> {
    @Nullable Object getSubtypeData(T ingredient, UidContext context);
}
