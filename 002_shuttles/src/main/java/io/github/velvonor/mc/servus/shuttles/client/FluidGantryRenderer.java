package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.client.FluidBox;
import io.github.velvonor.mc.servus.foundation.client.FluidSprites;
import io.github.velvonor.mc.servus.foundation.client.LiveBlockEntityRenderer;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlock;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryLook;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Renders the {@link FluidGantryBlockEntity}'s live fluid state with {@link FluidBox} geometry: the fluid column in
 * each of the two legs, the lock plates above a locked leg, and the spout on the beam with its nozzle lowering while
 * pumping and a scrolling fluid stream below it.
 */
public final class FluidGantryRenderer extends LiveBlockEntityRenderer<FluidGantryBlockEntity> {

    private static final float PLATE_GAP = 0.01f;

    /**
     * One pixel in block units.
     */
    private static final float PX = 1 / 16f;

    /**
     * Face mask bits, one per {@link Direction} ordinal.
     */
    private static final int UP = 1 << Direction.UP.ordinal();
    private static final int DOWN = 1 << Direction.DOWN.ordinal();
    /**
     * Starts from the DOWN bit and ORs in the four horizontal bits.
     */
    private static final int SIDES_AND_DOWN = Direction.Plane.HORIZONTAL.stream()
        .mapToInt(d -> 1 << d.ordinal())
        .reduce(DOWN, (a, b) -> a | b);
    private static final int ALL = SIDES_AND_DOWN | UP;
    /**
     * The four horizontal faces only.
     */
    private static final int SIDES = SIDES_AND_DOWN & ~DOWN;

    /**
     * Block atlas sprites for the spout's pipe and nozzle.
     */
    private static final Identifier IRON = Identifier.fromNamespaceAndPath("servus_shuttles", "block/heavy_rack_iron");
    private static final Identifier COPPER = Identifier.withDefaultNamespace("block/copper_block");

    /**
     * Game ticks to lower or raise the nozzle.
     */
    private static final float LOWER_TICKS = 8;
    /**
     * Sprite heights the stream texture scrolls per game tick.
     */
    private static final float FLOW_PER_TICK = 0.05f;
    /**
     * -1 is 0xFFFFFFFF, which is white at full alpha and leaves the sprite untinted.
     */
    private static final int OPAQUE = -1;

    public FluidGantryRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void render(FluidGantryBlockEntity gantry, float partialTick, PoseStack poseStack,
                          SubmitNodeCollector collector, int light) {
        Level level = gantry.getLevel();
        var state = gantry.getBlockState();
        // getValue on AXIS throws for a state without that property, so any other block's state
        // draws nothing.
        if (level == null || !(state.getBlock() instanceof FluidGantryBlock))
            return;
        BlockPos pos = gantry.getBlockPos();

        poseStack.pushPose();
        // X-axis gantries are drawn turned a quarter around the block center
        if (state.getValue(FluidGantryBlock.AXIS) == Direction.Axis.X) {
            poseStack.translate(0.5, 0, 0.5);
            // Turning -90° about Y sends local x onto world z, so the three-block run lies along
            // z. getRenderBoundingBox matches this.
            poseStack.mulPose(Axis.YP.rotationDegrees(-90));
            poseStack.translate(-0.5, 0, -0.5);
        }
        for (int tank = 0; tank < 2; tank++) {
            BlockPos leg = FluidGantryBlock.partPos(pos, state,
                tank == 0 ? GantryPart.LEFT_LOW : GantryPart.RIGHT_LOW);
            poseStack.pushPose();
            // Legs sit two blocks apart along the local x run: left at 0, right at 2.
            poseStack.translate(tank * 2, 0, 0);
            column(level, leg, gantry.shownFluid(tank), gantry.shownFill(tank), poseStack, collector);
            var lock = gantry.lock(tank);
            if (lock != null)
                plates(level, leg.above(), new FluidStack(lock, 1000), poseStack, collector);
            poseStack.popPose();
        }
        spout(gantry, level, partialTick, poseStack, collector);
        poseStack.popPose();
    }

