/*
 * Take-only terminal output slot over a resource handler. Items can be removed, but mayPlace
 * refuses every stack, so neither clicks nor vanilla moveItemStackTo can insert into it.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

class OutputSlot extends ResourceHandlerSlot {
    OutputSlot(ResourceHandler<ItemResource> handler, IndexModifier<ItemResource> modifier, int index, int x, int y) {
        super(handler, modifier, index, x, y);
    }

    /** Take-only: nothing may be placed here. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }
}
