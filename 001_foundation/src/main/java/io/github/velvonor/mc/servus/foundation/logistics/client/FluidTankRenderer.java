package io.github.velvonor.mc.servus.foundation.logistics.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.velvonor.mc.servus.foundation.client.BlockSubmit;
import io.github.velvonor.mc.servus.foundation.client.FluidBox;
import io.github.velvonor.mc.servus.foundation.client.FluidSprites;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlock;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/**
 * Draws a tank's floor and the fluid it holds. The floor exists whenever
 * the bottom of the tank is open; the fluid exists whenever the tank is not
 * empty. The bottom of the fluid rests on the floor, so the surface rises as
 * the tank fills.
 *
 * <p>Each part submits separately: the floor is drawn as a block, the fluid
 * as translucent custom geometry.</p>
 */
public final class FluidTankRenderer
        implements BlockEntityRenderer<FluidTankBlockEntity, FluidTankRenderer.State> {

    /** The inset on the open faces. */
    private static final float INSET = 0.01f;

    /** The height of the floor. */
    private static final float FLOOR = 2f / 32f;

    /** How far the floor is lifted off the bottom of the block. */
    private static final float FLOOR_LIFT = 0.001f;

    /** The gap between the floor and the fluid that rests on it. */
    private static final float FLUID_GAP = 0.005f;

    /**
     * Render-state carrier extracted from a {@link FluidTankBlockEntity}.
     */
    public static final class State extends BlockEntityRenderState {

        /** The block the floor is drawn with; {@code null} when the bottom is joined. */
        @Nullable
        BlockState floor;

        /**
         * The floor's horizontal extent in block units, the same inset bounds the fluid uses; read
         * only while floor is non-null.
         */
        float fx0;
        float fx1;
        float fz0;
        float fz1;

        /** The fluid's still texture. */
        @Nullable
        TextureAtlasSprite sprite;

        /** The fluid's tint. */
        int color;

        /** The light to draw the fluid with -- the fluid's own glow, or the tank's, whichever is brighter. */
        int light;

        /** What to draw; {@code null} when the tank is empty. */
        @Nullable
        FluidBox box;

        /** The faces to draw, as a bit per {@link Direction}. */
        int faces;

    }

    public FluidTankRenderer(final BlockEntityRendererProvider.Context context) {
        // Nothing to fetch: the floor and the fluid come from the block entity itself.
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            final FluidTankBlockEntity tank,
            final State state,
            final float partialTicks,
            final Vec3 cameraPosition,
            final ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(tank, state, partialTicks, cameraPosition, breakProgress);

        // Both are cleared first, so an early return leaves nothing to draw from an earlier
        // extraction; submit checks only these two (and the sprite).
        state.floor = null;
        state.box = null;

        final BlockState tankState = tank.getBlockState();
        // joined() reads this block's own connection properties, which a block of another kind
        // lacks; such a block draws neither floor nor fluid.
        if (!(tankState.getBlock() instanceof FluidTankBlock)) {
            return;
        }

        /*
         * Inset only where the tank is open: a side joined to another tank
         * reaches all the way to the block edge.
         */
        final float x0 = joined(tankState, Direction.WEST) ? 0f : INSET;
        // An open side sits INSET inside the edge: open east and west give 0.01 to 0.99.
        final float x1 = joined(tankState, Direction.EAST) ? 1f : 1f - INSET;
        final float z0 = joined(tankState, Direction.NORTH) ? 0f : INSET;
        final float z1 = joined(tankState, Direction.SOUTH) ? 1f : 1f - INSET;

        if (!joined(tankState, Direction.DOWN)) {
            state.floor = tank.floor().defaultBlockState();
            state.fx0 = x0;
            state.fx1 = x1;
            state.fz0 = z0;
            state.fz1 = z1;
        }

        final FluidStack fluid = tank.rawShare();
        final int capacity = tank.capacityPerBlock();
        // A zero or negative capacity would divide by zero or flip the sign of fill below.
        if (fluid.isEmpty() || capacity <= 0) {
            return;
        }
        // Amount per block over capacity, clamped: 500 of 1000 gives 0.5, and 1500 of 1000 still
        // gives 1.
        final float fill = Math.min(1f, (float) fluid.getAmount() / capacity);
        if (fill <= 0f) {
            return;
        }

        state.sprite = FluidSprites.still(fluid);
        state.color = FluidSprites.tint(fluid);
        final int fluidLight = fluid.getFluidType().getLightLevel(fluid);
        // Keep the sky light and raise only the block light to the fluid's own level: a level-15
        // fluid in a tank lit at block 3 draws at block 15.
        final int packed = state.lightCoords;
        state.light = LightCoordsUtil.pack(
                Math.max(LightCoordsUtil.block(packed), fluidLight),
                LightCoordsUtil.sky(packed));

        /*
         * Anchor the bottom and grow upwards: the bottom sits on the floor (or
         * the block edge when joined below), the top reaches the ceiling (or
         * the block edge when joined above) when full.
         */
        final float floor = joined(tankState, Direction.DOWN) ? 0f : FLOOR + FLOOR_LIFT + FLUID_GAP;
        final float ceiling = joined(tankState, Direction.UP) ? 1f : 1f - INSET;
        // Open above and below, the fluid spans 0.0685 (floor height plus lift plus gap) to 0.99,
        // so a half-full tank tops out near 0.529.
        final float y1 = floor + (ceiling - floor) * fill;
        state.box = new FluidBox(x0, floor, z0, x1, y1, z1);

        /* Joined faces are not drawn; the top face is dropped only when the
           fluid is full and joined to the tank above. */
        final boolean topJoined = joined(tankState, Direction.UP);
        // Joined above but not yet full, the surface is still visible, so the top face is kept.
        final boolean full = topJoined && fill >= 1f;
        int faces = 0;
        for (final Direction face : Direction.values()) {
            final boolean removed = switch (face) {
                case UP -> full;
                default -> joined(tankState, face);
            };
            if (!removed) {
                // Bit index is the direction's ordinal; box.draw reads the mask this way.
                faces |= 1 << face.ordinal();
            }
        }
        state.faces = faces;
    }

    @Override
    public void submit(
            final State state,
            final PoseStack poseStack,
            final SubmitNodeCollector collector,
            final CameraRenderState camera) {
        if (state.floor != null) {
            poseStack.pushPose();
            /* Lifted a hair so the floor never lies exactly coplanar with the
               bottom of the block. */
            poseStack.translate(state.fx0, FLOOR_LIFT, state.fz0);
            // Stretches a full block to the floor's footprint and to FLOOR (1/16) in height.
            poseStack.scale(state.fx1 - state.fx0, FLOOR, state.fz1 - state.fz0);
            BlockSubmit.block(poseStack, collector, state.floor, state.lightCoords);
            poseStack.popPose();
        }

        final FluidBox box = state.box;
        final TextureAtlasSprite sprite = state.sprite;
        if (box == null || sprite == null) {
            return;
        }

        // Copied into locals so the geometry callback reads fixed values rather than the state
        // object.
        final int faces = state.faces;
        final int color = state.color;
        final int light = state.light;
        collector.submitCustomGeometry(
                poseStack,
                Sheets.translucentBlockSheet(),
                (pose, consumer) -> box.draw(consumer, pose, faces, sprite, color, light));
    }

    /** Whether the tank is joined to its neighbour on {@code side}. */
    private static boolean joined(final BlockState state, final Direction side) {
        return state.getValue(FluidTankBlock.property(side));
    }

}
