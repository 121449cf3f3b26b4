package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Items and text submitted from block entity renderers. */
public final class RenderSubmit {

  private RenderSubmit() {}

  /** Submits {@code stack}'s item model as shown in {@code context}; {@code seed} picks among random variants. */
  public static void item(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack,
      ItemDisplayContext context, Level level, int seed, int light) {
    if (stack.isEmpty()) {
      return;
    }
    ItemStackRenderState state = new ItemStackRenderState();
    Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, context, level, null, seed);
    state.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
  }

  /** Submits one line of text with its top-left corner at x, y of the current pose. */
  public static void text(PoseStack poseStack, SubmitNodeCollector collector, String text, float x, float y,
      int colour, boolean shadow, int light) {
    collector.submitText(poseStack, x, y, FormattedCharSequence.forward(text), shadow, light, Argb.opaque(colour));
  }
}
