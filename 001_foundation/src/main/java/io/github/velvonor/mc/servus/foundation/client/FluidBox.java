/*
 * Emits textured quads for the faces of one axis-aligned box so a fluid volume can be drawn piece
 * by piece. draw picks faces from a bitmask and hands each to quad. quad lays four corners on that
 * face's plane and takes U and V from the face's two in-plane coordinates. vertex writes each
 * corner with colour, light, no overlay and the face normal transformed by the pose. Box
 * coordinates go straight into the sprite's getU and getV, so a box spanning 0 to 1 samples the
 * whole sprite and a smaller box samples the matching part.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * One axis-aligned box of a fluid, textured with the given sprite.
 * Coordinates are in block units.
 */
public record FluidBox(float x0, float y0, float z0, float x1, float y1, float z1) {
	/** Draws just the faces whose bit (by {@code Direction} ordinal) is set. */
	public void draw(VertexConsumer consumer, PoseStack.Pose pose, int faces, TextureAtlasSprite sprite, int color, int light) {
		for (Direction face : Direction.values()) {
			// Bit n stands for the Direction with ordinal n, in DOWN, UP, NORTH, SOUTH, WEST, EAST
			// order. For example, mask 0b11 draws only the bottom and top, and 0x3F draws all six.
			if ((faces & 1 << face.ordinal()) != 0) {
				quad(consumer, pose, face, sprite, color, light);
			}
		}
	}

	public void quad(VertexConsumer consumer, PoseStack.Pose pose, Direction face, TextureAtlasSprite sprite, int color, int light) {
		// Faces with no matching case in the mask are never reached, and each case's corner order
		// fixes that quad's winding, so reordering corners can flip which side it shows.
		switch (face) {
			case UP -> {
				float u0 = sprite.getU(this.x0);
				float u1 = sprite.getU(this.x1);
				float v0 = sprite.getV(this.z0);
				float v1 = sprite.getV(this.z1);
				vertex(consumer, pose, this.x0, this.y1, this.z0, u0, v0, color, light, face);
				vertex(consumer, pose, this.x0, this.y1, this.z1, u0, v1, color, light, face);
				vertex(consumer, pose, this.x1, this.y1, this.z1, u1, v1, color, light, face);
				vertex(consumer, pose, this.x1, this.y1, this.z0, u1, v0, color, light, face);
			}
			case DOWN -> {
				float u0 = sprite.getU(this.x0);
				float u1 = sprite.getU(this.x1);
				float v0 = sprite.getV(this.z0);
				float v1 = sprite.getV(this.z1);
				vertex(consumer, pose, this.x0, this.y0, this.z0, u0, v0, color, light, face);
				vertex(consumer, pose, this.x1, this.y0, this.z0, u1, v0, color, light, face);
				vertex(consumer, pose, this.x1, this.y0, this.z1, u1, v1, color, light, face);
				vertex(consumer, pose, this.x0, this.y0, this.z1, u0, v1, color, light, face);
			}
			// Side faces use 1 - y for V so the sprite's top lines up with the box's top. A box
			// spanning y 0 to 0.5 samples V from 0.5 to 1, the lower half of the sprite.
			case NORTH -> {
				float u0 = sprite.getU(this.x0);
				float u1 = sprite.getU(this.x1);
				float v0 = sprite.getV(1 - this.y1);
				float v1 = sprite.getV(1 - this.y0);
				vertex(consumer, pose, this.x1, this.y1, this.z0, u1, v0, color, light, face);
				vertex(consumer, pose, this.x1, this.y0, this.z0, u1, v1, color, light, face);
				vertex(consumer, pose, this.x0, this.y0, this.z0, u0, v1, color, light, face);
				vertex(consumer, pose, this.x0, this.y1, this.z0, u0, v0, color, light, face);
			}
			case SOUTH -> {
				float u0 = sprite.getU(this.x0);
				float u1 = sprite.getU(this.x1);
				float v0 = sprite.getV(1 - this.y1);
				float v1 = sprite.getV(1 - this.y0);
				vertex(consumer, pose, this.x0, this.y1, this.z1, u0, v0, color, light, face);
				vertex(consumer, pose, this.x0, this.y0, this.z1, u0, v1, color, light, face);
				vertex(consumer, pose, this.x1, this.y0, this.z1, u1, v1, color, light, face);
				vertex(consumer, pose, this.x1, this.y1, this.z1, u1, v0, color, light, face);
			}
			// West and east lie on x0 and x1 and take U from z; north and south lie on z0 and z1
			// and take U from x.
			case WEST -> {
				float u0 = sprite.getU(this.z0);
				float u1 = sprite.getU(this.z1);
				float v0 = sprite.getV(1 - this.y1);
				float v1 = sprite.getV(1 - this.y0);
				vertex(consumer, pose, this.x0, this.y1, this.z0, u0, v0, color, light, face);
				vertex(consumer, pose, this.x0, this.y0, this.z0, u0, v1, color, light, face);
				vertex(consumer, pose, this.x0, this.y0, this.z1, u1, v1, color, light, face);
				vertex(consumer, pose, this.x0, this.y1, this.z1, u1, v0, color, light, face);
			}
			case EAST -> {
				float u0 = sprite.getU(this.z0);
				float u1 = sprite.getU(this.z1);
				float v0 = sprite.getV(1 - this.y1);
				float v1 = sprite.getV(1 - this.y0);
				vertex(consumer, pose, this.x1, this.y1, this.z1, u1, v0, color, light, face);
				vertex(consumer, pose, this.x1, this.y0, this.z1, u1, v1, color, light, face);
				vertex(consumer, pose, this.x1, this.y0, this.z0, u0, v1, color, light, face);
				vertex(consumer, pose, this.x1, this.y1, this.z0, u0, v0, color, light, face);
			}
		}
	}

	private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int color, int light, Direction face) {
		// The normal is the face's unit step vector, transformed by the same pose as the position.
		consumer.addVertex(pose, x, y, z)
			.setColor(color)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
	}
}
