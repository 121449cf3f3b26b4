package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

/**
 * Draws the Sink's spinning fan as a standalone model on the controller of a formed Sink.
 * <p>
 * The angle is accumulated in {@link SinkBlockEntity#fanAngle} from elapsed game time, so
 * the fan only turns while the Sink is active and its speed grows with the chimney height.
 */
public class SinkRenderer implements BlockEntityRenderer<SinkBlockEntity, SinkRenderer.State> {

    /** The fan model. */
    public static final StandaloneModelKey<BlockStateModelPart> FAN_MODEL =
            ModelKeys.key("block/sink_fan");

    /** Degrees per tick with no chimney. */
    private static final float BASE_SPEED = 6F;

    /** Degrees per tick added per block of chimney. */
    private static final float SPEED_PER_HEIGHT = 3F;

    /** Chimney height beyond which the fan gets no faster. */
    private static final int MAX_SPEED_HEIGHT = 8;

    /** What a frame takes from the block entity. */
    public static final class State extends BlockEntityRenderState {
        /** Whether this is the controller of a formed Sink. */
        boolean draw;

        /** The fan's angle, in degrees. */
        float angle;

        /** The packed light the fan is drawn with. */
        int light;

        /** The direction the Sink faces. */
        Direction facing = Direction.NORTH;
    }

    public SinkRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Is this the controller (part 0) of a formed Sink? */
    private static boolean isFormedController(BlockState state) {
        return SinkBlock.isFormed(state)
                && state.getValue(SinkBlock.PART) == 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SinkBlockEntity sink, State state, float partialTickTime,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(sink, state, partialTickTime, cameraPos, breakProgress);
        BlockState blockState = sink.getBlockState();
        state.draw = isFormedController(blockState);
        if (!state.draw) {
            return;
        }
        // Extraction also advances the angle stored on the block entity, so it runs once per frame
        // and not just once per tick.
        state.angle = fanAngle(sink, blockState, partialTickTime);
        state.facing = blockState.getValue(SinkBlock.FACING);
        // Light the fan with the block in front of part 3 rather than the controller's own light.
        state.light = state.lightCoords;
        if (sink.getLevel() != null) {
            // Light comes from the block one step past part 3 along the facing. Without a level,
            // the controller's own light from the base extraction is kept.
            BlockPos rim = SinkBlock.partPos(sink.getBlockPos(), state.facing, 3)
                    .relative(state.facing);
            state.light = LevelRenderer.getLightCoords(sink.getLevel(), rim);
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.draw) {
            return;
        }
        poseStack.pushPose();
        // The model is authored facing north.
        ModelPoses.faceFromNorth(poseStack, state.facing);
        // Move up a block, rotate about the Z axis, then offset so the fan's centre sits on the axis.
        poseStack.translate(0F, 1F, 0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(state.angle));
        poseStack.translate(-0.5F, -0.5F, 0F);
        ModelKeys.submit(FAN_MODEL, poseStack, collector, state.light);
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(SinkBlockEntity sink) {
        // A formed controller's box spans up to part 7 of the structure.
        BlockState state = sink.getBlockState();
        if (!isFormedController(state)) {
            return new AABB(sink.getBlockPos());
        }
        BlockPos roof = SinkBlock.partPos(sink.getBlockPos(),
                state.getValue(SinkBlock.FACING), 7);
        // The box spans from the controller to part 7, so the fan stays drawn while either end is
        // on screen.
        return new AABB(sink.getBlockPos()).minmax(new AABB(roof));
    }

    /** Advances the stored angle by the elapsed time while active and returns it. */
    private static float fanAngle(SinkBlockEntity sink, BlockState controller, float partialTickTime) {
        if (sink.getLevel() == null) {
            // Without a level there is no clock, so the angle stays frozen.
            return sink.fanAngle;
        }
        double now = sink.getLevel().getGameTime() + partialTickTime;
        // A negative fanTime means no previous frame; don't advance on the first one.
        float elapsed = sink.fanTime < 0 ? 0F : (float) Math.max(0D, now - sink.fanTime);
        // The time is recorded even while inactive, so reactivating does not add the idle gap in
        // one jump.
        sink.fanTime = now;
        if (controller.getValue(SinkBlock.ACTIVE)) {
            // For example, height 2 gives 6 + 3*2 = 12 degrees per tick. Heights 8 and above all
            // give 6 + 24 = 30.
            float speed = BASE_SPEED + SPEED_PER_HEIGHT * Math.min(sink.chimneyHeight(), MAX_SPEED_HEIGHT);
            // Wrapping at 360 keeps the float small, so spin precision does not drift over long
            // sessions.
            sink.fanAngle = (sink.fanAngle + elapsed * speed) % 360F;
        }
        return sink.fanAngle;
    }
}
