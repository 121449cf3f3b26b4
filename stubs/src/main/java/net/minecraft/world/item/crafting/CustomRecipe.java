// Stand-in for Minecraft's CustomRecipe: only what Servus calls.
package net.minecraft.world.item.crafting;

/** A crafting recipe whose matching and result live in code; its data file names only its type. */
public abstract class CustomRecipe implements CraftingRecipe {
    @Override
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
