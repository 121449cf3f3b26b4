package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsRecipes;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A 3x3 grid with copper ingots in the corners, glass on the sides, an empty centre and a
 * facadeable block in the bottom middle yields one tank carrying that block as its floor.
 */
public class FluidTankRecipe extends CustomRecipe {

	private static final int SIZE = 3;
	/**
	 * In row-major slot order: 9 - 2 = 7, the bottom middle.
	 */
	private static final int FLOOR_SLOT = SIZE * SIZE - 2;
	/**
	 * 9 / 2 = 4, the centre slot.
	 */
	private static final int CENTRE_SLOT = SIZE * SIZE / 2;

	public static final FluidTankRecipe INSTANCE = new FluidTankRecipe();

	private FluidTankRecipe() {}

	/** The floor the grid calls for, {@code null} when the grid is no tank's shape. */
	public static Block floorOf(CraftingInput input) {
		// Only a full 3x3 grid can match.
		if (input.width() != SIZE || input.height() != SIZE)
			return null;
		Block floor = null;
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			// Slots 0, 2, 6 and 8.
			boolean corner = i == 0 || i == SIZE - 1 || i == SIZE * (SIZE - 1)
				|| i == SIZE * SIZE - 1;
			if (corner) {
				if (!stack.is(Items.COPPER_INGOT))
					return null;
			} else if (i == CENTRE_SLOT) {
				if (!stack.isEmpty())
					return null;
			} else if (i == FLOOR_SLOT) {
				if (!(stack.getItem() instanceof BlockItem blockItem) || !FacadeRecipe.isFacadeable(blockItem.getBlock()))
					return null;
				floor = blockItem.getBlock();
			} else if (!stack.is(Items.GLASS)) {
				// The remaining slots 1, 3 and 5 must be glass.
				return null;
			}
		}
		return floor;
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return floorOf(input) != null;
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		Block floor = floorOf(input);
		// The grid is checked again here, so a grid that no longer fits yields nothing.
		return floor == null ? ItemStack.EMPTY : FluidTankItem.withFloor(floor);
	}

	@Override
	public RecipeSerializer<FluidTankRecipe> getSerializer() {
		return ServusLogisticsRecipes.FLUID_TANK.get();
	}
}
