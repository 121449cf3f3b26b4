package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

/**
 * A {@link VertexConsumer} that records its vertices, already moved by the pose they were added
 * with, so they can be handed to a {@link SubmitNodeCollector} in one go later.
 */
public final class RecordedGeometry implements VertexConsumer {

  /** One vertex: position and normal after the pose, then colour, uv, overlay and light. */
  private static final class Vertex {
    final Vector3f position;
    final Vector3f normal = new Vector3f(0f, 1f, 0f);
    int colour = 0xFFFFFFFF;
    float u;
    float v;
    int overlay;
    int light;

    Vertex(Vector3f position) {
      this.position = position;
    }
  }

  private final List<Vertex> vertices = new ArrayList<>();

  private Vertex last() {
    return vertices.getLast();
  }

  @Override
  public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
    vertices.add(new Vertex(pose.pose().transformPosition(x, y, z, new Vector3f())));
    return this;
  }

  @Override
  public VertexConsumer setColor(int argb) {
    last().colour = argb;
    return this;
  }

  @Override
  public VertexConsumer setColor(int red, int green, int blue, int alpha) {
    return setColor(alpha << 24 | red << 16 | green << 8 | blue);
  }

  @Override
  public VertexConsumer setUv(float u, float v) {
    last().u = u;
    last().v = v;
    return this;
  }

  @Override
  public VertexConsumer setOverlay(int overlay) {
    last().overlay = overlay;
    return this;
  }

  @Override
  public VertexConsumer setLight(int light) {
    last().light = light;
    return this;
  }

  @Override
  public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
    pose.normal().transform(x, y, z, last().normal).normalize();
    return this;
  }

  /** Submits the recorded vertices under {@code type}; nothing when none were recorded. */
  public void submit(SubmitNodeCollector collector, RenderType type) {
    if (vertices.isEmpty()) {
      return;
    }
    // The positions already carry their pose, so they are replayed under a fresh, untransformed one.
    List<Vertex> recorded = List.copyOf(vertices);
    collector.submitCustomGeometry(new PoseStack(), type, (pose, consumer) -> {
      for (Vertex vertex : recorded) {
        consumer.addVertex(pose, vertex.position.x, vertex.position.y, vertex.position.z)
            .setColor(vertex.colour)
            .setUv(vertex.u, vertex.v)
            .setOverlay(vertex.overlay)
            .setLight(vertex.light)
            .setNormal(pose, vertex.normal.x, vertex.normal.y, vertex.normal.z);
      }
    });
  }
}
