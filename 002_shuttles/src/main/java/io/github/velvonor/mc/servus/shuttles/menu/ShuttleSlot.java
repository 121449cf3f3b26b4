/*
 * Holds the shuttle in the workshop menu's shuttle slot, limited to one shuttle item. Placing and
 * taking are both refused while the owning menu reports a hand build. The menu is asked on every
 * check, so on the client the lock follows the synced building flag as soon as it arrives.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/** The shuttle slot; holds a single shuttle and is locked while building. */
class ShuttleSlot extends ResourceHandlerSlot {
    final ShuttleWorkshopMenu menu;

    ShuttleSlot(ShuttleWorkshopMenu menu, ResourceHandler<ItemResource> resourceHandler, IndexModifier<ItemResource> indexModifier, int index, int x, int y) {
        super(resourceHandler, indexModifier, index, x, y);
        this.menu = menu;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Only items that ShuttleItem recognises as shuttles are accepted; other items must go to
        // the supply or install slots.
        return !menu.building() && ShuttleItem.isShuttle(stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        return !menu.building() && super.mayPickup(player);
    }

    @Override
    public int getMaxStackSize() {
        // Returns one as this slot's own limit, so the slot holds a single shuttle at a time.
        return 1;
    }
}
