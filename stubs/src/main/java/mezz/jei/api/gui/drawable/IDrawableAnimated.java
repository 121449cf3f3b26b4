// Stand-in for JEI's IDrawableAnimated: only what Servus calls.
package mezz.jei.api.gui.drawable;

public interface IDrawableAnimated extends IDrawable {
}
