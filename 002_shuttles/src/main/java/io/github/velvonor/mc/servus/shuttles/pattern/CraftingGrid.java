package io.github.velvonor.mc.servus.shuttles.pattern;

import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** The 3×3 vanilla crafting grid: recipe matching and recipe templates. */
public final class CraftingGrid {
    public static final int GRID = 9;

    private CraftingGrid() {}

    /** The crafting recipe matching a 3×3 {@code template}, or empty. A fully
     * empty grid never matches. */
    public static Optional<RecipeHolder<CraftingRecipe>> match(Level level, List<ItemStack> template) {
        // Checked before the lookup so an all-empty grid never reaches recipe matching.
        if (template.stream().allMatch(ItemStack::isEmpty)) {
            return Optional.empty();
        }
        // Expects exactly nine cells, row-major.
        return ServusRecipes.craftingFor(level, CraftingInput.of(3, 3, template));
    }

    /** Comma-joined {@code count name} lines for a grid or shortage display. */
    public static MutableComponent stacks(List<ItemStack> stacks) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < stacks.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            // Each entry is the count, a space, then the hover name, e.g. "2 Stick, 1 Oak Planks".
            out.append(stacks.get(i).getCount() + " ").append(stacks.get(i).getHoverName());
        }
        return out;
    }

    /** The recipe's item-only 3×3 grid template (each cell one item, count 1,
     * {@code EMPTY} where none), positioned by its shape. Empty for a
     * non-crafting or unknown id. */
    public static Optional<List<ItemStack>> templateOf(Level level, Identifier id) {
        Optional<RecipeHolder<?>> held = ServusRecipes.byId(level, id);
        if (held.isEmpty() || !(held.get().value() instanceof CraftingRecipe recipe)) {
            return Optional.empty();
        }
        List<ItemStack> grid = new ArrayList<>(GRID);
        for (int cell = 0; cell < GRID; cell++) {
            grid.add(ItemStack.EMPTY);
        }
        // Non-shaped recipes are laid out as width 3, so their ingredients fill the grid row-major
        // in list order.
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        List<Optional<Ingredient>> ingredients = ServusRecipes.gridIngredients(recipe);
        for (int i = 0; i < ingredients.size() && i < GRID; i++) {
            // An ingredient with no resolvable item leaves its cell EMPTY.
            ItemStack stack = ingredients.get(i).map(ServusRecipes::firstItem).orElse(ItemStack.EMPTY);
            if (stack.isEmpty()) {
                continue;
            }
            // Maps a narrower shape onto the 3-wide grid. For width 2, ingredient 3 is row 1,
            // column 1: (3 / 2) * 3 + 3 % 2 = cell 4.
            int cell = width == 3 ? i : (i / width) * 3 + (i % width);
            // Cells that fall past the nine-cell grid are dropped.
            if (cell < GRID) {
                grid.set(cell, stack.copyWithCount(1));
            }
        }
        return Optional.of(grid);
    }
}
