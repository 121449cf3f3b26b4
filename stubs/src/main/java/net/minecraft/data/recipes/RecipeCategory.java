// Stand-in for Minecraft's RecipeCategory: only what Servus calls.
package net.minecraft.data.recipes;

import net.minecraft.world.item.crafting.CraftingBookCategory;

/**
 * Only five categories. Minecraft also has COMBAT, FOOD, BREWING and TRANSPORTATION.
 */
public enum RecipeCategory {
    BUILDING_BLOCKS("building_blocks"),
    DECORATIONS("decorations"),
    REDSTONE("redstone"),
    TOOLS("tools"),
    MISC("misc");

    private final String folderName;

    RecipeCategory(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    CraftingBookCategory craftingBookCategory() {
        return switch (this) {
            case BUILDING_BLOCKS -> CraftingBookCategory.BUILDING;
            case REDSTONE -> CraftingBookCategory.REDSTONE;
            case TOOLS -> CraftingBookCategory.EQUIPMENT;
            default -> CraftingBookCategory.MISC;
        };
    }
}
