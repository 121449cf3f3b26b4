package io.github.velvonor.mc.servus.foundation.transfer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/** Slot-style calls (simulate flag, returned stacks) over an item {@link ResourceHandler}. */
public final class ItemView {
  private final ResourceHandler<ItemResource> handler;

  public ItemView(ResourceHandler<ItemResource> handler) {
    this.handler = handler;
  }

  /** Null for a null handler, so a missing capability stays a null view. */
  public static @Nullable ItemView of(@Nullable ResourceHandler<ItemResource> handler) {
    return handler == null ? null : new ItemView(handler);
  }

  public ResourceHandler<ItemResource> handler() {
    return handler;
  }

  public int getSlots() {
    return handler.size();
  }

  public ItemStack getStackInSlot(int slot) {
    return Transfer.stackInSlot(handler, slot);
  }

  /** Returns what was not accepted. */
  public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
    return Transfer.insertItem(handler, slot, stack, simulate);
  }

  public ItemStack insertItem(ItemStack stack, boolean simulate) {
    return Transfer.insertItem(handler, stack, simulate);
  }

  public ItemStack insertItemStacked(ItemStack stack, boolean simulate) {
    return Transfer.insertItemStacked(handler, stack, simulate);
  }

  public ItemStack extractItem(int slot, int amount, boolean simulate) {
    return Transfer.extractItem(handler, slot, amount, simulate);
  }
}
