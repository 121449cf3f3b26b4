/*
 * Paints a fixed-size fluid tank gauge in a GUI. place sets the top-left corner that render,
 * isHovering and renderTooltip all read. render draws a frame and a dark well, then fills from the
 * bottom in proportion to amount over capacity using the fluid's still sprite and tint.
 * renderTooltip shows the fluid's name and the amount out of capacity while the mouse is over the
 * well.
 */
package io.github.velvonor.mc.servus.foundation.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The machine-screen fluid gauge: a fixed-size, bottom-up fill painted with the
 * fluid's still sprite.
 */
public final class FluidGauge {
	private static final int TILE = 16;

	private final int width;
	private final int height;
	private int x;
	private int y;

	public FluidGauge(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void place(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Paints the frame and the fill; {@code capacity} is the scale of 100%. */
	public void render(GuiGraphicsExtractor graphics, FluidStack fluid, int capacity) {
		graphics.fill(this.x - 1, this.y - 1, this.x + this.width + 1, this.y + this.height + 1, 0xFF373737);
		graphics.fill(this.x, this.y, this.x + this.width, this.y + this.height, 0xFF1E1E1E);
		if (fluid.isEmpty() || capacity <= 0) {
			return;
		}

		// Any stored amount shows at least one pixel.
		int filled = (int) Math.min(this.height, Math.max(1, (long) fluid.getAmount() * this.height / capacity));
		TextureAtlasSprite sprite = FluidSprites.still(fluid);
		int tint = FluidSprites.tint(fluid);

		int top = this.y + this.height - filled;
		graphics.enableScissor(this.x, top, this.x + this.width, this.y + this.height);
		// Tiles step upward 16px from the bottom until one covers the top edge, and the scissor
		// clips the overhang. For example, with y 10, height 50 and filled 20, the top is 40 and
		// tiles land at 44 and 28.
		for (int tileY = this.y + this.height - TILE; tileY > top - TILE; tileY -= TILE) {
			for (int tileX = this.x; tileX < this.x + this.width; tileX += TILE) {
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, tileX, tileY, TILE, TILE, tint);
			}
		}
		graphics.disableScissor();
	}

	public boolean isHovering(double mouseX, double mouseY) {
		return mouseX >= this.x && mouseX < this.x + this.width
			&& mouseY >= this.y && mouseY < this.y + this.height;
	}

	public void renderTooltip(GuiGraphicsExtractor graphics, Font font, FluidStack fluid, int capacity, int mouseX, int mouseY) {
		if (!isHovering(mouseX, mouseY)) {
			return;
		}
		Component name = fluid.isEmpty()
			? Component.translatable("gui.servus_foundation.fluid_gauge.empty")
			: fluid.getHoverName();
		Component amount = Component.literal(fluid.getAmount() + " / " + capacity + " mB");
		graphics.setComponentTooltipForNextFrame(font, List.of(name, amount), mouseX, mouseY);
	}
}
