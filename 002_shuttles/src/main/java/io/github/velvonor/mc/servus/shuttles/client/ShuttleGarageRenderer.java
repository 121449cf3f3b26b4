package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.client.FluidBox;
import io.github.velvonor.mc.servus.foundation.client.FluidSprites;
import io.github.velvonor.mc.servus.foundation.client.LiveBlockEntityRenderer;
import io.github.velvonor.mc.servus.foundation.client.ModelPoses;
import io.github.velvonor.mc.servus.foundation.client.RenderSubmit;
import io.github.velvonor.mc.servus.shuttles.garage.GarageDoorLook;
import io.github.velvonor.mc.servus.shuttles.garage.GarageShutter;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlock;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleLook;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Draws the garage's shuttles gliding along their paths, their carried cargo and
 * side sight glasses, and the garage's shutter door. Motion is a function of game
 * time and the replicated paths, so the renderer spawns no entities.
 */
public class ShuttleGarageRenderer extends LiveBlockEntityRenderer<ShuttleGarageBlockEntity> {
    private static final float CARGO_SCALE = 0.35F;
    private static final double CARGO_Y = 0.425F;

    /** Height of the shuttle above its rail block. */
    private static final double FLOOR = 0.125;

    /** Scale of the drawn shuttle. */
    private static final float SHUTTLE_SCALE = 0.8F;

    private static final float GLASS_GAP = 0.02F;

    /** Steel sprite for the shutter slats. */
    private static final Identifier STEEL = Identifier.fromNamespaceAndPath(
            "servus_foundation", "block/electric_pump_steel");

    private static final int ALL_FACES = (1 << Direction.values().length) - 1;

    /** The longest time step, in ticks, the shutter advances in one frame. */
    private static final double MAX_SHUTTER_STEP = 20.0;

    public ShuttleGarageRenderer(BlockEntityRendererProvider.Context ctx) {}

    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(ShuttleGarageBlockEntity be) {
        // Shuttles roam far from the garage, so never cull by the block's box.
        return AABB.INFINITE;
    }

    public int getViewDistance() {
        return 256;
    }

    @Override
    protected void render(ShuttleGarageBlockEntity be, float partialTick,
                          PoseStack poseStack, SubmitNodeCollector collector, int light) {
        Level level = be.getLevel();
        if (level == null) return;
        double now = level.getGameTime() + partialTick;
        ClientShuttles.Fleet fleet = ClientShuttles.fleet(be.getBlockPos());
        double openness = 0.0;
        if (fleet != null) {
            boolean open = false;
            for (ShuttleView view : fleet.views()) {
                open |= drawShuttle(be, view, now - fleet.receivedTick(), now, poseStack, collector);
            }
            // Shuttles no longer in the live views keep gliding until the shutter has closed.
            for (ClientShuttles.Parked parked : fleet.parked()) {
                open |= drawShuttle(be, parked.view(),
                        now - parked.receivedTick(), now, poseStack, collector);
            }
            // Time-based, so the slats run the same speed whatever the frame rate.
            double dt = Double.isNaN(fleet.shutterTime) ? 0
                    : Math.clamp(now - fleet.shutterTime, 0, MAX_SHUTTER_STEP);
            fleet.shutterTime = now;
            fleet.openness = GarageShutter.step(fleet.openness, open, dt);
            if (!open && fleet.openness == 0.0) fleet.parked().clear(); // door closed: drop parked shuttles
            openness = fleet.openness;
        }
        drawShutter(be, openness, poseStack, collector);
    }

