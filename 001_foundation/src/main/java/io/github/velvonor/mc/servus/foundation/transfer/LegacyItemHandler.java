package io.github.velvonor.mc.servus.foundation.transfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An item handler written in the slot style (getSlots, insertItem, extractItem with a simulate
 * flag) and offered as a transactional {@link ResourceHandler}. A transaction asks the handler
 * in simulation and carries out the real moves once the outermost transaction commits, so an
 * aborted or simulated transaction never touches it.
 */
public abstract class LegacyItemHandler implements ResourceHandler<ItemResource> {
  private final List<Move> pending = new ArrayList<>();
  private final SnapshotJournal<Integer> journal = new SnapshotJournal<>() {
    @Override
    protected Integer createSnapshot() {
      return pending.size();
    }

    @Override
    protected void revertToSnapshot(Integer size) {
      pending.subList(size, pending.size()).clear();
    }

    @Override
    protected void onRootCommit(Integer original) {
      List<Move> moves = new ArrayList<>(pending);
      pending.clear();
      moves.forEach(move -> move.run().run());
    }
  };

  /** A move waiting for the root commit: amount is positive into the slot, negative out of it. */
  private record Move(int index, ItemResource resource, int amount, Runnable run) {}

  // What the waiting moves of this resource already put into (in) or took out of a slot, so one
  // transaction never counts the same room or the same items twice.
  private int waiting(int index, ItemResource resource, boolean in) {
    return pending.stream().filter(m -> m.index() == index && m.resource().equals(resource) && m.amount() > 0 == in)
        .mapToInt(m -> Math.abs(m.amount())).sum();
  }

  public abstract int getSlots();

  public abstract ItemStack getStackInSlot(int slot);

  /** Returns what was not accepted. */
  public abstract ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

  public abstract ItemStack extractItem(int slot, int amount, boolean simulate);

  public int getSlotLimit(int slot) {
    return 64;
  }

  public boolean isItemValid(int slot, ItemStack stack) {
    return true;
  }

  /**
   * Whether a slot keeps what is inserted into it, so a waiting insert of one kind leaves it no
   * room for another. A slot that only passes items on takes any kind after another.
   */
  protected boolean keepsItems(int slot) {
    return true;
  }

  @Override
  public int size() {
    return getSlots();
  }

  @Override
  public ItemResource getResource(int index) {
    return ItemResource.of(getStackInSlot(index));
  }

  @Override
  public long getAmountAsLong(int index) {
    return getStackInSlot(index).getCount();
  }

  @Override
  public long getCapacityAsLong(int index, ItemResource resource) {
    return getSlotLimit(index);
  }

  @Override
  public boolean isValid(int index, ItemResource resource) {
    return isItemValid(index, resource.toStack(1));
  }

  @Override
  public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
    if (resource.isEmpty() || amount <= 0) {
      return 0;
    }
    if (keepsItems(index)
        && pending.stream().anyMatch(m -> m.index() == index && m.amount() > 0 && !m.resource().equals(resource))) {
      return 0;
    }
    int before = waiting(index, resource, true);
    int moved = amount - insertItem(index, resource.toStack(amount + before), true).getCount();
    if (moved > 0) {
      journal.updateSnapshots(transaction);
      pending.add(new Move(index, resource, moved, () -> insertItem(index, resource.toStack(moved), false)));
    }
    return Math.max(moved, 0);
  }

  @Override
  public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
    if (resource.isEmpty() || amount <= 0) {
      return 0;
    }
    int before = waiting(index, resource, false);
    ItemStack offered = extractItem(index, amount + before, true);
    if (offered.isEmpty() || !ItemStack.isSameItemSameComponents(offered, resource.toStack(1))) {
      return 0;
    }
    int moved = Math.min(amount, offered.getCount() - before);
    if (moved <= 0) {
      return 0;
    }
    journal.updateSnapshots(transaction);
    pending.add(new Move(index, resource, -moved, () -> extractItem(index, moved, false)));
    return moved;
  }
}