    /**
     * The spout on the beam: an iron pipe down to a copper nozzle. The nozzle lowers by
     * {@link GantryLook#spoutDrop()} over {@link #LOWER_TICKS} when pumping starts and rises again when it stops;
     * once fully lowered while pumping, a fluid stream runs below it.
     */
    private static void spout(FluidGantryBlockEntity gantry, Level level, float partialTick,
                              PoseStack poseStack, SubmitNodeCollector collector) {
        var pumping = gantry.shownPumping();
        // This counts ticks since the pumping state changed, in units of LOWER_TICKS. It can be
        // below 0 or past 1 and is clamped below.
        float raw = (level.getGameTime() - gantry.pumpChangedAt() + partialTick) / LOWER_TICKS;
        // Smoothstep of the lowering progress, in either direction
        float eased = Mth.clamp(pumping != null ? raw : 1 - raw, 0, 1);
        // smooth = 3e² − 2e³. For example, e = 0.25 gives 0.15625 and e = 0.5 gives 0.5.
        float smooth = eased * eased * (3 - 2 * eased);
        // Heights are in pixels above the beam block. Fully raised, the nozzle spans 2.5..3.5 px;
        // fully lowered, it sits spoutDrop() px lower.
        float nozzleBottom = 2.5f - GantryLook.spoutDrop() * smooth, nozzleTop = nozzleBottom + 1;
        BlockPos beam = FluidGantryBlock.partPos(gantry.getBlockPos(), gantry.getBlockState(), GantryPart.BEAM);
        int light = LevelRenderer.getLightCoords(level, beam);
        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        var iron = atlas.getSprite(IRON);
        var copper = atlas.getSprite(COPPER);
        // The pipe is 2.5 px wide (6.75/16..9.25/16) and runs from the nozzle top up to 0.275. It
        // is drawn without its bottom, which rests on the nozzle.
        var liftOuter = new FluidBox(0.421875f, nozzleTop * PX, 0.421875f, 1 - 0.421875f, 0.275f, 1 - 0.421875f);
        // The nozzle is 3.2 px wide (0.4..0.6) and one pixel tall.
        var liftInner = new FluidBox(0.4f, nozzleBottom * PX, 0.4f, 0.6f, nozzleTop * PX, 0.6f);
        poseStack.pushPose();
        // The beam sits one block up, in the middle of the three
        poseStack.translate(1, 1, 0);
        collector.submitCustomGeometry(poseStack, Sheets.cutoutBlockSheet(), (pose, vertices) -> {
            liftOuter.draw(vertices, pose, ALL & ~DOWN, iron, OPAQUE, light);
            liftInner.draw(vertices, pose, ALL, copper, OPAQUE, light);
        });
        // eased reaches 1 only after LOWER_TICKS of pumping, so the stream starts once the nozzle
        // has stopped moving.
        if (pumping != null && eased >= 1) {
            var fluid = new FluidStack(pumping.fluid(), 1000);
            // Adding the partial tick keeps the scroll smooth between ticks.
            float flow = level.getGameTime() + partialTick;
            // The scroll direction follows the pumping direction
            stream(level, beam, fluid, nozzleBottom - 1, nozzleBottom,
                pumping.intoGantry() ? flow : -flow,
                poseStack, collector);
        }
        poseStack.popPose();
    }

