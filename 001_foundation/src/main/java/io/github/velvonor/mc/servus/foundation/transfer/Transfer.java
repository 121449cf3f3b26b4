/*
 * Wraps NeoForge's transactional resource handlers in calls shaped like older stack-returning
 * ones, with a simulate flag. Most item, fluid and energy calls go through run: it opens a
 * transaction nested in whatever transaction is open, performs the handler operation, and commits
 * only for real moves. The slot insertItem overloads and the container helpers do not use run.
 * They hand current() straight to the library, so their changes belong to the caller's open
 * transaction, if there is one. The container helpers work on a one-item copy held in a one-slot
 * ItemSlots, so the caller's stack never changes.
 */
package io.github.velvonor.mc.servus.foundation.transfer;

import java.util.function.ToIntFunction;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemUtil;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class Transfer {

  private Transfer() {
  }

  // the currently open transaction, if any
  @Nullable
  public static TransactionContext current() {
    return Transaction.getCurrentOpenedTransaction();
  }

  // opens a transaction nested in the current one, or a root one if none is open
  public static Transaction open() {
    return Transaction.open(current());
  }

  // runs the action in its own transaction and commits it only when not simulating
  public static int run(boolean simulate, ToIntFunction<Transaction> action) {
    try (var tx = open()) {
      // Closing the try-with-resources without a commit rolls the transaction back. A simulated
      // call therefore reports the amount as if it had moved, but leaves every handler as it was.
      int result = action.applyAsInt(tx);
      if (!simulate) {
        tx.commit();
      }
      return result;
    }
  }


  // item features
  public static ItemStack stackInSlot(ResourceHandler<ItemResource> handler, int slot) {
    return ItemUtil.getStack(handler, slot);
  }

  public static ItemStack insertItem(ResourceHandler<ItemResource> handler, int slot, ItemStack stack, boolean simulate) {
    // Unlike the run-based methods, these pass the currently open transaction, which may be null,
    // directly to ItemUtil and open none of their own.
    return ItemUtil.insertItemReturnRemaining(handler, slot, stack, simulate, current());
  }

  public static ItemStack insertItem(ResourceHandler<ItemResource> handler, ItemStack stack, boolean simulate) {
    return ItemUtil.insertItemReturnRemaining(handler, stack, simulate, current());
  }

  // inserts the stack, stacking onto matching slots first; returns what is left over
  public static ItemStack insertItemStacked(ResourceHandler<ItemResource> handler, ItemStack stack, boolean simulate) {
    // An empty stack returns at once, without opening a transaction.
    if (stack.isEmpty()) return ItemStack.EMPTY;
    int inserted = run(simulate, tx -> ResourceHandlerUtil.insertStacking(handler, ItemResource.of(stack), stack.getCount(), tx));
    int left = stack.getCount() - inserted;
    // A copy is returned and the input stack is not changed. For example, with 64 items offered
    // and 40 inserted, the result is a copy of the stack with count 24.
    return left <= 0 ? ItemStack.EMPTY : stack.copyWithCount(left);
  }

  public static ItemStack extractItem(ResourceHandler<ItemResource> handler, int slot, int amount, boolean simulate) {
    // The resource is read before the transaction opens. An empty slot or a non-positive amount
    // returns EMPTY without touching the handler.
    ItemResource resource = handler.getResource(slot);
    if (resource.isEmpty() || amount <= 0) return ItemStack.EMPTY;

    int extracted = run(simulate, tx -> handler.extract(slot, resource, amount, tx));
    // The result is sized by what the handler reports. Asking for 64 from a slot holding 10 can
    // give a stack of at most 10.
    return extracted <= 0 ? ItemStack.EMPTY : resource.toStack(extracted);
  }

  public static int extractItem(ResourceHandler<ItemResource> handler, ItemResource resource, int amount, boolean simulate) {
    if (resource.isEmpty() || amount <= 0) return 0;
    return run(simulate, tx -> handler.extract(resource, amount, tx));
  }


  // fluid features
  public static FluidStack fluidInTank(ResourceHandler<FluidResource> handler, int tank) {
    FluidResource resource = handler.getResource(tank);
    return resource.isEmpty() ? FluidStack.EMPTY : resource.toStack(handler.getAmountAsInt(tank));
  }

  public static int fill(ResourceHandler<FluidResource> handler, FluidStack stack, boolean simulate) {
    if (stack.isEmpty()) return 0;
    return run(simulate, tx -> handler.insert(FluidResource.of(stack), stack.getAmount(), tx));
  }

  // drains up to the stack's amount of the stack's fluid
  public static FluidStack drain(ResourceHandler<FluidResource> handler, FluidStack stack, boolean simulate) {
    if (stack.isEmpty()) return FluidStack.EMPTY;
    FluidResource resource = FluidResource.of(stack);
    // This uses the handler-wide extract, keyed by fluid, so it can take from any tank holding
    // that fluid.
    int drained = run(simulate, tx -> handler.extract(resource, stack.getAmount(), tx));
    return drained <= 0 ? FluidStack.EMPTY : resource.toStack(drained);
  }

  // amount shape of drain, drains the first non-empty tank up to amount
  public static FluidStack drain(ResourceHandler<FluidResource> handler, int maxDrain, boolean simulate) {
    if (maxDrain <= 0) return FluidStack.EMPTY;
    // Tanks are tried in index order. A tank that holds fluid but yields nothing falls through to
    // the next one. The inner drain requests maxDrain of that tank's fluid across the whole
    // handler, not from that tank alone.
    for (int tank = 0; tank < handler.size(); tank++) {
      FluidResource resource = handler.getResource(tank);
      if (!resource.isEmpty() && handler.getAmountAsLong(tank) > 0) {
        FluidStack drained = drain(handler, resource.toStack(maxDrain), simulate);
        if (!drained.isEmpty()) return drained;
      }
    }
    return FluidStack.EMPTY;
  }


  // energy features
  public static int receiveEnergy(EnergyHandler handler, int amount, boolean simulate) {
    // Non-positive amounts return 0 without opening a transaction. The same holds for
    // extractEnergy.
    if (amount <= 0) return 0;
    return run(simulate, tx -> handler.insert(amount, tx));
  }

  public static int extractEnergy(EnergyHandler handler, int amount, boolean simulate) {
    if (amount <= 0) return 0;
    return run(simulate, tx -> handler.extract(amount, tx));
  }


  // fills or empties one container item; returns the resulting container, or empty if nothing moved
  public static ItemStack fillContainer(ItemStack container, ResourceHandler<FluidResource> source) {
    return moveWithContainer(container, source, true);
  }

  public static ItemStack emptyContainer(ItemStack container, ResourceHandler<FluidResource> destination) {
    return moveWithContainer(container, destination, false);
  }

  private static ItemStack moveWithContainer(ItemStack container, ResourceHandler<FluidResource> handler, boolean fill) {
    ItemSlots slot = new ItemSlots(1);
    // Only a single item is copied into the scratch slot, so one container moves fluid even when
    // the caller holds a stack of several.
    slot.setStackInSlot(0, container.copyWithCount(1));

    // The capability is looked up through ItemAccess on the slot, so an item that changes as it
    // fills or empties is written back into slot 0.
    ResourceHandler<FluidResource> item = ItemAccess.forHandlerIndex(slot, 0).getCapability(Capabilities.Fluid.ITEM);
    if (item == null) return ItemStack.EMPTY;

    // The filter accepts every fluid and the limit is Integer.MAX_VALUE, so the first movable
    // fluid moves as much as it can. A non-null result from moveFirst counts as a move.
    boolean moved = fill
      ? ResourceHandlerUtil.moveFirst(handler, item, fluid -> true, Integer.MAX_VALUE, current()) != null
      : ResourceHandlerUtil.moveFirst(item, handler, fluid -> true, Integer.MAX_VALUE, current()) != null;

    // The slot contents are copied out; when nothing moved, EMPTY is returned instead of the
    // unchanged container.
    return moved ? slot.getStackInSlot(0).copy() : ItemStack.EMPTY;
  }

  public static boolean isFluidContainer(ItemStack stack) {
    return !stack.isEmpty() && ItemAccess.forStack(stack).getCapability(Capabilities.Fluid.ITEM) != null;
  }

}
