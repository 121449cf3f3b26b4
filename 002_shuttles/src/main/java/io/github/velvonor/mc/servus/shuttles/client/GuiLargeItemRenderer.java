/*
 * Draws one item from GuiLargeItemRenderState into an off-screen GUI texture. The lighting setup
 * follows the item's flat or 3D flag. The item is submitted at a fixed light value and then
 * flushed through the feature dispatcher, so its look does not depend on world light.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renders the item of a {@link GuiLargeItemRenderState} into the GUI as a
 * picture-in-picture texture, fully lit.
 */
public final class GuiLargeItemRenderer extends PictureInPictureRenderer<GuiLargeItemRenderState> {

    /**
     * Passed as the packed light for every submitted item, in place of a light value taken from
     * the world.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public GuiLargeItemRenderer(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    public Class<GuiLargeItemRenderState> getRenderStateClass() {
        return GuiLargeItemRenderState.class;
    }

    @Override
    protected void renderToTexture(GuiLargeItemRenderState state, PoseStack poseStack) {
        // Flips y and z so that the model's up-is-positive axes match the texture's downward y.
        poseStack.scale(1.0F, -1.0F, -1.0F);
        Minecraft.getInstance().gameRenderer.getLighting().setupFor(
                state.item().usesBlockLight() ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
        FeatureRenderDispatcher dispatcher = Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher();
        state.item().submit(poseStack, dispatcher.getSubmitNodeStorage(), FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
        // Submitting only queues the item; this call draws everything queued into the current
        // texture.
        dispatcher.renderAllFeatures();
    }

    protected float getTranslateY(int height, int guiScale) {
        // Shifts the item down by half the texture height so it is centred vertically.
        return height / 2.0f;
    }

    protected String getTextureLabel() {
        return "servus_large_item";
    }
}
