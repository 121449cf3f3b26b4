/*
 * Declares one supply call per position, stack and amount; exposed as the supplier capability.
 */
package io.github.velvonor.mc.servus.foundation.production;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    int supply(BlockPos pos, ItemStack stack, int amount);
}
