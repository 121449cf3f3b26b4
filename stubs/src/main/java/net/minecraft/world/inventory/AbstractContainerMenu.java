// Stand-in for Minecraft's AbstractContainerMenu: only what Servus calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<RemoteSlot> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private RemoteSlot remoteCarried = RemoteSlot.PLACEHOLDER;
    private @Nullable ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(synchronizer != null ? synchronizer.createSlot() : RemoteSlot.PLACEHOLDER);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteData.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        this.remoteCarried = synchronizer.createSlot();
        remoteSlots.replaceAll(slot -> synchronizer.createSlot());
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            items.add(stack);
            remoteSlots.get(i).force(stack);
        }
        remoteCarried.force(carried);
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            remoteData.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
    }

    public void broadcastFullState() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        for (DataSlot slot : dataSlots) slot.checkAndClearUpdateFlag();
        sendAllDataToRemote();
    }

    // Sends every slot, the carried stack and every data value that changed since the last send.
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            // Minecraft also tells slot listeners of this change, but this stub has no listeners
            // and only keeps lastSlots.
            if (!ItemStack.matches(lastSlots.get(i), now)) lastSlots.set(i, now.copy());
            if (!remoteSlots.get(i).matches(now)) {
                remoteSlots.get(i).force(now);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        if (!remoteCarried.matches(carried)) {
            remoteCarried.force(carried);
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            dataSlots.get(i).checkAndClearUpdateFlag();
            if (remoteData.get(i) != value) {
                remoteData.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    // What the player still carries goes back to the inventory when the menu closes.
    public void removed(Player player) {
        // Minecraft does this only for a server player and drops the stack when that player is
        // dead or disconnected, while this stub always puts it back in the inventory.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                // Minecraft keeps calling quickMoveStack while it returns a non-empty stack that
                // still matches the slot, but this stub calls it only once.
                if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            }
            case THROW -> {
                if (slotId < 0 || slotId >= slots.size() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int count = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            case SWAP -> swap(slotId, button, player);
        }
    }

    /**
     * Minecraft first lets the slot's item or the carried item override the click, as bundles do,
     * but this stub has no such step.
     */
    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack held = slot.getItem();
        if (held.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (carried.isEmpty()) {
            int count = button == 0 ? held.getCount() : (held.getCount() + 1) / 2;
            slot.tryRemove(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                carried = taken;
                slot.onTake(player, taken);
            });
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(held, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                slot.set(carried);
                carried = held;
            }
        } else if (ItemStack.isSameItemSameComponents(held, carried)) {
            int room = carried.getMaxStackSize() - carried.getCount();
            slot.tryRemove(held.getCount(), room, player).ifPresent(taken -> {
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            });
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInventory = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (fromInventory.isEmpty() && inSlot.isEmpty()) return;
        if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromInventory.isEmpty() && !slot.mayPlace(fromInventory)) return;
        // Minecraft puts part of an oversized stack into the slot and keeps the rest, but this
        // stub cancels the swap.
        if (fromInventory.getCount() > slot.getMaxStackSize(fromInventory)) return;
        inventory.setItem(button, inSlot);
        slot.set(fromInventory);
        if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
    }

    // Merges the stack into slots [start, end), first onto matching stacks, then into empty slots.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack held = slot.getItem();
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(stack, held)) {
                    int room = slot.getMaxStackSize(held) - held.getCount();
                    int count = Math.min(room, stack.getCount());
                    if (count > 0) {
                        stack.shrink(count);
                        slot.setByPlayer(held.copyWithCount(held.getCount() + count));
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int count = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(count));
                moved = true;
            }
        }
        return moved;
    }
}
