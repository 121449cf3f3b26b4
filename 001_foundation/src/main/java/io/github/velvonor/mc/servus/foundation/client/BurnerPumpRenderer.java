/*
 * Draws the burner pump's three moving parts in two phases: extractRenderState reads the stroke
 * angle, the light and the facing off the block entity into a State, and submit draws from that
 * State alone. The angle comes from the pump's stroke clock at the partial tick, and the clock is
 * also given the block's LIT value. The beam turns by that angle, while the rod and piston only
 * slide up and down by BeamStroke offsets worked out from the same angle, so all three move in
 * step. The render bounds come from PumpRenders.bothHalves rather than the default box.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamStroke;
import io.github.velvonor.mc.servus.foundation.machine.pump.BurnerPumpBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.StrokeClock;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

/**
 * The burner pump's moving parts: the rod, the piston one block up, and the
 * rocking beam, all driven by the pump's stroke clock and lit with the upper
 * half's light.
 */
public class BurnerPumpRenderer
        implements BlockEntityRenderer<BurnerPumpBlockEntity, BurnerPumpRenderer.State> {

    /**
     * Per-frame copy of what submit needs; facing starts as north until extractRenderState sets it
     * from the block state.
     */
    public static final class State extends BlockEntityRenderState {
        float angle;
        /**
         * Packed light from PumpRenders.upperLight, used for all three parts in place of the base
         * lightCoords.
         */
        int light;
        Direction facing = Direction.NORTH;
    }

    /**
     * Keys of the standalone models that submit draws; the rod is drawn at block level, the piston
     * and beam one block higher.
     */
    public static final StandaloneModelKey<BlockStateModelPart> BEAM_MODEL = ModelKeys.key("block/burner_pump_beam");
    public static final StandaloneModelKey<BlockStateModelPart> ROD_MODEL = ModelKeys.key("block/burner_pump_rod");
    public static final StandaloneModelKey<BlockStateModelPart> PISTON_MODEL = ModelKeys.key("block/burner_pump_piston");

    public BurnerPumpRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            BurnerPumpBlockEntity machine,
            State state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Fills the base fields, including lightCoords, which upperLight is given just below.
        BlockEntityRenderer.super.extractRenderState(machine, state, partialTick, cameraPosition, breakProgress);
        var blockState = machine.getBlockState();
        // The phase depends on both the partial tick and whether the block is LIT.
        state.angle = StrokeClock.STROKE.angle(machine
                .strokeClock()
                .phase(partialTick, blockState.getValue(MachineBlock.LIT)));
        state.light = PumpRenders.upperLight(machine, state.lightCoords);
        state.facing = blockState.getValue(MachineBlock.FACING);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        float angle = state.angle;
        int light = state.light;
        poseStack.pushPose();
        // The pieces were authored facing north.
        ModelPoses.faceFromNorth(poseStack, state.facing);
        // The rod follows the beam's stroke.
        float rod = BeamStroke.rodOffset(angle, -6) / 16.0f;
        // The offset is divided by 16 to turn it into blocks, so an offset of 8 moves the rod half
        // a block; translated keeps the shift on the rod alone.
        ModelPoses.translated(poseStack, 0.0f, rod, 0.0f, () -> ModelKeys.submit(ROD_MODEL, poseStack, collector, light));
        // The piston and beam sit one block up.
        poseStack.translate(0.0f, 1.0f, 0.0f);
        // Same angle as the rod but a different second argument, so the piston's travel differs
        // from the rod's.
        float piston = BeamStroke.rodOffset(angle, 4) / 16.0f;
        ModelPoses.translated(
                poseStack, 0.0f, piston, 0.0f, () -> ModelKeys.submit(PISTON_MODEL, poseStack, collector, light));
        // The beam rocks about its pivot.
        ModelPoses.rotateAbout(
                poseStack,
                8.0f,
                12.75f,
                0.0f,
                Axis.ZP,
                angle,
                () -> ModelKeys.submit(BEAM_MODEL, poseStack, collector, light));
        // Undoes both the facing turn and the one-block lift, leaving the stack as it was given.
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(BurnerPumpBlockEntity machine) {
        // Uses a box over both halves, since the piston and beam sit one block above the pump's
        // own block.
        return PumpRenders.bothHalves(machine);
    }
}