    /**
     * A thin fluid stream between {@code bottom} and {@code top} (in pixels), its texture scrolled by {@code flow}.
     * When the scrolled window runs past the sprite's end it is drawn in two parts.
     */
    private static void stream(Level level, BlockPos beam, FluidStack fluid,
                               float bottom, float top, float flow,
                               PoseStack poseStack, SubmitNodeCollector collector) {
        var sprite = FluidSprites.still(fluid);
        int color = level instanceof BlockAndTintGetter tinted
            ? FluidSprites.tint(tinted, beam, fluid)
            : FluidSprites.tint(fluid);
        int light = glowing(LevelRenderer.getLightCoords(level, beam), fluid);
        // One sprite height covers one block, so a 1-pixel stream uses 1/16 of the sprite.
        float length = (top - bottom) / 16;
        // Mth.frac keeps start in [0, 1). Flow 10 gives -0.5, so start is 0.5.
        float start = Mth.frac(-flow * FLOW_PER_TICK);
        collector.submitCustomGeometry(poseStack, Sheets.translucentBlockSheet(), (pose, vertices) -> {
            float y0 = bottom * PX, y1 = top * PX;
            if (start + length <= 1) {
                streamSides(vertices, pose, y0, y1, start, start + length, sprite, color, light);
            } else {
                // Wrap: the end of the sprite below the split, its start above it
                float split = y0 + (1 - start) * 16 * PX;
                // Since one sprite height is one block, 1 - start of sprite covers 1 - start
                // blocks. Start 0.97 with length 0.0625 gives v 0.97..1 up to y0 + 0.03, then v
                // 0..0.0325 above.
                streamSides(vertices, pose, y0, split, start, 1, sprite, color, light);
                streamSides(vertices, pose, split, y1, 0, start + length - 1, sprite, color, light);
            }
        });
    }

    /** The four sides of the stream, each with the same narrow u window and the given v range. */
    private static void streamSides(VertexConsumer vertices, PoseStack.Pose pose, float y0, float y1,
                                    float v0, float v1, TextureAtlasSprite sprite, int color, int light) {
        // The stream is 1.5 px wide, centered on the block.
        float lo = 7.25f / 16, hi = 8.75f / 16;
        // The u window takes the middle tenth of the sprite.
        float u0 = sprite.getU(0.45f), u1 = sprite.getU(0.55f);
        float startV = sprite.getV(1 - v0), endV = sprite.getV(1 - v1);
        // Endpoints are ordered so each quad winds counter-clockwise seen from the face it points
        // to.
        streamSide(vertices, pose, lo, lo, hi, lo, y0, y1, u0, u1, startV, endV, color, light, Direction.NORTH);
        streamSide(vertices, pose, hi, hi, lo, hi, y0, y1, u0, u1, startV, endV, color, light, Direction.SOUTH);
        streamSide(vertices, pose, lo, hi, lo, lo, y0, y1, u0, u1, startV, endV, color, light, Direction.WEST);
        streamSide(vertices, pose, hi, lo, hi, hi, y0, y1, u0, u1, startV, endV, color, light, Direction.EAST);
    }

    /** One vertical quad from (xa, za) to (xb, zb). */
    private static void streamSide(VertexConsumer vertices, PoseStack.Pose pose,
                                   float xa, float za, float xb, float zb,
                                   float y0, float y1, float u0, float u1,
                                   float startV, float endV,
                                   int color, int light, Direction face) {
        streamVertex(vertices, pose, xb, y1, zb, u1, endV, color, light, face);
        streamVertex(vertices, pose, xb, y0, zb, u1, startV, color, light, face);
        streamVertex(vertices, pose, xa, y0, za, u0, startV, color, light, face);
        streamVertex(vertices, pose, xa, y1, za, u0, endV, color, light, face);
    }

