/*
 * Places text in the world by pushing a pose, moving to the position, scaling and submitting the
 * text, then popping so the caller's pose stack is left as it was.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.velvonor.mc.servus.foundation.client.RenderSubmit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;

// the label's text drawn in world space, centred horizontally on the given position
final class ZoneLabelText {

    private static final int COLOUR = 0xFFF3C0;

    private ZoneLabelText() {}

    static void draw(String text, PoseStack poseStack, SubmitNodeCollector billboards, Font font,
                     double x, double y, double z, float size, int light) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // The negative y scale flips font coordinates, which grow downwards, so the text reads
        // upright in world space.
        poseStack.scale(size, -size, size);
        RenderSubmit.text(poseStack, billboards, text, -font.width(text) / 2f, 0f, COLOUR, false, light);
        poseStack.popPose();
    }
}
