package io.github.velvonor.mc.servus.foundation.logistics.duct;

import io.github.velvonor.mc.servus.foundation.logistics.network.ItemChannelNetwork;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/**
 * An item line's side as a handler: it holds nothing and cannot be extracted from, but routes
 * inserted items into the line's network when the side's mode allows insertion.
 */
public final class DuctItemHandler extends LegacyItemHandler {
    private final UtilityDuctBlockEntity duct;
    private final Direction side;

    DuctItemHandler(UtilityDuctBlockEntity duct, Direction side) {
        this.duct = duct;
        this.side = side;
    }

    /** A single slot that always reads empty, so the duct never reports or yields items. */
    @Override public int getSlots() { return 1; }
    @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
    @Override public int getSlotLimit(int slot) { return 64; }
    /** Items inserted are routed on, so the slot takes any kind after another. */
    @Override protected boolean keepsItems(int slot) { return false; }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return duct.filterAllows(side, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Empty stacks, a duct without an item line, a side whose mode forbids insertion or a
        // stack the side's filter refuses come back whole.
        if (stack.isEmpty() || !duct.has(Line.ITEM) || !duct.mode(Line.ITEM, side).allowsInsert()
                || !duct.filterAllows(side, stack)) {
            return stack;
        }
        Optional<ItemChannelNetwork> items = duct.network(Line.ITEM);
        if (items.isEmpty()) return stack;
        // Attributed to the neighbouring block on this side, so nothing is routed back into it,
        // and routed on this side's channel.
        return items.get().route(stack, duct.getBlockPos().relative(side), duct.channel(Line.ITEM, side), simulate);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
}
