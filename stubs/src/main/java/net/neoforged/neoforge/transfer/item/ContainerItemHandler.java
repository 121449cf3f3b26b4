// Stand-in for NeoForge's item handler over a vanilla Container: only what the vanilla block capabilities need.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

// Some slots of a container, by index; an abort puts the old stacks back, the outermost commit marks it changed.
public class ContainerItemHandler implements ResourceHandler<ItemResource> {
    private final Container container;
    private final int[] slots;
    private final BiPredicate<Integer, ItemResource> canPlace;
    private final boolean canTake;

    private final SnapshotJournal<List<ItemStack>> journal = new SnapshotJournal<>() {
        @Override
        protected List<ItemStack> createSnapshot() {
            List<ItemStack> copy = new ArrayList<>();
            for (int slot : slots) copy.add(container.getItem(slot).copy());
            return copy;
        }

        @Override
        protected void revertToSnapshot(List<ItemStack> snapshot) {
            for (int i = 0; i < slots.length; i++) container.setItem(slots[i], snapshot.get(i));
        }

        @Override
        protected void onRootCommit(List<ItemStack> originalState) {
            container.setChanged();
        }
    };

    public ContainerItemHandler(Container container, int[] slots, BiPredicate<Integer, ItemResource> canPlace, boolean canTake) {
        this.container = container;
        this.slots = slots;
        this.canPlace = canPlace;
        this.canTake = canTake;
    }

    public static ContainerItemHandler of(Container container) {
        int[] slots = new int[container.getContainerSize()];
        for (int i = 0; i < slots.length; i++) slots[i] = i;
        // Every slot accepts any item here, while NeoForge's wrapper over a vanilla container asks
        // the container's own canPlaceItem for each slot.
        return new ContainerItemHandler(container, slots, (slot, resource) -> true, true);
    }

    @Override
    public int size() {
        return slots.length;
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(slots[index]));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(slots[index]).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack(1));
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return canPlace.test(slots[index], resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount returns 0 here instead of throwing as NeoForge
        // does.
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        ItemStack current = container.getItem(slots[index]);
        if (!current.isEmpty() && !ItemResource.of(current).equals(resource)) return 0;
        int inserted = Math.min(amount, (int) getCapacityAsLong(index, resource) - current.getCount());
        if (inserted <= 0) return 0;
        journal.updateSnapshots(transaction);
        container.setItem(slots[index], resource.toStack(current.getCount() + inserted));
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack current = container.getItem(slots[index]);
        if (!canTake || resource.isEmpty() || amount <= 0 || current.isEmpty() || !ItemResource.of(current).equals(resource)) return 0;
        int extracted = Math.min(amount, current.getCount());
        journal.updateSnapshots(transaction);
        int left = current.getCount() - extracted;
        container.setItem(slots[index], left > 0 ? current.copyWithCount(left) : ItemStack.EMPTY);
        return extracted;
    }
}
