/*
 * Tests ItemSlots and the ItemView wrapper. One two-slot ItemSlots has a limit of 16, refuses
 * diamonds and can block extraction through a flag. Simulated inserts and aborted transactions
 * leave it unchanged, ItemView spreads a stacked insert over both slots, and blocking extractItem
 * blocks the view as well. The second test wraps a LegacyItemHandler whose real calls are
 * recorded, so it can check that moves made inside an open outer transaction reach the handler
 * only on commit.
 */
package io.github.velvonor.mc.servus.foundation.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

class ItemSlotsTest {
    @Test
    void slotsKeepTheirRulesOnBothSidesAndOnlyCommittedMovesStay() {
        List<Integer> changed = new ArrayList<>();
        // A one-element array lets the anonymous subclass read a flag the test changes later.
        boolean[] locked = {false};
        ItemSlots slots = new ItemSlots(2) {
            @Override
            protected void onContentsChanged(int slot) {
                changed.add(slot);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 16;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return !stack.is(Items.DIAMOND);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return locked[0] ? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
            }
        };
        // A simulated insert of 20 into a slot of 16 returns the 4 that do not fit.
        assertEquals(4, slots.insertItem(0, new ItemStack(Items.COAL, 20), true).getCount());
        assertTrue(slots.isEmpty() && changed.isEmpty(), "a simulation changes nothing");
        // The diamond is refused whole, so the single item comes back.
        assertEquals(1, slots.insertItem(1, new ItemStack(Items.DIAMOND), false).getCount());

        ItemView view = new ItemView(slots);
        // 20 coal fill slot 0 to 16 and put 4 into slot 1, so nothing is left over and both slots
        // report a change.
        assertEquals(ItemStack.EMPTY, view.insertItemStacked(new ItemStack(Items.COAL, 20), false));
        assertEquals(List.of(0, 1), changed);
        // The transaction is never committed, so the 16 extracted out of 64 requested go back when
        // it closes.
        try (Transaction tx = Transaction.open(null)) {
            assertEquals(16, slots.extract(0, ItemResource.of(new ItemStack(Items.COAL)), 64, tx));
        }
        assertEquals(16, slots.getStackInSlot(0).getCount(), "an aborted transaction puts it back");

        locked[0] = true;
        // With extractItem blocked, the view also gives nothing; after the flag is cleared, 5 come
        // out.
        assertTrue(view.extractItem(0, 5, false).isEmpty(), "a refusing extractItem also refuses the handler");
        locked[0] = false;
        assertEquals(5, view.extractItem(0, 5, false).getCount());
    }

    @Test
    void aLegacyHandlerIsOnlyTouchedWhenTheOuterTransactionCommits() {
        List<String> real = new ArrayList<>();
        // The fake takes at most 4 per insert, gives back min(amount, 10) on extract, and records
        // only non-simulated calls.
        LegacyItemHandler handler = new LegacyItemHandler() {
            @Override public int getSlots() { return 1; }
            @Override public ItemStack getStackInSlot(int slot) { return new ItemStack(Items.COAL, 10); }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (!simulate) real.add("insert " + stack.getCount());
                return stack.copyWithCount(Math.max(0, stack.getCount() - 4));
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (!simulate) real.add("extract " + amount);
                return new ItemStack(Items.COAL, Math.min(amount, 10));
            }
        };
        ItemView view = new ItemView(handler);
        // A simulated insert of 10 returns the 6 the fake did not take, and nothing is recorded.
        assertEquals(6, view.insertItem(0, new ItemStack(Items.COAL, 10), true).getCount());
        try (Transaction outer = Transaction.open(null)) {
            // The view reports 3 extracted while the outer transaction is open, but the handler
            // has not been called.
            assertEquals(3, view.extractItem(0, 3, false).getCount());
            assertTrue(real.isEmpty(), "nothing happens before the outer commit");
        }
        assertTrue(real.isEmpty(), "an aborted outer transaction drops the move");
        // With no outer transaction the insert runs at once, and the handler is called with 4, the
        // amount it accepts.
        view.insertItem(0, new ItemStack(Items.COAL, 10), false);
        assertEquals(List.of("insert 4"), real);
    }
}
