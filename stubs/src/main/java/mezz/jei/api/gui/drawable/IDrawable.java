// Stand-in for JEI's IDrawable: only what Servus calls.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IDrawable {
    void draw(GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset);
}
