// Stand-in for NeoForge's RenderLevelStageEvent: only what Servus calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
  private final LevelRenderState levelRenderState;
  private final PoseStack poseStack;

  protected RenderLevelStageEvent(LevelRenderState levelRenderState, PoseStack poseStack) {
    this.levelRenderState = levelRenderState;
    this.poseStack = poseStack;
  }

  public LevelRenderState getLevelRenderState() {
    return levelRenderState;
  }

  public PoseStack getPoseStack() {
    return poseStack;
  }

  public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
    public AfterTranslucentBlocks(LevelRenderState levelRenderState, PoseStack poseStack) {
      super(levelRenderState, poseStack);
    }
  }

  /**
   * This nested holder carries only the camera state, unlike the real event, which returns
   * vanilla's top-level LevelRenderState.
   */
  public static class LevelRenderState {
    public final CameraRenderState cameraRenderState;

    public LevelRenderState(CameraRenderState cameraRenderState) {
      this.cameraRenderState = cameraRenderState;
    }
  }
}
