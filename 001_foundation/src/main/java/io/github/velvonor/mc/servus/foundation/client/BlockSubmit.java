package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Submits a whole block state's model from a block entity renderer. */
public final class BlockSubmit {

  /** A fixed seed, so a block with random variants keeps one look from frame to frame. */
  private static final long SEED = 42L;

  private BlockSubmit() {}

  /** Submits {@code state}'s baked model, filling the unit cube of the current pose, at {@code light}. */
  public static void block(PoseStack poseStack, SubmitNodeCollector collector, BlockState state, int light) {
    List<BlockStateModelPart> parts = new ArrayList<>();
    Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state)
        .collectParts(RandomSource.create(SEED), parts);
    collector.submitBlockModel(poseStack, Sheets.cutoutBlockSheet(), parts, BlockModelRenderState.EMPTY_TINTS,
        light, OverlayTexture.NO_OVERLAY, 0);
  }
}