    /** Draws one shuttle mid-glide; reports whether it wants the shutter open. */
    private static boolean drawShuttle(ShuttleGarageBlockEntity be, ShuttleView view, double elapsed,
                                       double now, PoseStack poseStack, SubmitNodeCollector collector) {
        Level level = be.getLevel();
        BlockPos origin = be.getBlockPos();
        double[] at = ShuttleGlide.at(view, elapsed);
        double[] pos = position(view.path(), at);
        if (view.lift().isPresent()) {
            // On a lift, the height follows the lift instead of the path.
            ClientLifts.Lift lift = ClientLifts.lift(view.lift().get());
            if (lift != null) pos[1] = lift.yAt(now);
        }
        double yaw = heading(view.path(), at);
        BlockPos railPos = BlockPos.containing(pos[0], pos[1], pos[2]);
        int railLight = LevelRenderer.getLightCoords(level, railPos.above()); // lit from the block above the rail
        poseStack.pushPose();
        poseStack.translate(pos[0] - origin.getX() + 0.5,
                pos[1] - origin.getY() + FLOOR,
                pos[2] - origin.getZ() + 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees((float) yaw));
        poseStack.scale(SHUTTLE_SCALE, SHUTTLE_SCALE, SHUTTLE_SCALE);
        poseStack.translate(0, 0.5, 0);
        // No shuttle item in the view: draw the Mk1.
        ItemStack cart = view.shuttle().isEmpty()
                ? new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()) : view.shuttle();
        RenderSubmit.item(poseStack, collector, cart, ItemDisplayContext.NONE, level, 0, railLight);
        view.glass().ifPresent(glass ->
                sightGlass(glass, level, railPos, poseStack, collector, railLight));
        // Cargo shows only on tiers with an open hold.
        if (!view.cargo().isEmpty() && ShuttleLook.openHold(ShuttleItem.tier(cart))) {
            poseStack.translate(0.0, -0.075F, 0.0);
            poseStack.scale(CARGO_SCALE, CARGO_SCALE, CARGO_SCALE);
            RenderSubmit.item(poseStack, collector, view.cargo(), ItemDisplayContext.FIXED,
                    level, 1, railLight);
        }
        poseStack.popPose();
        List<BlockPos> path = view.path();
        return GarageShutter.wantsOpen(
                path.getFirst().equals(origin),
                path.size() > 1 && path.getLast().equals(origin),
                path.size(),
                at[0] + at[1],
                view.drive().top());
    }

    /**
     * The shutter: steel slats drawn at the heights the openness gives, lit from
     * the cell opposite the garage's facing.
     */
    private static void drawShutter(ShuttleGarageBlockEntity be, double openness,
                                    PoseStack poseStack, SubmitNodeCollector collector) {
        float[] bottoms = GarageDoorLook.slatBottoms(openness);
        if (Float.isNaN(bottoms[0])) return; // no slats to draw
        Direction facing = be.getBlockState().getValue(ShuttleGarageBlock.FACING);
        int light = LevelRenderer.getLightCoords(
                be.getLevel(), be.getBlockPos().relative(facing.getOpposite()));
        TextureAtlasSprite steel = Minecraft.getInstance()
                .getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(STEEL);
        // One slat, in the north-facing model space.
        float p = 1 / 16F;
        FluidBox slat = new FluidBox(2.05F * p, 0, GarageDoorLook.SLAT_Z0 * p, 13.95F * p, 1.4F * p, GarageDoorLook.SLAT_Z1 * p);
        poseStack.pushPose();
        ModelPoses.faceFromNorth(poseStack, facing);
        for (float bottom : bottoms) {
            if (Float.isNaN(bottom)) continue; // this slat is not shown
            poseStack.pushPose();
            poseStack.translate(0, bottom * p, 0);
            collector.submitCustomGeometry(poseStack, Sheets.cutoutBlockSheet(), (pose, buffer) ->
                    slat.draw(buffer, pose, ALL_FACES, steel, 0xFFFFFFFF, light));
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Draws the fluid in a shuttle's side sight glasses, on both sides, filled to
     * the glass's share.
     */
    private static void sightGlass(ShuttleView.SightGlass glass, Level level, BlockPos railPos,
                                   PoseStack poseStack, SubmitNodeCollector collector, int railLight) {
        FluidStack fluid = glass.fluid();
        TextureAtlasSprite sprite = FluidSprites.still(fluid);
        // Tint at the shuttle's rail cell when the level can give one; the fluid's
        // own light level can brighten the block light.
        int color = level instanceof BlockAndTintGetter tinting
                ? FluidSprites.tint(tinting, railPos, fluid)
                : FluidSprites.tint(fluid);
        int glow = Math.max(LightCoordsUtil.block(railLight),
                fluid.getFluidType().getLightLevel(fluid));
        int lightCoords = LightCoordsUtil.pack(glow, LightCoordsUtil.sky(railLight));
        float p = 1 / 16F;
        float top = 12 + 2 * glass.share();
        FluidBox window = new FluidBox(4.18F * p, 12 * p,
                6.4F * p, 11.820001F * p, top * p, 9.6F * p);
        poseStack.pushPose();
        // From the item's centre back to the block corner the box is laid out from.
        poseStack.translate(-0.5, -0.5, -0.5);
        collector.submitCustomGeometry(poseStack, Sheets.translucentBlockSheet(), (pose, buffer) -> {
            window.quad(buffer, pose, Direction.WEST, sprite, color, lightCoords);
            window.quad(buffer, pose, Direction.EAST, sprite, color, lightCoords);
        });
        poseStack.popPose();
    }

    /** World-space position at {@code at = [segmentIndex, progress]} along the path. */
    private static double[] position(List<BlockPos> path, double[] at) {
        int seg = (int) at[0];
        if (seg >= path.size() - 1) {
            BlockPos end = path.get(path.size() - 1);
            return new double[]{end.getX(), end.getY(), end.getZ()};
        }
        double f = at[1];
        BlockPos a = path.get(seg);
        BlockPos b = path.get(seg + 1);
        return new double[]{
                a.getX() + (b.getX() - a.getX()) * f,
                a.getY() + (b.getY() - a.getY()) * f,
                a.getZ() + (b.getZ() - a.getZ()) * f};
    }

    /** Yaw degrees of the horizontal segment nearest {@code at}, else 0. */
    private static double heading(List<BlockPos> path, double[] at) {
        if (path.size() < 2) return 0;
        int from = Math.min((int) at[0], path.size() - 2);
        for (int i = from; i >= 0; i--) { // look backward first
            if (ShuttleGlide.horizontal(path, i)) return yaw(path, i);
        }
        for (int i = from + 1; i < path.size() - 1; i++) { // then ahead
            if (ShuttleGlide.horizontal(path, i)) return yaw(path, i);
        }
        return 0;
    }

    private static double yaw(List<BlockPos> path, int i) {
        BlockPos a = path.get(i);
        BlockPos b = path.get(i + 1);
        return Math.toDegrees(Math.atan2(b.getX() - a.getX(), b.getZ() - a.getZ()));
    }
}
