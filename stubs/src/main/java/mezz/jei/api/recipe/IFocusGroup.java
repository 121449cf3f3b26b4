// Stand-in for JEI's IFocusGroup: only what Servus calls.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
