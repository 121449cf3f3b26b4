package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.client.LiveBlockEntityRenderer;
import io.github.velvonor.mc.servus.foundation.client.RenderSubmit;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws up to four of a heavy rack's displayed items standing on its shelves,
 * and its zone tag, every frame.
 */
public class HeavyRackRenderer extends LiveBlockEntityRenderer<HeavyRackBlockEntity> {

    /** Display scale of the shelf items. */
    private static final float ITEM_SCALE = 0.33F;
    /** Half of the display scale: lifts a scaled item's centre above its shelf surface. */
    private static final float HALF = 0.5f * ITEM_SCALE;

    /** Local x of the two item columns. */
    private static final double[] COLUMNS = {-0.22, 0.22};
    /** Shelf surface heights (local): an item stands with its base on its shelf's top face. */
    private static final double[] SHELF_TOPS = {1.0 / 16.0, 9.0 / 16.0};
    /** Local z of the item row. */
    private static final double BACK = -0.05;
    /** Yaw of each column's items, mirrored between the two columns. */
    private static final float YAW = 20f;

    /** Height of the zone tag. */
    private static final double ZONE_Y = 0.93;
    private static final float ZONE_SCALE = 0.008F;

    public HeavyRackRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void render(HeavyRackBlockEntity rack, float partialTick, PoseStack poseStack,
            SubmitNodeCollector collector, int packedLight) {
        List<ItemStack> shelves = rack.displayed();
        // A level is needed for the light lookup below. Racks with nothing on show draw nothing.
        if (rack.getLevel() == null || (shelves.isEmpty() && rack.zone().isEmpty())) return;
        Direction facing = rack.getBlockState().getValue(HeavyRackBlock.FACING);
        // One light value, sampled at the rack's own position, is used for the tag and every item.
        int light = LevelRenderer.getLightCoords(rack.getLevel(), rack.getBlockPos());

        poseStack.pushPose();
        // Moves to the block centre so the rotations below pivot there.
        poseStack.translate(0.5, 0, 0.5);
        // Model-local space: yaw to the facing, then half a turn more.
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        poseStack.mulPose(Axis.YP.rotationDegrees(180));

        if (!rack.zone().isEmpty()) {
            ZoneLabelText.draw(rack.zone(), poseStack, collector, Minecraft.getInstance().font,
                    0, ZONE_Y, 0.504, ZONE_SCALE, light);
        }

        // Slots fill row-major: items 0-1 stand on the bottom shelf, 2-3 on the top.
        int cells = Math.min(shelves.size(), COLUMNS.length * SHELF_TOPS.length);
        for (int i = 0; i < cells; i++) {
            int column = i % COLUMNS.length;
            double top = SHELF_TOPS[i / COLUMNS.length];
            poseStack.pushPose();
            poseStack.translate(COLUMNS[column], top + HALF, BACK);
            poseStack.mulPose(Axis.YP.rotationDegrees(column == 0 ? YAW : -YAW));
            poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
            RenderSubmit.item(poseStack, collector, shelves.get(i), ItemDisplayContext.FIXED, rack.getLevel(), i, light);
            poseStack.popPose();
        }
        poseStack.popPose();
    }
}
