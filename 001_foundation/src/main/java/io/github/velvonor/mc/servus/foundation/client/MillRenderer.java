/*
 * Renders a mill block's spinning wheel together with its side markers. extractRenderState copies
 * light, marker state and the wheel angle, interpolated with partialTick, into State. submit then
 * turns the whole wheel by that angle around the block's vertical centre line and submits the hub,
 * six spokes 60° apart and twelve rim segments 30° apart. Any of the three models that is not
 * loaded is skipped by ModelKeys.submit.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

/** The mill's wheel: three models — hub, six spokes, twelve rim segments — spun as a whole. */
public class MillRenderer implements BlockEntityRenderer<MillBlockEntity, MillRenderer.State> {

  public static final StandaloneModelKey<BlockStateModelPart> HUB_MODEL = ModelKeys.key("block/mill_hub");
  public static final StandaloneModelKey<BlockStateModelPart> SPOKE_MODEL = ModelKeys.key("block/mill_spoke");
  public static final StandaloneModelKey<BlockStateModelPart> RIM_MODEL = ModelKeys.key("block/mill_rim");
  private static final int SPOKE_COUNT = 6;
  private static final int RIM_COUNT = 12;

  private final SideMarkerRenderer<MillBlockEntity> markers;

  public static final class State extends BlockEntityRenderState {
    /**
     * A separate marker state, filled and submitted by the shared marker renderer.
     */
    final SideMarkerRenderer.State markers = new SideMarkerRenderer.State();
    float angle;
  }

  public MillRenderer(BlockEntityRendererProvider.Context context) {
    this.markers = new SideMarkerRenderer<>(context);
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(MillBlockEntity mill, State state, float partialTick, Vec3 cameraPosition,
      ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
    BlockEntityRenderer.super.extractRenderState(mill, state, partialTick, cameraPosition, breakProgress);
    markers.extractRenderState(mill, state.markers, partialTick, cameraPosition, breakProgress);
    // Using partialTick keeps the rotation smooth between game ticks.
    state.angle = mill.wheel().angle(partialTick);
  }

  @Override
  public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    markers.submit(state.markers, poseStack, collector, camera);
    int light = state.lightCoords;
    // The point (8, 0, 8) in pixels is (0.5, 0, 0.5) in blocks, so this turns the wheel around the
    // vertical axis through the block centre.
    ModelPoses.rotateAbout(poseStack, 8f, 0f, 8f, Axis.YP, state.angle,
        () -> wheel(poseStack, collector, light));
  }

  /** Submits the hub, then the spokes and rim segments rotated around the block's vertical centre line. */
  private static void wheel(PoseStack poseStack, SubmitNodeCollector collector, int light) {
    ModelKeys.submit(HUB_MODEL, poseStack, collector, light);
    for (int i = 0; i < SPOKE_COUNT; i++) {
      // A final copy is needed because the loop variable cannot be captured by the lambda.
      final int spoke = i;
      ModelPoses.rotateAbout(poseStack, 8f, 0f, 8f, Axis.YP, 360f * spoke / SPOKE_COUNT,
          () -> ModelKeys.submit(SPOKE_MODEL, poseStack, collector, light));
    }
    for (int i = 0; i < RIM_COUNT; i++) {
      // Each rim segment sits a tiny step lower than the one before.
      final float depth = -i * 0.005f / 16f;
      // Each segment is first rotated into place and then shifted down inside that rotated pose.
      ModelPoses.rotateAbout(poseStack, 8f, 0f, 8f, Axis.YP, 360f * i / RIM_COUNT,
          () -> ModelPoses.translated(poseStack, 0f, depth, 0f,
              () -> ModelKeys.submit(RIM_MODEL, poseStack, collector, light)));
    }
  }
}