    private static void streamVertex(VertexConsumer vertices, PoseStack.Pose pose,
                                     float x, float y, float z, float u, float v,
                                     int color, int light, Direction face) {
        vertices.addVertex(pose, x, y, z)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /**
     * The fluid column in a leg, filled to {@code fill}; above one block it is drawn as two boxes.
     */
    private static void column(Level level, BlockPos leg, FluidStack fluid, float fill,
                               PoseStack poseStack, SubmitNodeCollector collector) {
        // Nothing is drawn for an empty stack or a non-positive fill.
        if (fluid.isEmpty() || fill <= 0)
            return;
        var still = FluidSprites.still(fluid);
        int color = level instanceof BlockAndTintGetter tinted
            ? FluidSprites.tint(tinted, leg, fluid)
            : FluidSprites.tint(fluid);
        // Light is sampled from the block above the leg, then raised to the fluid's own glow.
        int light = glowing(LevelRenderer.getLightCoords(level, leg.above()), fluid);

        // Horizontal inset and the vertical range a full column spans
        float in = 0.09375f, bottom = 0.128125f, span = 1.809375f - bottom;
        // Fill 0.5 gives top 0.96875, drawn as one box. Fill 0.6 gives 1.136875, drawn as two
        // boxes with the upper one 0.136875 tall.
        float top = bottom + span * fill;
        // A top of exactly 1 still takes the single box.
        if (top <= 1) {
            var content = new FluidBox(in, bottom, in, 1 - in, top, 1 - in);
            collector.submitCustomGeometry(poseStack, Sheets.translucentBlockSheet(),
                (pose, vertices) -> content.draw(vertices, pose, ALL, still, color, light));
        } else {
            // Taller than one block: a lower box without top and an upper box without bottom
            var lower = new FluidBox(in, bottom, in, 1 - in, 1, 1 - in);
            // The upper box is in the next block's frame, hence top - 1 and the translate below.
            var upper = new FluidBox(in, 0, in, 1 - in, top - 1, 1 - in);
            collector.submitCustomGeometry(poseStack, Sheets.translucentBlockSheet(),
                (pose, vertices) -> lower.draw(vertices, pose, SIDES_AND_DOWN, still, color, light));
            poseStack.pushPose();
            poseStack.translate(0, 1, 0);
            collector.submitCustomGeometry(poseStack, Sheets.translucentBlockSheet(),
                (pose, vertices) -> upper.draw(vertices, pose, ALL & ~DOWN, still, color, light));
            poseStack.popPose();
        }
    }

    /**
     * The lock plates on the upper leg block, showing the locked fluid on its north and south faces.
     */
    private static void plates(Level level, BlockPos upperLeg, FluidStack lock,
                               PoseStack poseStack, SubmitNodeCollector collector) {
        var still = FluidSprites.still(lock);
        // Unlike the column and stream, this tint ignores position.
        int color = FluidSprites.tint(lock);
        int light = glowing(LevelRenderer.getLightCoords(level, upperLeg), lock);
        float texel = 0.375f;
        // Plate corners are given in 0.375-px texels: x 6.125..9.875 px and y 5.25..7.875 px of
        // the upper leg block.
        float x0 = (5 + 3 * texel) * PX, x1 = (5 + 13 * texel) * PX;
        float y0 = (9 - 10 * texel) * PX, y1 = (9 - 3 * texel) * PX;
        // Just outside the block's north and south faces
        float south = 1.0115625f, north = -0.0115625f;
        // The box spans the whole depth, but only its south and north quads are drawn.
        var front = new FluidBox(x0, y0, north, x1, y1, south);
        poseStack.pushPose();
        poseStack.translate(0, 1, 0);
        collector.submitCustomGeometry(poseStack, Sheets.translucentBlockSheet(),
            (pose, vertices) -> {
                front.quad(vertices, pose, Direction.SOUTH, still, color, light);
                front.quad(vertices, pose, Direction.NORTH, still, color, light);
            });
        poseStack.popPose();
    }


    /**
     * Packed light with the block channel raised to the fluid's own light level; the sky channel is kept.
     */
    private static int glowing(int packedLight, FluidStack fluid) {
        // The brighter of the sampled block light and the fluid's light level wins. A fluid with
        // no light level leaves the sampled light unchanged.
        int glow = fluid.getFluidType().getLightLevel(fluid);
        return LightCoordsUtil.pack(
            Math.max(LightCoordsUtil.block(packedLight), glow),
            LightCoordsUtil.sky(packedLight)
        );
    }

    @Override
    public AABB getRenderBoundingBox(FluidGantryBlockEntity gantry) {
        // The whole gantry: three blocks along its axis, two high, slightly inflated
        BlockPos pos = gantry.getBlockPos();
        boolean alongX = gantry.getBlockState().getValue(FluidGantryBlock.AXIS) == Direction.Axis.X;
        // With AXIS X the box spans z, because the render turns local x onto z. inflate adds 1/16
        // on every side.
        return new AABB(pos.getX(), pos.getY(), pos.getZ(),
            pos.getX() + (alongX ? 1 : 3), pos.getY() + 2, pos.getZ() + (alongX ? 3 : 1)).inflate(0.0625);
    }
}
