// Stand-in for Minecraft's Inventory: only what Servus calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

// Slots 0-8 hotbar, 9-35 main, 36-39 feet/legs/chest/head, 40 off hand.
public class Inventory implements Container {
    private static final int INVENTORY_SIZE = 36;
    private static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    int slotFor(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> SLOT_OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return getItem(slot).split(amount);
    }

    @Override
    public void setChanged() {
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack held : items) {
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return true;
        }
        return false;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack held = items.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return i;
        }
        return -1;
    }

    // Stacks onto matching slots first, then fills empty ones; the stack shrinks by what went in.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Scans slots 0 to 35 from the start; vanilla first tries the selected slot and the off
        // hand.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack held = items.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(held) - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(getMaxStackSize(stack)));
            }
        }
        return stack.getCount() < before;
    }

    // What does not fit is dropped at the player's feet.
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack.copy(), false);
        stack.setCount(0);
    }
}
