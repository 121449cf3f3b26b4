package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.function.Supplier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A display-only slot: it shows the stack held by its handler and lets the player neither
 * place nor take anything.
 */
public class GhostSlot extends Slot {

  /**
   * The superclass needs a container; this empty one is never used, since every read and write
   * goes through the handler.
   */
  private static final Container NONE = new SimpleContainer(0);

  private final Supplier<ItemSlots> handler;
  private final int index;

  public GhostSlot(Supplier<ItemSlots> handler, int index, int x, int y) {
    super(NONE, index, x, y);
    this.handler = handler;
    this.index = index;
  }

  @Override
  public ItemStack getItem() {
    // With no handler, the slot shows empty and writes are dropped.
    ItemSlots h = handler.get();
    return h == null ? ItemStack.EMPTY : h.getStackInSlot(index);
  }

  @Override
  public void set(ItemStack stack) {
    ItemSlots h = handler.get();
    if (h != null) {
      h.setStackInSlot(index, stack);
    }
    setChanged();
  }

  /**
   * Nothing to notify, because NONE holds no slots.
   */
  @Override
  public void setChanged() {
    // no backing container to notify
  }

  /**
   * Derived from the handler's stack, not from NONE.
   */
  @Override
  public boolean hasItem() {
    return !getItem().isEmpty();
  }

  /**
   * Nothing can ever be taken out; together with mayPlace and mayPickup this keeps the slot
   * display-only.
   */
  @Override
  public ItemStack remove(int amount) {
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

  /** Shows a single-item copy of the given stack, or clears the slot for an empty one. */
  public void setGhost(ItemStack stack) {
    set(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
  }
}
