package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import net.minecraft.world.item.ItemStack;

/**
 * The packet inlet of a formed CPU member: insert only, it lands arriving packets in the master's
 * buffer, and only as many as the buffer's open arrivals of that item still expect.
 */
final class CpuInlet extends LegacyItemHandler {

    private final CpuBlockEntity member;

    CpuInlet(CpuBlockEntity member) {
        this.member = member;
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return stack;
        // Every member feeds the one buffer of its master; without a master nothing lands.
        CpuBlockEntity master = member.master();
        if (master == null) return stack;
        ItemKey key = ItemKey.of(stack);
        int landed = simulate
                ? Math.min(stack.getCount(), master.buffer().expected(key))
                : master.landInBuffer(key, stack.getCount());
        return landed <= 0 ? stack : stack.copyWithCount(stack.getCount() - landed);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    /** Packets land in the master's buffer, so the slot takes any kind after another. */
    @Override
    protected boolean keepsItems(int slot) {
        return false;
    }
}
