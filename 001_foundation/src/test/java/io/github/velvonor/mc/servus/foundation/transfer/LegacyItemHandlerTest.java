/*
 * Checks that LegacyItemHandler's transactional insert counts earlier inserts within the same
 * transaction and changes the slots only on commit. The legacy handler passes every call to an
 * ItemSlots of one slot with a limit of 4. Stone is inserted 3 and then 3 again, and dirt is tried
 * once; the slot stays empty until the transaction commits.
 */
package io.github.velvonor.mc.servus.foundation.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

class LegacyItemHandlerTest {
    @Test
    void oneTransactionNeverCountsTheSameRoomTwiceAndMovesOnlyOnCommit() {
        // One slot with a limit of 4 makes the second insert of 3 run into the first.
        ItemSlots slots = new ItemSlots(1) {
            @Override
            public int getSlotLimit(int slot) {
                return 4;
            }
        };
        LegacyItemHandler legacy = new LegacyItemHandler() {
            @Override
            public int getSlots() {
                return slots.getSlots();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return slots.getStackInSlot(slot);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return slots.insertItem(slot, stack, simulate);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return slots.extractItem(slot, amount, simulate);
            }
        };
        ItemResource stone = ItemResource.of(new ItemStack(Items.STONE));
        try (Transaction transaction = Transaction.open(null)) {
            // 3 fit, then only 4 - 3 = 1 more.
            assertEquals(3, legacy.insert(0, stone, 3, transaction));
            assertEquals(1, legacy.insert(0, stone, 3, transaction));
            // The slot already holds stone within the transaction, so dirt is refused even though
            // the real slot is still empty.
            assertEquals(0, legacy.insert(0, ItemResource.of(new ItemStack(Items.DIRT)), 1, transaction));
            assertEquals(0, slots.getStackInSlot(0).getCount());
            transaction.commit();
        }
        assertEquals(4, slots.getStackInSlot(0).getCount());
    }
}
