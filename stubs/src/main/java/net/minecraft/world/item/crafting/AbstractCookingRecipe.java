// Stand-in for Minecraft's AbstractCookingRecipe: only what Servus calls.
package net.minecraft.world.item.crafting;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    public abstract int cookingTime();
}
