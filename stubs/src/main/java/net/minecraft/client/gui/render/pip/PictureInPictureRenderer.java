// Stand-in for Minecraft's PictureInPictureRenderer: only what Servus calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public abstract class PictureInPictureRenderer<T> {
  protected final MultiBufferSource.BufferSource bufferSource;

  protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) {
    this.bufferSource = bufferSource;
  }

  public abstract Class<T> getRenderStateClass();

  protected abstract void renderToTexture(T state, PoseStack poseStack);

  protected float getTranslateY(int height, int guiScale) {
    return height;
  }

  protected abstract String getTextureLabel();
}
