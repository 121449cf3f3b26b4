package io.github.velvonor.mc.servus.shuttles.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item together with its data component patch. */
public record ItemKey(Item item, DataComponentPatch components) {

    /**
     * The count is dropped: a key names what a stack is, not how many.
     */
    public static ItemKey of(ItemStack stack) {
        return new ItemKey(stack.getItem(), stack.getComponentsPatch());
    }

    /** The amounts carried by a list of stacks, keyed by item and data components. */
    public static Map<ItemKey, Integer> counts(List<ItemStack> stacks) {
        Map<ItemKey, Integer> counts = new LinkedHashMap<>();
        // Stacks with equal keys add up, in first-seen order. Example: 10 and 5 of one key give
        // 15.
        for (ItemStack stack : stacks) counts.merge(of(stack), stack.getCount(), Integer::sum);
        return counts;
    }

    /** Whether {@code stack} carries the same item and data components. */
    public boolean matches(ItemStack stack) {
        // Empty stacks never match, even a key built from an empty stack.
        return !stack.isEmpty()
                && stack.getItem() == item
                && stack.getComponentsPatch().equals(components);
    }

    /** A stack of this item and data components. */
    public ItemStack stack(int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(components);
        return stack;
    }
}
