// Stand-in for NeoForge's FluidStacksResourceHandler: only what Servus calls.
package net.neoforged.neoforge.transfer.fluid;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.NonNullList;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

// Tanks kept as a list of fluid stacks; listeners hear of changes when the outermost transaction commits.
public class FluidStacksResourceHandler implements ResourceHandler<FluidResource> {
    protected final Codec<NonNullList<FluidStack>> codec = FluidStack.OPTIONAL_CODEC.listOf().xmap(list -> {
        NonNullList<FluidStack> copy = NonNullList.withSize(list.size(), FluidStack.EMPTY);
        for (int i = 0; i < list.size(); i++) copy.set(i, list.get(i));
        return copy;
    }, list -> list);
    protected NonNullList<FluidStack> stacks;
    protected int capacity;

    private final SnapshotJournal<List<FluidStack>> journal = new SnapshotJournal<>() {
        @Override
        protected List<FluidStack> createSnapshot() {
            return new ArrayList<>(stacks);
        }

        @Override
        protected void revertToSnapshot(List<FluidStack> snapshot) {
            for (int i = 0; i < snapshot.size(); i++) stacks.set(i, snapshot.get(i));
        }

        @Override
        protected void onRootCommit(List<FluidStack> originalState) {
            for (int i = 0; i < originalState.size(); i++) {
                if (!FluidStack.matches(originalState.get(i), stacks.get(i))) onContentsChanged(i, originalState.get(i));
            }
        }
    };

    public FluidStacksResourceHandler(int size, int capacity) {
        this.stacks = NonNullList.withSize(size, FluidStack.EMPTY);
        this.capacity = capacity;
    }

    protected void onContentsChanged(int index, FluidStack previousContents) {
    }

    protected int getCapacity(int index, FluidResource resource) {
        return capacity;
    }

    public void set(int index, FluidResource resource, int amount) {
        FluidStack previous = stacks.get(index);
        stacks.set(index, resource.isEmpty() || amount <= 0 ? FluidStack.EMPTY : resource.toStack(amount));
        onContentsChanged(index, previous);
    }

    public void serialize(ValueOutput output) {
        output.store("stacks", codec, stacks);
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public FluidResource getResource(int index) {
        return FluidResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getAmount();
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return getCapacity(index, resource);
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return true;
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount just returns 0 here, where NeoForge's stack
        // handlers reject either with an exception before touching the tanks.
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        FluidStack current = stacks.get(index);
        if (!current.isEmpty() && !resource.matches(current)) return 0;
        int inserted = Math.min(amount, getCapacity(index, resource) - current.getAmount());
        if (inserted <= 0) return 0;
        journal.updateSnapshots(transaction);
        stacks.set(index, resource.toStack(current.getAmount() + inserted));
        return inserted;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        FluidStack current = stacks.get(index);
        if (resource.isEmpty() || amount <= 0 || current.isEmpty() || !resource.matches(current)) return 0;
        int extracted = Math.min(amount, current.getAmount());
        journal.updateSnapshots(transaction);
        int left = current.getAmount() - extracted;
        stacks.set(index, left > 0 ? current.copyWithAmount(left) : FluidStack.EMPTY);
        return extracted;
    }
}
