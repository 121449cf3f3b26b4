package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.velvonor.mc.servus.foundation.machine.anchor.AnchorArea;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the area of each anchor the local player has on show: a band outline
 * at the anchor's block level around the area's chunks, and a crossed pillar
 * at each corner. Drawn after the translucent blocks pass.
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class AnchorRangeRenderer {

    /**
     * Every quad gets these 0-255 channel values through setColor. Alpha 200 is below 255, so
     * overlapping quads blend twice and show darker.
     */
    private static final int R = 0xAA, G = 0x50, B = 0xFF;
    private static final int A = 200;

    /** Horizontal distance from the camera within which shown anchors are drawn. */
    private static final double RANGE = 128.0;

    /** Half the width of a painted line, in blocks. */
    private static final float BAND = 0.06F;
    /** Height of the outline above the anchor's block level. */
    private static final float LIFT = 0.05F;
    /** Half the side of a corner pillar. */
    private static final float COLUMN = 0.1F;
    /** How far the corner pillars reach below and above the anchor's level. */
    private static final float COLUMN_BELOW = 16;
    private static final float COLUMN_ABOVE = 32;
    /** Offset per drawn anchor, so overlapping outlines never z-fight. */
    private static final float STEP = 0.005F;

    private AnchorRangeRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        // Leave early, before reading the camera or allocating, when nothing in this dimension is
        // shown.
        if (level == null || AnchorRangeView.shown(level.dimension()).isEmpty()) return;

        var camera = event.getLevelRenderState().cameraRenderState.pos;

        // Shown anchors within range; entries whose anchor is gone are dropped.
        var visible = new ArrayList<EnderAnchorBlockEntity>();
        // Iterate a copy, because forget removes from this same set inside the loop and a live
        // HashSet would fail on the next step.
        for (var pos : List.copyOf(AnchorRangeView.shown(level.dimension()))) {
            // An unloaded position is skipped but kept, so an anchor in an unloaded chunk is not
            // mistaken for a removed one and forgotten.
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof EnderAnchorBlockEntity anchor)) {
                AnchorRangeView.forget(level.dimension(), pos);
                continue;
            }

            var centre = Vec3.atCenterOf(pos);
            // Camera y is replaced by the anchor's own y, so only horizontal distance counts. The
            // squared compare is against 128 * 128 = 16384.
            if (centre.distanceToSqr(camera.x, centre.y, camera.z) <= RANGE * RANGE) {
                visible.add(anchor);
            }
        }
        if (visible.isEmpty()) return;

        var poses = event.getPoseStack();
        var buffers = minecraft.renderBuffers().bufferSource();
        // One buffer holds every anchor's quads, flushed once after the loop.
        var builder = buffers.getBuffer(RenderTypes.debugQuads());

        for (int i = 0; i < visible.size(); i++) {
            var anchor = visible.get(i);
            var pos = anchor.getBlockPos();
            var refChunk = ChunkPos.containing(pos);
            var area = anchor.area();

            // Block origin of the area's minimum chunk.
            var minChunk = new ChunkPos(area.minX(refChunk.x()), area.minZ(refChunk.z()));
            // The area's minimum corner in blocks. For example, chunk -2 starts at block -32.
            int baseX = minChunk.getMinBlockX();
            int baseZ = minChunk.getMinBlockZ();

            poses.pushPose();
            // Vertices are camera-relative, so the origin sits at the area's minimum corner on the
            // anchor's block level, minus the camera.
            poses.translate(baseX - camera.x, pos.getY() - camera.y, baseZ - camera.z);

            // Span in blocks is chunks times 16, so a side of 3 gives 48. Anchor i is shifted i *
            // 0.005, so the third anchor moves 0.01.
            outline(builder, poses.last(), area.side() * 16, i * STEP);

            poses.popPose();
        }

        // Draws everything written above in one flush, after all anchors are in.
        buffers.endBatch(RenderTypes.debugQuads());
    }

    /**
     * Draws a square outline of the given span, shifted by {@code step}: each
     * edge as a horizontal and a vertical band, plus a crossed pillar at each
     * corner.
     */
    private static void outline(VertexConsumer builder, PoseStack.Pose pose, float span, float step) {
        // Both ends carry the step, so the whole square shifts diagonally while keeping its span.
        float near = step, far = span + step;
        float plane = LIFT + step;
        float floor = -COLUMN_BELOW;
        float ceiling = COLUMN_ABOVE;

        // Edges running along x, at both z sides.
        for (float z : new float[] { near, far }) {
            // These bands run BAND past both ends, so they cover the corner squares. Each band is
            // 2 * BAND = 0.12 wide.
            flat(builder, pose, near - BAND, z - BAND, far + BAND, z + BAND, plane);
            // A vertical strip keeps the edge visible when viewed side-on, where the flat band is
            // edge-on and vanishes.
            upright(builder, pose, near - BAND, z, far + BAND, z, plane - BAND, plane + BAND);
        }
        // Edges running along z, at both x sides.
        for (float x : new float[] { near, far }) {
            // These stop BAND short of each corner, because the x-bands already cover it. Overlap
            // would blend the translucent colour twice.
            flat(builder, pose, x - BAND, near + BAND, x + BAND, far - BAND, plane);
            upright(builder, pose, x, near + BAND, x, far - BAND, plane - BAND, plane + BAND);
        }
        // Corner pillars, each two crossed quads.
        for (float x : new float[] { near, far }) {
            for (float z : new float[] { near, far }) {
                // Two quads along the diagonals of a 0.2-wide square cross, so each pillar shows
                // from any horizontal angle. Each spans 16 below to 32 above: 48 blocks.
                upright(builder, pose, x - COLUMN, z - COLUMN, x + COLUMN, z + COLUMN, floor, ceiling);
                upright(builder, pose, x - COLUMN, z + COLUMN, x + COLUMN, z - COLUMN, floor, ceiling);
            }
        }
    }

    /** A horizontal quad between two opposite corners. */
    private static void flat(VertexConsumer builder, PoseStack.Pose pose, float minX, float minZ, float maxX, float maxZ, float y) {
        // Corners go in order around the rectangle, so the four vertices form one quad.
        vertex(builder, pose, minX, y, minZ);
        vertex(builder, pose, minX, y, maxZ);
        vertex(builder, pose, maxX, y, maxZ);
        vertex(builder, pose, maxX, y, minZ);
    }

    /** A vertical quad between two points, from one height to another. */
    private static void upright(VertexConsumer builder, PoseStack.Pose pose, float fromX, float fromZ, float toX, float toZ, float fromY, float toY) {
        // Bottom edge, then top edge in reverse, so the vertices go around the quad.
        vertex(builder, pose, fromX, fromY, fromZ);
        vertex(builder, pose, toX, fromY, toZ);
        vertex(builder, pose, toX, toY, toZ);
        vertex(builder, pose, fromX, toY, fromZ);
    }

    private static void vertex(VertexConsumer builder, PoseStack.Pose pose, float x, float y, float z) {
        builder.addVertex(pose, x, y, z).setColor(R, G, B, A);
    }
}
