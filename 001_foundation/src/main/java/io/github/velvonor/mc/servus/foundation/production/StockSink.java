package io.github.velvonor.mc.servus.foundation.production;

import net.minecraft.world.item.ItemStack;

/**
 * The delivery side of a shared stock: what finished products are handed over
 * to. Counterpart of {@link StockProvider}.
 */
public interface StockSink {

    /** Accepts what it can; returns the remainder it did not take. */
    ItemStack insert(ItemStack stack);
}
