// Stand-in for Minecraft's AbstractCookingRecipe: only what Servus calls.
// One ingredient cooked into a result in a number of ticks.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    final Ingredient ingredient;
    final ItemStackTemplate result;
    private final int cookingTime;

    protected AbstractCookingRecipe(Ingredient ingredient, ItemStackTemplate result, int cookingTime) {
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    public int cookingTime() {
        return cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        return result.create();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(List.of(ingredient));
    }
}
