/*
 * Draws the ender anchor's eye on the block's front face, with side markers drawn by a
 * SideMarkerRenderer. extractRenderState advances the animation state kept in the block entity's
 * EyeView. It eases the eye open or shut with the LIT value, steers the iris toward the nearest
 * player within 8 blocks and works out the blink, then copies the results into State. submit draws
 * the sclera, the iris and, when needed, both lids as flat quads cut from one block-atlas sprite,
 * each layer a little further out than the last.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EyeMotion;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EyeView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EnderAnchorRenderer implements BlockEntityRenderer<EnderAnchorBlockEntity, EnderAnchorRenderer.State> {
    private static final Identifier EYE = Identifier.fromNamespaceAndPath("servus_foundation", "block/ender_anchor_eye");

    /** Edges of the eye's lens on the block face, in pixels. */
    private static final float LENS_MIN = 5.0F;
    private static final float LENS_MAX = 11.0F;

    private static final float IRIS = 4.0F;
    private static final float LAYER = 0.00390625F;

    /**
     * Both passes are delegated to it, with its state nested in State, so markers are drawn even
     * while the eye is shut.
     */
    private final SideMarkerRenderer<EnderAnchorBlockEntity> markers;

    /**
     * The eye's values, copied out when the state is extracted and read again by the submit pass.
     */
    public static final class State extends BlockEntityRenderState {
        final SideMarkerRenderer.State markers = new SideMarkerRenderer.State();
        // 0 = closed, 1 = open
        float openness;
        // 0 = open, 1 = closed
        float lid;
        float irisX;
        float irisY;
        int light;
        Direction facing = Direction.NORTH;
    }

    public EnderAnchorRenderer(BlockEntityRendererProvider.Context context) {
        markers = new SideMarkerRenderer<>(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EnderAnchorBlockEntity anchor, State state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(anchor, state, partialTick, cameraPosition, breakProgress);
        markers.extractRenderState(anchor, state.markers, partialTick, cameraPosition, breakProgress);

        BlockState blockState = anchor.getBlockState();
        Level level = anchor.getLevel();
        BlockPos pos = anchor.getBlockPos();

        state.facing = blockState.getValue(MachineBlock.FACING);
        EyeView eye = anchor.eyeView();
        // With no level there is no game time or player, so the EyeView is left unchanged and
        // submit draws only the markers.
        if (level == null) {
            state.openness = 0.0F;
            return;
        }

        // Advance the eye's shared state and get the time step for this update.
        double ticks = (double) level.getGameTime() + partialTick;
        float dt = eye.advance(ticks);

        // Opening

        boolean active = blockState.getValue(MachineBlock.LIT);
        eye.openness = EyeMotion.openness(eye.openness, active, dt);

        // Locking onto the player

        float targetX = 0.0F;
        float targetY = 0.0F;
        if (eye.openness > 0.0F) {
            // Centre of the front face, e.g. (x + 0.5, y + 0.5, z) for NORTH.
            Vec3 lens = Vec3.atCenterOf(pos).add(state.facing.getStepX() * 0.5, 0, state.facing.getStepZ() * 0.5);
            Player player = level.getNearestPlayer(lens.x, lens.y, lens.z, 8.0, false);
            if (player != null) {
                float[] iris = EyeMotion.iris(player.getX() - lens.x, player.getEyeY() - lens.y,
                        player.getZ() - lens.z, quarters(state.facing));
                targetX = iris[0];
                targetY = iris[1];
            }
        }

        eye.irisX = EyeMotion.smooth(eye.irisX, targetX, dt);
        eye.irisY = EyeMotion.smooth(eye.irisY, targetY, dt);

        state.openness = eye.openness;
        // ticks / 20 converts game ticks to seconds.
        state.lid = EyeMotion.lid(eye.openness, EyeMotion.blink(pos.asLong(), ticks / 20.0));
        state.irisX = eye.irisX;
        state.irisY = eye.irisY;
        // Light comes from the block in front of the drawn face, not from the anchor's own
        // position.
        state.light = LevelRenderer.getLightCoords(level, pos.relative(state.facing));
    }

    /**
     * Quarter turns counted from NORTH: NORTH (180) gives 0, EAST (270) gives 1, SOUTH (0) gives
     * 2, WEST (90) gives 3.
     */
    private static int quarters(Direction facing) {
        return ((int) facing.toYRot() + 180) % 360 / 90;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        markers.submit(state.markers, poseStack, collector, camera);

        if (state.openness <= 0.0f) {
            return;
        }

        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(EYE);

        // Each lid covers up to 3 pixels of the 6-pixel lens, so at lid 1 the two lids meet in the
        // middle.
        float lidHeight = 3.0F * state.lid;
        float irisX = state.irisX;
        float irisY = state.irisY;
        int light = state.light;

        poseStack.pushPose();
        ModelPoses.faceFromNorth(poseStack, state.facing);
        collector.submitCustomGeometry(poseStack, Sheets.cutoutBlockSheet(), (pose, consumer) -> {
            // Every layer is nudged toward the viewer, so the lid and iris always read on top.
            float mid = (LENS_MIN + LENS_MAX) / 2.0F;
            // Sclera
            quad(consumer, pose, sprite, LENS_MIN, LENS_MIN, LENS_MAX, LENS_MAX, 1, 0.0F, 0.0F, 6.0F, 6.0F, light);
            // Iris
            float ix = mid + irisX;
            float iy = mid + irisY;
            quad(consumer, pose, sprite, ix - IRIS / 2, iy - IRIS / 2, ix + IRIS / 2, iy + IRIS / 2, 2, 8.0F, 0.0F, 12.0F, 4.0F, light);
            // Lids
            if (lidHeight > 0.01F) {
                // Texture rows, rounded and kept within 1..3: lidHeight 1.5 gives 2, so the upper
                // lid reads v 9..11 and the lower lid v 12..14.
                float rows = Math.max(1, Math.min(3, Math.round(lidHeight)));
                // Upper
                quad(consumer, pose, sprite, LENS_MIN, LENS_MAX - lidHeight, LENS_MAX, LENS_MAX, 3, 0.0F, 11.0F - rows, 6.0F, 11.0F, light);
                // Lower
                quad(consumer, pose, sprite, LENS_MIN, LENS_MIN, LENS_MAX, LENS_MIN + lidHeight, 3, 0.0F, 12.0F, 6.0F, 12.0F + rows, light);
            }
        });
        poseStack.popPose();
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
                             float x0, float y0, float x1, float y1, int layer, float u0, float v0, float u1, float v1,
                             int light) {
        // Negative z points out of the north face in this frame: layer 1 sits 1/256 block out and
        // the lids at layer 3 sit 3/256 out.
        float z = -layer * LAYER;
        float a0 = sprite.getU(u0 / 16.0F);
        float a1 = sprite.getU(u1 / 16.0F);
        float b0 = sprite.getV(v0 / 16.0F);
        float b1 = sprite.getV(v1 / 16.0F);

        // Seen from outside a north face, larger x is on the viewer's left, so u0 pairs with x1
        // and the texture is not mirrored; v0 pairs with the top edge y1 because V grows downward.
        vertex(consumer, pose, x1 / 16.0F, y1 / 16.0F, z, a0, b0, light);
        vertex(consumer, pose, x1 / 16.0F, y0 / 16.0F, z, a0, b1, light);
        vertex(consumer, pose, x0 / 16.0F, y0 / 16.0F, z, a1, b1, light);
        vertex(consumer, pose, x0 / 16.0F, y1 / 16.0F, z, a1, b0, light);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int light) {
        // Colour -1 sets every ARGB bit, opaque white, so the sprite is drawn untinted; the normal
        // points out of the face.
        consumer.addVertex(pose, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0f, 0.0f, -1.0f);
    }
}
