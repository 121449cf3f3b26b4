// Stand-in for Minecraft's Slot: only what Servus calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    // Takes up to count when the player may pick up from this slot.
    public Optional<ItemStack> tryRemove(int count, int max, Player player) {
        // Minecraft also refuses a partial take from a slot the player may not modify, but this
        // stub skips that check.
        if (!mayPickup(player)) return Optional.empty();
        ItemStack taken = remove(Math.min(count, max));
        return taken.isEmpty() ? Optional.empty() : Optional.of(taken);
    }

    public ItemStack safeTake(int count, int max, Player player) {
        Optional<ItemStack> taken = tryRemove(count, max, player);
        taken.ifPresent(stack -> onTake(player, stack));
        return taken.orElse(ItemStack.EMPTY);
    }

    public ItemStack safeInsert(ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }

    // Puts up to amount of the stack in and returns what the caller keeps.
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack held = getItem();
        int moved = Math.min(Math.min(amount, stack.getCount()), getMaxStackSize(stack) - held.getCount());
        if (moved <= 0) return stack;
        if (held.isEmpty()) {
            setByPlayer(stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(held, stack)) {
            stack.shrink(moved);
            ItemStack grown = held.copyWithCount(held.getCount() + moved);
            setByPlayer(grown);
        } else {
            return stack;
        }
        return stack;
    }
}
