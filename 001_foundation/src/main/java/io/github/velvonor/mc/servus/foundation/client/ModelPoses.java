package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.Direction;

/** Shared {@link PoseStack} maneuvers for machine BERs. */
public final class ModelPoses {

  private ModelPoses() {}

  /** Face an authored-at-north model toward the block's facing. */
  public static void faceFromNorth(PoseStack poseStack, Direction facing) {
    // Rotation happens about the block centre, so the model stays inside its block space.
    poseStack.translate(0.5f, 0.5f, 0.5f);
    // For north, toYRot() is 180, so (180 + 180) % 360 gives 0 and no turn. For south it is 0,
    // giving a -180 degree turn.
    poseStack.mulPose(Axis.YP.rotationDegrees(-((facing.toYRot() + 180f) % 360f)));
    poseStack.translate(-0.5f, -0.5f, -0.5f);
  }

  /** Rotate about an axis point given in model-pixel coordinates, drawing through the callback. */
  public static void rotateAbout(PoseStack poseStack, float x, float y, float z, Axis axis,
      float degrees, Runnable draw) {
    poseStack.pushPose();
    // Model pixels are converted to block units by dividing by 16.
    poseStack.translate(x / 16f, y / 16f, z / 16f);
    poseStack.mulPose(axis.rotationDegrees(degrees));
    poseStack.translate(-x / 16f, -y / 16f, -z / 16f);
    draw.run();
    // The push and pop pair confines the transform to the callback, so sibling parts drawn
    // afterwards are unaffected.
    poseStack.popPose();
  }

  /** Translate by a delta in block units, drawing through the callback. */
  public static void translated(PoseStack poseStack, float dx, float dy, float dz, Runnable draw) {
    poseStack.pushPose();
    poseStack.translate(dx, dy, dz);
    draw.run();
    poseStack.popPose();
  }
}
