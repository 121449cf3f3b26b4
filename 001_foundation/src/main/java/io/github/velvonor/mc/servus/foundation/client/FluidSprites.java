package io.github.velvonor.mc.servus.foundation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Looks up which still texture and tint a fluid wears, through the
 * {@link FluidModel} of its default state.
 */
public final class FluidSprites {
	private FluidSprites() {
	}

	/**
	 * Always the default still state, whatever the stack holds.
	 */
	private static FluidModel model(FluidStack fluid) {
		return Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid.getFluid().defaultFluidState());
	}

	public static TextureAtlasSprite still(FluidStack fluid) {
		return model(fluid).stillMaterial().sprite();
	}

	/** The tint for a fluid at a world position, ARGB with alpha forced opaque. */
	public static int tint(BlockAndTintGetter level, BlockPos pos, FluidStack fluid) {
		FluidTintSource source = model(fluid).fluidTintSource();
		if (source == null) {
			// No tint source means opaque white, leaving the sprite's colours as they are.
			return 0xFFFFFFFF;
		}
		FluidState fluidState = fluid.getFluid().defaultFluidState();
		// The source also gets the block form of the fluid state.
		return Argb.opaque(source.colorInWorld(fluidState, fluidState.createLegacyBlock(), level, pos));
	}

	/** The tint with no world around it, for GUI painting. */
	public static int tint(FluidStack fluid) {
		FluidTintSource source = model(fluid).fluidTintSource();
		return source == null ? 0xFFFFFFFF : Argb.opaque(source.colorAsStack(fluid));
	}
}
