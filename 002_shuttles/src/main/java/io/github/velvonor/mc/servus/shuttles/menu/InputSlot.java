/*
 * Input slot of the storage terminal. It writes through a resource handler but accepts items only
 * while its menu reports input open, so neither clicks nor shift-moves can place into it while a
 * remote view is shown.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

class InputSlot extends ResourceHandlerSlot {
    final StorageTerminalMenu menu;

    InputSlot(
            StorageTerminalMenu menu,
            ResourceHandler<ItemResource> handler,
            IndexModifier<ItemResource> modifier,
            int index,
            int x,
            int y
    ) {
        super(handler, modifier, index, x, y);
        this.menu = menu;
    }

    /** Closed while a remote site is in view. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        // The menu's gate is checked first, and the handler slot's own placement rule still
        // applies after it.
        return menu.inputOpen() && super.mayPlace(stack);
    }
}
