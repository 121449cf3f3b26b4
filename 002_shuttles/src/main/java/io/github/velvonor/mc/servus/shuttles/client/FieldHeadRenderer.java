package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.client.FluidSprites;
import io.github.velvonor.mc.servus.foundation.client.LiveBlockEntityRenderer;
import io.github.velvonor.mc.servus.foundation.client.RecordedGeometry;
import io.github.velvonor.mc.servus.foundation.client.RenderSubmit;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Renders the field head's water level and crop from live block entity data: one still water sprite on each of the four
 * vertical faces, and the crop item lying flat on top. Harvest-only heads show no crop.
 */
public final class FieldHeadRenderer extends LiveBlockEntityRenderer<FieldHeadBlockEntity> {
	/** Gap keeping the water faces off the block surface, against z-fighting. */
	private static final float OFFSET = 0.002f;

	/** Horizontal texel window of the still sprite drawn on the walls. */
	private static final float WINDOW_X0 = 2f / 16f, WINDOW_X1 = 14f / 16f;
	/** Vertical range the water fills, from empty to full. */
	private static final float WINDOW_Y0 = 9f / 16f, WINDOW_Y1 = 14f / 16f;

	/** Crop icon downscale. */
	private static final float ICON_SCALE = 0.5f;

	public FieldHeadRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	protected void render(FieldHeadBlockEntity head, float partialTick, PoseStack poseStack,
						  SubmitNodeCollector collector, int packedLight) {
		Level level = head.getLevel();
		// Light and tint lookups below need a level.
		if (level == null)
			return;
		BlockPos pos = head.getBlockPos();
		int water = head.waterLevel();
		if (water > 0)
			renderWater(level, pos, water, poseStack, collector);
		var crop = head.crop();
		// Harvest-only heads show no crop even when one is stored.
		if (!crop.isEmpty() && !head.harvestOnly())
			renderCrop(head, level, pos, crop, poseStack, collector);
	}

	/**
	 * One still water quad per horizontal face, its height proportional to the water level (out of 8).
	 */
	private static void renderWater(Level level, BlockPos pos, int water, PoseStack poseStack,
									SubmitNodeCollector collector) {
		// The stack only picks the sprite and tint. The drawn height comes from the water level
		// alone.
		var fluid = new FluidStack(Fluids.WATER, 1000);
		var still = FluidSprites.still(fluid);
		int color = level instanceof BlockAndTintGetter tinted
			? FluidSprites.tint(tinted, pos, fluid)
			: FluidSprites.tint(fluid);
		// Water 0..8 maps linearly onto 9/16..14/16 of the block height. Water 4 gives 9/16 + 5/16
		// × 4/8 = 11.5/16.
		float top = WINDOW_Y0 + (WINDOW_Y1 - WINDOW_Y0) * water / 8f;
		var recorded = new RecordedGeometry();
		for (Direction face : Direction.Plane.HORIZONTAL) {
			// Each face takes the light of the neighbor it faces
			int light = LevelRenderer.getLightCoords(level, pos.relative(face));
			poseStack.pushPose();
			facePose(poseStack, face);
			// Corners in face-local coordinates, centered horizontally, from one pixel above the middle up to the water top
			float x0 = -0.375f, x1 = 0.375f;
			// facePose puts the origin at the block center, so y0 = 1/16 is block height 9/16
			// (WINDOW_Y0). Subtracting 0.5 turns the block-height top into face-local y.
			float y0 = 1f / 16f, y1 = top - 0.5f;
			float u0 = still.getU(WINDOW_X0), u1 = still.getU(WINDOW_X1);
			// v is read from the flipped block height, so the sprite's top row meets the water
			// surface. v0 pairs with y1.
			float v0 = still.getV(1f - (y1 + 0.5f)), v1 = still.getV(1f - (y0 + 0.5f));
			var matrix = poseStack.last();
			// The winding is counter-clockwise seen from +z, matching the +z normal that facePose
			// turns outward.
			vertex(recorded, matrix, x0, y0, u0, v1, color, light);
			vertex(recorded, matrix, x1, y0, u1, v1, color, light);
			vertex(recorded, matrix, x1, y1, u1, v0, color, light);
			vertex(recorded, matrix, x0, y1, u0, v0, color, light);
			poseStack.popPose();
		}
		// All four faces go out as one batch on the translucent sheet.
		recorded.submit(collector, Sheets.translucentBlockSheet());
	}

	/**
	 * Moves the pose onto the given face: to the block center, turned toward the face, pushed out just past the
	 * surface, then turned so the quad faces outward.
	 */
	private static void facePose(PoseStack poseStack, Direction face) {
		poseStack.translate(0.5, 0.5, 0.5);
		// For SOUTH (yRot 0) this turns 180°, so the next step along -z lands on the +z face. Each
		// direction ends up on its own side.
		poseStack.mulPose(Axis.YP.rotationDegrees(180f - face.toYRot()));
		poseStack.translate(0, 0, -0.5 - OFFSET);
		// Flip back so the quad's +z normal points away from the block.
		poseStack.mulPose(Axis.YP.rotationDegrees(180f));
	}

	/** A flat vertex at z=0 with a +z normal. */
	private static void vertex(VertexConsumer consumer, PoseStack.Pose matrix, float x, float y, float u, float v,
							   int color, int light) {
		consumer.addVertex(matrix, x, y, 0f)
			.setColor(color)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(matrix, 0f, 0f, 1f);
	}

	/**
	 * The crop lying flat on top of the head, turned with its facing and scaled down by {@link #ICON_SCALE}.
	 */
	private static void renderCrop(FieldHeadBlockEntity head, Level level, BlockPos pos, ItemStack crop,
								   PoseStack poseStack, SubmitNodeCollector collector) {
		Direction facing = head.getBlockState().getValue(FieldHeadBlock.FACING);
		int light = LevelRenderer.getLightCoords(level, pos.above());
		poseStack.pushPose();
		// The crop sits twice OFFSET above the top surface.
		poseStack.translate(0.5, 1.0 + OFFSET * 2, 0.5);
		poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
		// Tip the item onto its back so it lies flat. The thin z scale below flattens its depth.
		poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
		poseStack.scale(ICON_SCALE, ICON_SCALE, 0.02f);
		RenderSubmit.item(poseStack, collector, crop, ItemDisplayContext.FIXED, level, (int) pos.asLong(), light);
		poseStack.popPose();
	}
}
