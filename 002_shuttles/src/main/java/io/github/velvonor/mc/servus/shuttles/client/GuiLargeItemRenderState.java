package io.github.velvonor.mc.servus.shuttles.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * One item drawn large by {@link GuiLargeItemRenderer}: its resolved GUI model, the screen box
 * from x0, y0 to x1, y1 it fills, and the scale of the model in that box.
 */
public record GuiLargeItemRenderState(ItemStackRenderState item, int x0, int y0, int x1, int y1, float scale)
        implements PictureInPictureRenderState {

    /** Resolves the stack's GUI model and hands it to the GUI as a picture-in-picture. */
    public static void submit(GuiGraphicsExtractor graphics, ItemStack stack, int x0, int y0, int x1, int y1,
            float scale) {
        ItemStackRenderState item = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(item, stack, ItemDisplayContext.GUI,
                null, null, 0);
        graphics.submitPictureInPictureRenderState(new GuiLargeItemRenderState(item, x0, y0, x1, y1, scale));
    }
}
