/*
 * Draws the electric motor's coupling and fan, both spun by one angle. extractRenderState stores
 * the spin angle at the partial tick and the block's facing, and submit draws from those alone. In
 * submit, the pose is first turned to the facing and then rotated about (8, 8, 0) on the Z axis.
 * Both models are submitted inside that same rotation, so they always turn in step.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;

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

/**
 * The motor's spinning coupling and fan, turned together about the block's
 * centre along the facing axis.
 */
public class ElectricMotorRenderer
        implements BlockEntityRenderer<ElectricMotorBlockEntity, ElectricMotorRenderer.State> {

    /**
     * Per-frame copy of the spin angle and facing; facing starts as north until extractRenderState
     * sets it.
     */
    public static final class State extends BlockEntityRenderState {
        float angle;
        Direction facing = Direction.NORTH;
    }

    public static final StandaloneModelKey<BlockStateModelPart> COUPLING_MODEL = ModelKeys.key("block/electric_motor_coupling");
    public static final StandaloneModelKey<BlockStateModelPart> FAN_MODEL = ModelKeys.key("block/electric_motor_fan");

    public ElectricMotorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            ElectricMotorBlockEntity motor,
            State state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(motor, state, partialTick, cameraPosition, breakProgress);
        // The spin's angle at this partial tick.
        state.angle = motor.spin().angle(partialTick);
        state.facing = motor.getBlockState().getValue(MachineBlock.FACING);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Uses the block's own light, unlike the burner pump, which takes its upper half's light.
        int light = state.lightCoords;
        poseStack.pushPose();
        // Must come before the rotation, so the spin axis turns with the facing.
        ModelPoses.faceFromNorth(poseStack, state.facing);
        // Rotating about (8, 8, 0) on Z, after the facing turn, spins both parts about the block's
        // centre line along the facing axis.
        ModelPoses.rotateAbout(poseStack, 8.0f, 8.0f, 0.0f, Axis.ZP, state.angle, () -> {
            ModelKeys.submit(COUPLING_MODEL, poseStack, collector, light);
            ModelKeys.submit(FAN_MODEL, poseStack, collector, light);
        });
        // Undoes the facing turn, leaving the stack as it was given.
        poseStack.popPose();
    }
}
