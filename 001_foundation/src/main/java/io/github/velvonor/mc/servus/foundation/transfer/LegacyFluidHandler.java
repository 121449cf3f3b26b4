package io.github.velvonor.mc.servus.foundation.transfer;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A fluid handler written in the tank style (fill, drain with a simulate flag) and offered as a
 * transactional {@link ResourceHandler}. Like {@link LegacyItemHandler}, a transaction asks in
 * simulation and the real fill or drain runs once the outermost transaction commits.
 */
public abstract class LegacyFluidHandler implements ResourceHandler<FluidResource> {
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

  /** A move waiting for the root commit: amount is positive into the handler, negative out of it. */
  private record Move(FluidResource resource, int amount, Runnable run) {}

  // What the waiting moves of this fluid already put in (in) or took out, so one transaction
  // never counts the same room or the same fluid twice.
  private int waiting(FluidResource resource, boolean in) {
    return pending.stream().filter(m -> m.resource().equals(resource) && m.amount() > 0 == in)
        .mapToInt(m -> Math.abs(m.amount())).sum();
  }

  // The amount plus what waits, kept within an int: callers may ask for Integer.MAX_VALUE.
  private static FluidStack asked(FluidResource resource, int amount, int before) {
    return resource.toStack((int) Math.min(Integer.MAX_VALUE, (long) amount + before));
  }

  public abstract int getTanks();

  public abstract FluidStack getFluidInTank(int tank);

  public abstract int getTankCapacity(int tank);

  /** Returns the amount taken. */
  public abstract int fill(FluidStack stack, boolean simulate);

  public abstract FluidStack drain(FluidStack stack, boolean simulate);

  public abstract FluidStack drain(int maxDrain, boolean simulate);

  public boolean isFluidValid(int tank, FluidStack stack) {
    return true;
  }

  @Override
  public int size() {
    return getTanks();
  }

  @Override
  public FluidResource getResource(int index) {
    return FluidResource.of(getFluidInTank(index));
  }

  @Override
  public long getAmountAsLong(int index) {
    return getFluidInTank(index).getAmount();
  }

  @Override
  public long getCapacityAsLong(int index, FluidResource resource) {
    return getTankCapacity(index);
  }

  @Override
  public boolean isValid(int index, FluidResource resource) {
    return isFluidValid(index, resource.toStack(1));
  }

  /** Fills are not tied to a tank, so any index fills the handler as a whole. */
  @Override
  public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
    return insert(resource, amount, transaction);
  }

  @Override
  public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
    return extract(resource, amount, transaction);
  }

  @Override
  public int insert(FluidResource resource, int amount, TransactionContext transaction) {
    if (resource.isEmpty() || amount <= 0) {
      return 0;
    }
    int before = waiting(resource, true);
    int moved = fill(asked(resource, amount, before), true) - before;
    if (moved > 0) {
      journal.updateSnapshots(transaction);
      pending.add(new Move(resource, moved, () -> fill(resource.toStack(moved), false)));
    }
    return Math.max(moved, 0);
  }

  @Override
  public int extract(FluidResource resource, int amount, TransactionContext transaction) {
    if (resource.isEmpty() || amount <= 0) {
      return 0;
    }
    int before = waiting(resource, false);
    int moved = drain(asked(resource, amount, before), true).getAmount() - before;
    if (moved > 0) {
      journal.updateSnapshots(transaction);
      pending.add(new Move(resource, -moved, () -> drain(resource.toStack(moved), false)));
    }
    return Math.max(moved, 0);
  }
}
