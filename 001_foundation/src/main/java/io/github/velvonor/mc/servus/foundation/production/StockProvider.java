package io.github.velvonor.mc.servus.foundation.production;

import net.minecraft.world.item.ItemStack;

/**
 * The read side of a shared stock. {@code count} is how many of a stack are
 * available right now; {@code extract} takes up to {@code amount} of a stack and
 * returns what was actually taken.
 */
public interface StockProvider {

    /**
     * A long, so totals beyond the int range still fit.
     */
    long count(ItemStack stack);

    /**
     * The returned stack may hold fewer than amount; callers go by its count.
     */
    ItemStack extract(ItemStack stack, int amount);
}
