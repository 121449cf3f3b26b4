// Stand-in for Minecraft's RemoteSlot: only what Servus calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

// What the other side is known to hold in one slot.
public interface RemoteSlot {
    RemoteSlot PLACEHOLDER = new RemoteSlot() {
        @Override
        public void force(ItemStack stack) {
        }

        @Override
        public boolean matches(ItemStack stack) {
            return true;
        }
    };

    void force(ItemStack stack);

    boolean matches(ItemStack stack);

    final class Synchronized implements RemoteSlot {
        private ItemStack known = ItemStack.EMPTY;

        @Override
        public void force(ItemStack stack) {
            known = stack.copy();
        }

        @Override
        public boolean matches(ItemStack stack) {
            return ItemStack.matches(known, stack);
        }
    }
}
