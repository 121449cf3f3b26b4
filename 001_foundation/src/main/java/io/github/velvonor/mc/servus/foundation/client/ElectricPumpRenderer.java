/*
 * Draws the electric pump's moving parts each frame from standalone models: pump rod, motor
 * pulley, belt with two travelling marks, crank wheel, connecting rod, rocking beam and fan.
 * extractRenderState turns the block entity's stroke-clock phase into angles and positions through
 * one shared CrankDrive and the ElectricPumpParts belt drive, and stores them in a State. submit
 * reads only that State, turns the pose to the block's facing and submits each part. Part
 * coordinates are in pixels and are divided by 16 to reach block units.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamStroke;
import io.github.velvonor.mc.servus.foundation.machine.pump.CrankDrive;
import io.github.velvonor.mc.servus.foundation.machine.pump.ElectricPumpBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.ElectricPumpParts;
import io.github.velvonor.mc.servus.foundation.machine.pump.StrokeClock;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

public class ElectricPumpRenderer implements BlockEntityRenderer<ElectricPumpBlockEntity, ElectricPumpRenderer.State> {
    public static final StandaloneModelKey<BlockStateModelPart> BEAM_MODEL = ModelKeys.key("block/electric_pump_beam");
    public static final StandaloneModelKey<BlockStateModelPart> ROD_MODEL = ModelKeys.key("block/electric_pump_rod");
    public static final StandaloneModelKey<BlockStateModelPart> CON_ROD_MODEL = ModelKeys.key("block/electric_pump_con_rod");

    public static final StandaloneModelKey<BlockStateModelPart> WHEEL_MODEL = ModelKeys.key("block/electric_pump_wheel");
    public static final StandaloneModelKey<BlockStateModelPart> SPOKE_MODEL = ModelKeys.key("block/electric_pump_spoke");
    public static final StandaloneModelKey<BlockStateModelPart> FAN_MODEL = ModelKeys.key("block/electric_pump_fan");

    public static final StandaloneModelKey<BlockStateModelPart> RIM_MODEL = ModelKeys.key("block/electric_pump_rim");
    public static final StandaloneModelKey<BlockStateModelPart> AXLE_MODEL = ModelKeys.key("block/electric_pump_axle");
    public static final StandaloneModelKey<BlockStateModelPart> MOTOR_PULLEY_MODEL = ModelKeys.key("block/electric_pump_motor_pulley");
    public static final StandaloneModelKey<BlockStateModelPart> BELT_MODEL = ModelKeys.key("block/electric_pump_belt");
    public static final StandaloneModelKey<BlockStateModelPart> BELT_MARK_MODEL = ModelKeys.key("block/electric_pump_belt_mark");

    /**
     * One linkage shared by all pumps turns each phase value into the beam, crank and fan angles
     * and the crank pin offset.
     */
    private static final CrankDrive CRANK = new CrankDrive(StrokeClock.STROKE, 40.0F, 2.0F);

    /**
     * How far each arc piece of the belt is extended past its ends along its own axis, so
     * neighbouring pieces overlap.
     */
    private static final float OVERLAP = 0.06F;

    /**
     * Built once at class load, because the pieces come only from ElectricPumpParts.DRIVE and
     * never depend on the phase.
     */
    private static final float[][] BELT_PIECES = beltPieces();

    /**
     * Values copied out of the block entity when the state is extracted and read again when it is
     * submitted.
     */
    public static final class State extends BlockEntityRenderState {
        /**
         * pinX and pinY are pixel offsets from the crank centre (12, 5); conRod adds them to it.
         */
        float beam;
        float crank;
        float fan;
        float pinX;
        float pinY;
        float motor;
        final float[] marks = new float[2];
        int light;
        Direction facing = Direction.NORTH;
    }

    public ElectricPumpRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ElectricPumpBlockEntity pump, State state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(pump, state, partialTick, cameraPosition, breakProgress);

        BlockState blockState = pump.getBlockState();
        // The phase already blends in the partial tick, so every value below is interpolated
        // between ticks; the block's LIT value goes to the clock as well.
        double phase = pump.strokeClock().phase(partialTick, blockState.getValue(MachineBlock.LIT));

        state.beam = CRANK.beamAngle(phase);
        state.crank = CRANK.crankAngle(phase);
        state.fan = CRANK.fanAngle(phase);
        state.pinX = CRANK.pinX(phase);
        state.pinY = CRANK.pinY(phase);
        // The belt drive works in turns rather than phase, e.g. a phase of 80 gives 2.0 turns.
        double turns = phase / 40.0;
        state.motor = ElectricPumpParts.DRIVE.driverAngle(turns);

        // Marks are spread evenly over the loop: mark 0 starts at distance 0 and mark 1 at half
        // the loop length, and both are carried along by the same turns.
        for (int i = 0; i < state.marks.length; i++) {
            state.marks[i] = ElectricPumpParts.DRIVE.markOnLoop(turns, ElectricPumpParts.DRIVE.loopLength() * i / state.marks.length);
        }

        state.light = PumpRenders.upperLight(pump, state.lightCoords);
        state.facing = blockState.getValue(MachineBlock.FACING);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = state.light;

        // The closing popPose also undoes the one-block lift applied further down.
        poseStack.pushPose();
        ModelPoses.faceFromNorth(poseStack, state.facing);

        // Pump rod
        float rod = BeamStroke.rodOffset(state.beam, -6.0F) / 16.0F;
        ModelPoses.translated(poseStack, 0.0F, rod, 0.0F, () -> {
            ModelKeys.submit(ROD_MODEL, poseStack, collector, light);
        });

        // Motor pulley
        ModelPoses.rotateAbout(poseStack, 13.0F, 3.2F, 0.0F, Axis.ZP, state.motor, () -> {
            ModelKeys.submit(MOTOR_PULLEY_MODEL, poseStack, collector, light);
        });

        // Driver belt
        for (int i = 0; i < BELT_PIECES.length; i++) {
            float[] piece = BELT_PIECES[i];
            float depth = depth(i);
            ModelPoses.translated(poseStack, 0.0F, 0.0F, depth, () -> {
                strap(piece, BELT_MODEL, poseStack, collector, light);
            });
        }

        // Marks that travel along the belt loop.
        for (float mark : state.marks) {
            mark(mark, poseStack, collector, light);
        }

        // Everything above the bed.
        poseStack.translate(0.0F, 1.0F, 0.0F);
        ModelPoses.rotateAbout(poseStack, 12.0F, 5.0F, 0.0F, Axis.ZP, state.crank, () -> {
            wheel(poseStack, collector, light);
        });
        conRod(state, poseStack, collector, light);
        // The beam pivots at (8, 12.75), the same point conRod measures the beam's arm end from,
        // so the rod's top stays attached to the beam.
        ModelPoses.rotateAbout(poseStack, 8.0F, 12.75F, 4.0F, Axis.ZP, state.beam, () -> {
            ModelKeys.submit(BEAM_MODEL, poseStack, collector, light);
        });
        // Fan
        ModelPoses.rotateAbout(poseStack, 3.6F, 5.0F, 11.0F, Axis.XP, state.fan, () -> {
            ModelKeys.submit(FAN_MODEL, poseStack, collector, light);
        });

        poseStack.popPose();
    }

    private static float depth(int i) {
        // Turns an index into a Z offset in blocks, e.g. i = 11 gives -0.055 pixels, about -0.0034
        // blocks.
        return -i * 0.005F / 16.0F;
    }

    /**
     * Submits the wheel with its axle, six spokes and twelve rim pieces. Each rim piece sits
     * slightly deeper than the one before it so overlapping pieces don't fight.
     */
    private static void wheel(PoseStack poseStack, SubmitNodeCollector collector, int light) {
        ModelKeys.submit(WHEEL_MODEL, poseStack, collector, light);
        ModelKeys.submit(AXLE_MODEL, poseStack, collector, light);
        // Six spokes 60 degrees apart; this turn adds to the crank turn the caller has already
        // applied, since both pivot on (12, 5).
        for (int i = 0; i < 6; i++) {
            float spokeAngle = i * 360.0F / 6;
            ModelPoses.rotateAbout(poseStack, 12.0F, 5.0F, 0.0F, Axis.ZP, spokeAngle, () -> {
                ModelKeys.submit(SPOKE_MODEL, poseStack, collector, light);
            });
        }

        for (int i = 0; i < 12; i++) {
            float rimAngle = i * 360.0F / 12;
            float depth = depth(i);
            ModelPoses.rotateAbout(poseStack, 12.0F, 5.0F, 0.0F, Axis.ZP, rimAngle, () -> {
                ModelPoses.translated(poseStack, 0.0F, 0.0F, depth, () -> {
                    ModelKeys.submit(RIM_MODEL, poseStack, collector, light);
                });
            });
        }
    }

    /**
     * The connecting rod is rotated and stretched so it spans from the crank pin to the end of
     * the beam.
     */
    private static void conRod(State state, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        // The model's base point is (12, rod[1]), and rod[4] - rod[1] is taken as its unstretched
        // length along Y.
        float[] rod = ElectricPumpParts.CON_ROD;

        float baseX = 12.0F;
        float baseY = rod[1];
        float length = rod[4] - rod[1];

        float pinX = 12.0F + state.pinX;
        float pinY = 5.0F + state.pinY;

        // Beam end: 4 pixels from the pivot (8, 12.75) along the beam angle, e.g. at angle 0 it is
        // (12, 12.75).
        float arm = 4.0F;
        double beam = Math.toRadians(state.beam);
        float endX = (float) (8.0 + arm * Math.cos(beam));
        float endY = (float) (12.75 + arm * Math.sin(beam));

        float dx = endX - pinX;
        float dy = endY - pinY;
        float reach = (float) Math.sqrt(dx * dx + dy * dy);

        // The transforms act on the model in reverse order: its base moves to the origin, it is
        // stretched along Y to length reach, turned so +Y points from pin to beam end, then moved
        // onto the pin. atan2(-dx, dy) is the angle that rotates (0, 1) onto (dx, dy); for dx = 0
        // it is 0 and the rod stands upright.
        poseStack.pushPose();
        poseStack.translate(pinX / 16.0F, pinY / 16.0F, 0.0F);
        poseStack.mulPose(Axis.ZP.rotation((float) Math.atan2(-dx, dy)));
        poseStack.scale(1.0F, reach / length, 1.0F);
        poseStack.translate(-baseX / 16.0F, -baseY / 16.0F, 0.0F);
        ModelKeys.submit(CON_ROD_MODEL, poseStack, collector, light);
        poseStack.popPose();
    }

    /**
     * The belt as two straight strands plus the arc around each pulley, split into short
     * pieces that are lengthened slightly so they overlap.
     */
    private static float[][] beltPieces() {
        // 2 + 2 × 8 = 18 pieces: the two strands first, used as returned without stretching, then
        // pulley 0's arc, then pulley 1's.
        int segments = 8;
        float[][] pieces = new float[2 + 2 * segments][];
        pieces[0] = ElectricPumpParts.DRIVE.strand(0);
        pieces[1] = ElectricPumpParts.DRIVE.strand(1);

        for (int pulley = 0; pulley < 2; pulley++) {
            for (int i = 0; i < segments; i++) {
                float[] a = ElectricPumpParts.DRIVE.arcPoint(pulley, (double) i / segments);
                float[] b = ElectricPumpParts.DRIVE.arcPoint(pulley, (double) (i + 1) / segments);
                float lx = b[0] - a[0];
                float ly = b[1] - a[1];
                // Each end moves OVERLAP pixels outward along the segment, e.g. a 2-pixel segment
                // gets stretch 0.03 and grows to 2.12 pixels.
                float stretch = OVERLAP / (float) Math.hypot(lx, ly);
                pieces[2 + pulley * segments + i] = new float[]{
                        a[0] - lx * stretch, a[1] - ly * stretch, b[0] + lx * stretch, b[1] + ly * stretch};
            }
        }
        return pieces;
    }

    /**
     * piece holds start x, start y, end x, end y in pixels. The model's x = 0.5 line is put on the
     * start point and turned so +Y points at the end. It is then scaled so one block of model
     * height covers the piece, e.g. a 4-pixel piece scales by 0.25.
     */
    private static void strap(float[] piece, StandaloneModelKey<BlockStateModelPart> model,
                              PoseStack poseStack, SubmitNodeCollector collector, int light) {
        float lx = piece[2] - piece[0];
        float ly = piece[3] - piece[1];

        poseStack.pushPose();
        poseStack.translate(piece[0] / 16.0F, piece[1] / 16.0F, 0.0F);
        poseStack.mulPose(Axis.ZP.rotation((float) Math.atan2(-lx, ly)));
        poseStack.scale(1.0F, (float) Math.hypot(lx, ly) / 16.0F, 1.0F);
        poseStack.translate(-0.5F, 0.0F, 0.0F);
        ModelKeys.submit(model, poseStack, collector, light);
        poseStack.popPose();
    }

    /**
     * Places one belt mark at the given distance along the loop, turned to follow the belt.
     */
    private static void mark(float distance, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        // pointOnLoop gives x, y and a direction in radians; turning by that minus π/2 lays the
        // model's +Y along the direction, as strap does.
        float[] point = ElectricPumpParts.DRIVE.pointOnLoop(distance);
        poseStack.pushPose();
        poseStack.translate(point[0] / 16.0F, point[1] / 16.0F, 0.0F);
        poseStack.mulPose(Axis.ZP.rotation(point[2] - (float) (Math.PI / 2)));
        poseStack.translate(-0.5F, 0.0F, 0.0F);
        ModelKeys.submit(BELT_MARK_MODEL, poseStack, collector, light);
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(ElectricPumpBlockEntity pump) {
        return PumpRenders.bothHalves(pump);
    }
}
