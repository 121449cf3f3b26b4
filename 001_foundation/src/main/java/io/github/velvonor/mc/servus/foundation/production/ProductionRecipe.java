/*
 * Holds one production recipe: its id, input stacks, output stacks and a tick count.
 */
package io.github.velvonor.mc.servus.foundation.production;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record ProductionRecipe(Identifier id, List<ItemStack> inputs, List<ItemStack> outputs, int ticks) {

    /**
     * List.copyOf snapshots both lists, so later edits to the caller's lists do not show here; it
     * throws on a null list or element.
     */
    public ProductionRecipe {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }
}
