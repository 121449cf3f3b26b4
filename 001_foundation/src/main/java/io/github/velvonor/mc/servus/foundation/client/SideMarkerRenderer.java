package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.velvonor.mc.servus.foundation.block.SidedBlockEntity;
import io.github.velvonor.mc.servus.foundation.item.Reveal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Side-mode markers: while the player is configuring (carrot held or goggles worn), every face
 * that can be configured shows a small square in its mode's colour, the same colours as the
 * {@link SideConfigPanel}. Fixed faces get no marker.
 */
public class SideMarkerRenderer<T extends BlockEntity & SidedBlockEntity>
    implements BlockEntityRenderer<T, SideMarkerRenderer.State> {

  /** Marker edges on the face, in block units. */
  private static final float MIN = 5f / 16f;
  private static final float MAX = 11f / 16f;
  /** How far the marker floats in front of the face. */
  private static final float LIFT = 0.002f;

  /** The marker colour of each face, by {@link Direction} ordinal; 0 for no marker. */
  public static final class State extends BlockEntityRenderState {
    final int[] colours = new int[6];
    boolean visible;
  }

  public SideMarkerRenderer(BlockEntityRendererProvider.Context context) {}

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(T blockEntity, State state, float partialTick, Vec3 cameraPosition,
      ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
    BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
    var player = Minecraft.getInstance().player;
    state.visible = player != null && Reveal.configuring(player);
    if (!state.visible) {
      return;
    }
    for (Direction face : Direction.values()) {
      boolean fixed = blockEntity.sideConfig().isLocked(blockEntity.relativeSide(face));
      state.colours[face.ordinal()] = fixed ? 0 : SideConfigPanel.colour(blockEntity.sideMode(face));
    }
  }

  @Override
  public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    if (!state.visible) {
      return;
    }
    int[] colours = state.colours.clone();
    collector.submitCustomGeometry(poseStack, RenderTypes.debugQuads(), (pose, consumer) -> {
      for (Direction face : Direction.values()) {
        if (colours[face.ordinal()] != 0) {
          marker(consumer, pose, face, colours[face.ordinal()]);
        }
      }
    });
  }

  /** One square on {@code face}, just outside the block. */
  private static void marker(VertexConsumer consumer, PoseStack.Pose pose, Direction face, int colour) {
    // The face plane sits at 0 or 1 on its axis, pushed out by LIFT; the other two axes span the
    // square.
    float plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f + LIFT : -LIFT;
    float[][] corners = {{MIN, MIN}, {MAX, MIN}, {MAX, MAX}, {MIN, MAX}};
    for (float[] corner : corners) {
      float a = corner[0];
      float b = corner[1];
      switch (face.getAxis()) {
        case X -> consumer.addVertex(pose, plane, a, b);
        case Y -> consumer.addVertex(pose, a, plane, b);
        case Z -> consumer.addVertex(pose, a, b, plane);
      }
      consumer.setColor(colour);
    }
  }
}
