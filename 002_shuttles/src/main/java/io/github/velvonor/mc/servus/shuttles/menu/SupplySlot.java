/*
 * Holds one build supply in the workshop menu. It accepts anything except a shuttle, and refuses
 * both placing and taking while the owning menu reports a hand build.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/** A build-supply slot; takes anything but shuttles and is locked while building. */
class SupplySlot extends ResourceHandlerSlot {
    final ShuttleWorkshopMenu menu;

    SupplySlot(ShuttleWorkshopMenu menu, ResourceHandler<ItemResource> resourceHandler, IndexModifier<ItemResource> indexModifier, int index, int x, int y) {
        super(resourceHandler, indexModifier, index, x, y);
        this.menu = menu;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Shuttles are kept out so they can only land in the shuttle slot, which quickMoveStack
        // also routes them to.
        return !menu.building() && !ShuttleItem.isShuttle(stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        // Both the build lock and the handler slot's own pickup rule must allow the take.
        return !menu.building() && super.mayPickup(player);
    }
}
