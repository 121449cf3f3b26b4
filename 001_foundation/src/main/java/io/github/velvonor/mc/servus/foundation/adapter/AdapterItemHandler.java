package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;

import net.minecraft.world.item.ItemStack;

/**
 * The machine's items through the adapter: slot 0 is the ingredient slot,
 * followed by the machine's output slots in its own order.
 *
 * <p>Output slots can only be extracted from.</p>
 */
public final class AdapterItemHandler extends LegacyItemHandler {
    private final MachineAdapterBlockEntity adapter;

    /**
     * Looks up the machine handlers on every call, so slot contents and count always reflect the
     * current machine.
     */
    AdapterItemHandler(MachineAdapterBlockEntity adapter) {
        this.adapter = adapter;
    }

    private ItemView output() {
        return adapter.machineHandler(MachineProfile.Role.OUTPUT);
    }

    /** The machine's output handler behind a legacy slot, or null. */
    private ItemView outputFor(int slot) {
        if (slot == 0) {
            return null;
        }
        ItemView output = output();
        return output == null || slot - 1 >= output.getSlots() ? null : output;
    }

    @Override
    public int getSlots() {
        ItemView output = output();
        // One ingredient slot plus the outputs. If there is no output handler this is 1, and the
        // count can change between calls.
        return 1 + (output == null ? 0 : output.getSlots());
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (slot == 0) {
            return ItemStack.EMPTY; // ingredients live on the machine's side
        }
        ItemView output = outputFor(slot);
        return output == null ? ItemStack.EMPTY : output.getStackInSlot(slot - 1);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Only slot 0 accepts items. Other slots and empty stacks come back unchanged.
        if (slot != 0 || stack.isEmpty()) {
            return stack;
        }
        // Upkeep is taken first; the rest goes into the machine's ingredients, if it has any.
        ItemStack rest = adapter.receiveUpkeep(stack, simulate);
        if (rest.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemView ingredients = adapter.machineHandler(MachineProfile.Role.INGREDIENTS);
        // simulate is passed to both steps, so a simulated insert changes neither upkeep nor the
        // machine. With no ingredient handler, whatever upkeep left over is refused.
        return ingredients == null ? rest : ingredients.insertItemStacked(rest, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemView output = outputFor(slot);
        return output == null ? ItemStack.EMPTY : output.extractItem(slot - 1, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        // Always 64, regardless of the machine's own slot limits.
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // This only says where inserts may go. An insert into slot 0 can still be refused by
        // upkeep or by the machine.
        return slot == 0;
    }
}
