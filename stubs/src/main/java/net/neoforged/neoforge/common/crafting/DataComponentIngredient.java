// Stand-in for NeoForge's DataComponentIngredient: only what Servus calls.
package net.neoforged.neoforge.common.crafting;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Matches the stack's item with its data components: all equal (strict) or at least the given ones. */
public final class DataComponentIngredient {
    private DataComponentIngredient() {
    }

    public static Ingredient of(boolean strict, ItemStack stack) {
        ItemStack template = stack.copy();
        return Ingredient.withTest(Ingredient.of(template.getItem()), other -> strict
                ? ItemStack.isSameItemSameComponents(template, other)
                : template.getComponents().keySet().stream()
                        .allMatch(type -> Objects.equals(other.get(type), template.get(type))));
    }
}
