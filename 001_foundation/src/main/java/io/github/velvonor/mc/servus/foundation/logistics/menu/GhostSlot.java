package io.github.velvonor.mc.servus.foundation.logistics.menu;

import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.function.Supplier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A ghost slot backed by an {@link ItemSlots} handler instead of a real container.
 * Players cannot place items into it or take them out; contents change only
 * through {@link #set} and {@link #setGhost}.
 */
public class GhostSlot extends Slot {

  /**
   * One shared empty container that satisfies the Slot constructor. Item reads and writes go
   * through the handler instead.
   */
  private static final Container NONE = new SimpleContainer(0);

  private final Supplier<ItemSlots> handler;
  private final int index;

  public GhostSlot(Supplier<ItemSlots> handler, int index, int x, int y) {
    super(NONE, index, x, y); // no backing inventory: hasItem/getItem are overridden
    this.handler = handler;
    this.index = index;
  }

  @Override
  public ItemStack getItem() {
    ItemSlots current = handler.get();
    // A null handler shows as an empty slot, and set then stores nothing.
    return current == null ? ItemStack.EMPTY : current.getStackInSlot(index);
  }

  @Override
  public void set(ItemStack stack) {
    ItemSlots current = handler.get();
    if (current != null) {
      current.setStackInSlot(index, stack);
    }
    this.setChanged();
  }

  @Override
  public void setChanged() {
    // no backing container to notify
  }

  @Override
  public boolean hasItem() {
    return !this.getItem().isEmpty();
  }

  @Override
  public ItemStack remove(int amount) {
    // Always empty, so clicks can never pull a stack out of the slot.
    return ItemStack.EMPTY;
  }

  @Override
  public boolean mayPlace(ItemStack stack) {
    return false;
  }

  @Override
  public boolean mayPickup(Player player) {
    return false;
  }

  /** Set this slot to a single ghost copy of the given stack. */
  public void setGhost(ItemStack stack) {
    // Stores a one-item copy, so the slot never shares the caller's stack or its count.
    this.set(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
  }
}
