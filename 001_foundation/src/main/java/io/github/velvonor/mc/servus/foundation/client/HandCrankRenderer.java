/*
 * Animates the hand crank's handle. extractRenderState copies the arm angle for this partial tick
 * and the block's facing into a State. submit turns the pose stack to that facing, rotates it
 * about the point 8, 8, 0 on the Z axis by the angle, and submits the standalone handle model with
 * the state's light. The push and pop keep these transforms from leaking into later renderers.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlock;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

public class HandCrankRenderer implements BlockEntityRenderer<HandCrankBlockEntity, HandCrankRenderer.State> {
	public static final StandaloneModelKey<BlockStateModelPart> HANDLE_MODEL = ModelKeys.key("block/hand_crank_handle");

	public HandCrankRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(HandCrankBlockEntity crank, State state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
		// The base extraction fills the shared render state, including the lightCoords that submit
		// passes to the handle.
		BlockEntityRenderer.super.extractRenderState(crank, state, partialTick, cameraPosition, breakProgress);
		state.angle = crank.armAngle(partialTick);
		state.facing = crank.getBlockState().getValue(HandCrankBlock.FACING);
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		poseStack.pushPose();
		ModelPoses.faceFromNorth(poseStack, state.facing);
		// The facing turn comes before the spin, so the spin axis follows the block's facing.
		ModelPoses.rotateAbout(poseStack, 8f, 8f, 0f, Axis.ZP, state.angle, () -> ModelKeys.submit(HANDLE_MODEL, poseStack, collector, state.lightCoords));
		poseStack.popPose();
	}

	public static final class State extends BlockEntityRenderState {
		float angle;
		/**
		 * Defaults to NORTH until the first extraction copies the real facing.
		 */
		Direction facing = Direction.NORTH;
	}
}
