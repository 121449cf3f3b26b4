// Stand-in for NeoForge's ItemUtil: only what Servus calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class ItemUtil {
    private ItemUtil() {
    }

    public static ItemStack getStack(ResourceHandler<ItemResource> handler, int index) {
        ItemResource resource = handler.getResource(index);
        return resource.isEmpty() ? ItemStack.EMPTY : resource.toStack(handler.getAmountAsInt(index));
    }

    public static ItemStack insertItemReturnRemaining(ResourceHandler<ItemResource> handler, int index, ItemStack stack,
                                                      boolean simulate, @Nullable TransactionContext transaction) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        try (Transaction tx = Transaction.open(transaction)) {
            int inserted = handler.insert(index, ItemResource.of(stack), stack.getCount(), tx);
            if (!simulate) tx.commit();
            return remaining(stack, inserted);
        }
    }

    public static ItemStack insertItemReturnRemaining(ResourceHandler<ItemResource> handler, ItemStack stack,
                                                      boolean simulate, @Nullable TransactionContext transaction) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        try (Transaction tx = Transaction.open(transaction)) {
            int inserted = handler.insert(ItemResource.of(stack), stack.getCount(), tx);
            if (!simulate) tx.commit();
            return remaining(stack, inserted);
        }
    }

    private static ItemStack remaining(ItemStack stack, int inserted) {
        int left = stack.getCount() - inserted;
        return left <= 0 ? ItemStack.EMPTY : stack.copyWithCount(left);
    }
}
