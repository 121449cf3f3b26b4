package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A renderer that reads its block entity live at submit time instead of copying values into a
 * render state: the state only carries the block entity, the partial tick and the light, and
 * {@link #render} draws from the block entity itself.
 */
public abstract class LiveBlockEntityRenderer<T extends BlockEntity>
    implements BlockEntityRenderer<T, LiveBlockEntityRenderer.State<T>> {

  /** The block entity of one frame, with its partial tick. */
  public static final class State<T> extends BlockEntityRenderState {
    @Nullable T blockEntity;
    float partialTick;
  }

  @Override
  public State<T> createRenderState() {
    return new State<>();
  }

  @Override
  public void extractRenderState(T blockEntity, State<T> state, float partialTick, Vec3 cameraPosition,
      ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
    BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
    state.blockEntity = blockEntity;
    state.partialTick = partialTick;
  }

  @Override
  public void submit(State<T> state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    if (state.blockEntity != null) {
      render(state.blockEntity, state.partialTick, poseStack, collector, state.lightCoords);
    }
  }

  protected abstract void render(T blockEntity, float partialTick, PoseStack poseStack,
      SubmitNodeCollector collector, int light);
}
