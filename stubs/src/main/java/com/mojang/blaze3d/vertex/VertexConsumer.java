// Stand-in for Mojang's VertexConsumer: only what Servus calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
  VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

  VertexConsumer setColor(int argb);

  VertexConsumer setColor(int red, int green, int blue, int alpha);

  VertexConsumer setUv(float u, float v);

  VertexConsumer setOverlay(int overlay);

  VertexConsumer setLight(int light);

  VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
