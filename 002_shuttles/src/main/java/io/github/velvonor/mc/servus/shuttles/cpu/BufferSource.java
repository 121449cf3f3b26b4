/*
 * Presents one item type from one order's buffer in the CPU master as a single unbounded slot.
 * Reading the slot reports how many are buffered, extraction withdraws from the buffer, and
 * insertion deposits back into it. Every call is passed to the master with this handler's order id
 * and key.
 */
package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import net.minecraft.world.item.ItemStack;

/**
 * A single-slot handler that pretends to hold exactly one item of an order's buffer, with as many as the buffer
 * holds, and turns pulls and pushes into buffer withdrawals and deposits.
 */
final class BufferSource extends LegacyItemHandler {

    private final CpuBlockEntity master;
    private final int orderId;
    private final ItemKey key;
    private final boolean leaving;

    BufferSource(CpuBlockEntity master, int orderId, ItemKey key, boolean leaving) {
        this.master = master;
        this.orderId = orderId;
        this.key = key;
        this.leaving = leaving;
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // A simulated withdrawal of Integer.MAX_VALUE asks the master for the whole held count
        // without removing anything. The count can exceed a normal stack size, which the unbounded
        // slot limit allows.
        int held = master.takeFromBuffer(orderId, key, Integer.MAX_VALUE, true);
        return held <= 0 ? ItemStack.EMPTY : key.stack(held);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // An empty or non-matching stack comes back whole, meaning nothing was accepted.
        if (stack.isEmpty() || !key.matches(stack)) return stack;
        // A matching stack is always accepted in full, and the leaving flag goes to the master
        // with the deposit.
        if (!simulate) master.returnToBuffer(orderId, key, stack.getCount(), leaving);
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int taken = master.takeFromBuffer(orderId, key, amount, simulate);
        return taken <= 0 ? ItemStack.EMPTY : key.stack(taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }
}
