// Stand-in for JEI's helpers: only what Servus calls.
// Plain drawables (drawing does nothing) and transfer errors as records.
package mezz.jei.library;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class JeiHelpers implements IJeiHelpers, IGuiHelper, IRecipeTransferHandlerHelper {
    /** A drawable of a fixed size; {@code what} names what it shows (an item, or "arrow"). */
    public record Drawable(Object what, int getWidth, int getHeight, int ticksPerCycle) implements IDrawableAnimated {
        @Override
        public void draw(GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset) {
        }
    }

    public record TransferError(IRecipeTransferError.Type getType, Component tooltip) implements IRecipeTransferError {
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IDrawable createDrawableItemLike(ItemLike itemLike) {
        return new Drawable(itemLike, 16, 16, 0);
    }

    @Override
    public IDrawableAnimated createAnimatedRecipeArrow(int ticksPerCycle) {
        return new Drawable("arrow", 24, 17, ticksPerCycle);
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, tooltipMessage);
    }
}
