// Stand-in for Minecraft's GuiGraphicsExtractor: only what Servus calls.
// Drawing does nothing.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.render.state.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
  private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

  public Matrix3x2fStack pose() {
    return pose;
  }

  public void fill(int x0, int y0, int x1, int y1, int color) {}

  public void outline(int x, int y, int width, int height, int color) {}

  public void enableScissor(int x0, int y0, int x1, int y1) {}

  public void disableScissor() {}

  public void text(Font font, String text, int x, int y, int color, boolean shadow) {}

  public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

  public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

  public void centeredText(Font font, Component text, int x, int y, int color) {}

  public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
      int textureWidth, int textureHeight) {}

  public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v,
      int x, int y, int width, int height) {}

  public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height,
      int color) {}

  public void item(ItemStack stack, int x, int y) {}

  public void submitPictureInPictureRenderState(PictureInPictureRenderState state) {}

  public void fakeItem(ItemStack stack, int x, int y) {}

  public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

  public void itemDecorations(Font font, ItemStack stack, int x, int y, String count) {}

  /**
   * Tooltip requests are dropped here, while Minecraft keeps the request and draws the tooltip
   * after the frame's other content.
   */
  public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}

  public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}

  public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {}

  public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x,
      int y) {}

  public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {}
}
