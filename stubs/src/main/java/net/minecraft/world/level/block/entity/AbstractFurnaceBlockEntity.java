// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only what Servus calls.
// Slots: 0 input, 1 fuel, 2 result; cooks smelting recipes on a server ticker.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private int litTime;
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    // A different input starts cooking afresh.
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot == 0 && !ItemStack.isSameItemSameComponents(getItem(0), stack)) cookingProgress = 0;
        super.setItem(slot, stack);
    }

    // Lights one fuel item only when the input has a recipe whose result fits slot 2, then cooks one input every
    // cookingtime ticks; without fire or a recipe the progress is lost.
    public void tick(ServerLevel level) {
        if (litTime > 0) litTime--;
        ItemStack input = getItem(0);
        SingleRecipeInput recipeInput = new SingleRecipeInput(input);
        AbstractCookingRecipe recipe = level.recipeAccess().getRecipeFor(RecipeType.SMELTING, recipeInput, level)
                .map(RecipeHolder::value).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(recipeInput);
        ItemStack output = getItem(2);
        boolean fits = !result.isEmpty() && (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= output.getMaxStackSize());
        if (litTime == 0 && fits) {
            ItemStack fuel = getItem(1);
            litTime = level.fuelValues().burnDuration(fuel);
            if (litTime > 0) {
                ItemStackTemplate remainder = fuel.getCraftingRemainder();
                setItem(1, fuel.getCount() == 1 && remainder != null ? remainder.create() : fuel.copyWithCount(fuel.getCount() - 1));
            }
        }
        if (litTime == 0 || !fits) {
            cookingProgress = 0;
        } else if (++cookingProgress >= recipe.cookingTime()) {
            cookingProgress = 0;
            setItem(2, output.isEmpty() ? result : output.copyWithCount(output.getCount() + result.getCount()));
            setItem(0, input.copyWithCount(input.getCount() - 1));
        }
    }
}
