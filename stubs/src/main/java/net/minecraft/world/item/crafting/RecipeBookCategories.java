// Stand-in for Minecraft's RecipeBookCategories: only what Servus calls.
package net.minecraft.world.item.crafting;

/**
 * Minecraft registers each category in a registry; these are plain unregistered objects.
 */
public final class RecipeBookCategories {
    public static final RecipeBookCategory CRAFTING_BUILDING_BLOCKS = new RecipeBookCategory("crafting_building_blocks");
    public static final RecipeBookCategory CRAFTING_REDSTONE = new RecipeBookCategory("crafting_redstone");
    public static final RecipeBookCategory CRAFTING_EQUIPMENT = new RecipeBookCategory("crafting_equipment");
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory("crafting_misc");
    public static final RecipeBookCategory FURNACE_MISC = new RecipeBookCategory("furnace_misc");

    private RecipeBookCategories() {
    }
}
