/*
 * Keeps a fixed row of item stacks and offers it two ways: as a transactional handler whose insert
 * and extract snapshot the row through a journal before each write, and as slot-style calls that
 * run one handler call through Transfer.run with the simulate flag. On the outermost commit the
 * journal compares every slot with its snapshot and calls onContentsChanged for each slot that
 * differs, while setStackInSlot calls it at once. The row persists either as a child of a
 * ValueOutput or as a CompoundTag that also stores its size.
 */
package io.github.velvonor.mc.servus.foundation.transfer;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * A fixed row of item stacks: a transactional {@link ResourceHandler} for the capability side and
 * the slot-style calls (insertItem, extractItem, simulate flag) for the block's own code.
 * Listeners hear {@link #onContentsChanged} per slot once a change is committed.
 */
public class ItemSlots implements ResourceHandler<ItemResource>, IndexModifier<ItemResource> {
  /**
   * Uses the optional stack codec, so empty slots stay in the list and every stack keeps its slot
   * position.
   */
  private static final Codec<List<ItemStack>> STACKS = ItemStack.OPTIONAL_CODEC.listOf();
  /**
   * getCapacity caps this by the item's own stack size, so a 64-stack item still fits only 64 and
   * a 16-stack item only 16.
   */
  private static final int DEFAULT_LIMIT = 99;

  /**
   * deserializeNBT replaces this list with one of the saved size, so the slot count can change
   * after construction.
   */
  protected NonNullList<ItemStack> stacks;
  // Set while a slot-style extract runs, so extract does not ask extractItem back.
  private boolean legacyExtract;

  /**
   * A snapshot is a shallow copy of the list, which works because insert and extract always put a
   * new stack into a slot instead of changing the old one.
   */
  private final SnapshotJournal<List<ItemStack>> journal = new SnapshotJournal<>() {
    @Override
    protected List<ItemStack> createSnapshot() {
      return new ArrayList<>(stacks);
    }

    @Override
    protected void revertToSnapshot(List<ItemStack> snapshot) {
      // Restores by index over the snapshot's length, which assumes the slot count did not change
      // during the transaction.
      for (int i = 0; i < snapshot.size(); i++) {
        stacks.set(i, snapshot.get(i));
      }
    }

    @Override
    protected void onRootCommit(List<ItemStack> original) {
      // ItemStack.matches compares item, count and components, so a slot that is filled and
      // emptied again in one transaction fires no event.
      for (int i = 0; i < original.size(); i++) {
        if (!ItemStack.matches(original.get(i), stacks.get(i))) {
          onContentsChanged(i);
        }
      }
    }
  };

  public ItemSlots() {
    this(1);
  }

  public ItemSlots(int size) {
    stacks = NonNullList.withSize(size, ItemStack.EMPTY);
  }

  /**
   * Empty hook for subclasses, called once per changed slot.
   */
  protected void onContentsChanged(int slot) {
  }

  public int getSlots() {
    return stacks.size();
  }

  public ItemStack getStackInSlot(int slot) {
    return stacks.get(slot);
  }

  /**
   * Writes outside any transaction and skips isItemValid and the slot limit, so an aborted
   * transaction does not undo it.
   */
  public void setStackInSlot(int slot, ItemStack stack) {
    stacks.set(slot, stack);
    onContentsChanged(slot);
  }

  public int getSlotLimit(int slot) {
    return DEFAULT_LIMIT;
  }

  public boolean isItemValid(int slot, ItemStack stack) {
    return true;
  }

  public boolean isEmpty() {
    for (int slot = 0; slot < getSlots(); slot++) {
      if (!getStackInSlot(slot).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /** Returns what did not fit. */
  public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
    if (stack.isEmpty()) {
      return ItemStack.EMPTY;
    }
    // Example: for a stack of 10 where the slot takes 6, inserted is 6 and a copy of 4 comes back.
    int inserted = Transfer.run(simulate, tx -> insert(slot, ItemResource.of(stack), stack.getCount(), tx));
    return inserted >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - inserted);
  }

  /** Inserts into the slots in order; returns what did not fit. */
  public ItemStack insertItem(ItemStack stack, boolean simulate) {
    return Transfer.insertItem(this, stack, simulate);
  }

  /** Inserts onto matching stacks first, then into empty slots; returns what did not fit. */
  public ItemStack insertItemStacked(ItemStack stack, boolean simulate) {
    return Transfer.insertItemStacked(this, stack, simulate);
  }

  public ItemStack extractItem(int slot, int amount, boolean simulate) {
    ItemResource resource = getResource(slot);
    if (resource.isEmpty() || amount <= 0) {
      return ItemStack.EMPTY;
    }
    // The previous flag value is saved and restored in finally, so a nested call leaves the outer
    // call's state unchanged.
    boolean outer = legacyExtract;
    // With the flag set, extract skips its own extractItem check, which would otherwise call back
    // into this method without end.
    legacyExtract = true;
    try {
      int extracted = Transfer.run(simulate, tx -> extract(slot, resource, amount, tx));
      return extracted <= 0 ? ItemStack.EMPTY : resource.toStack(extracted);
    } finally {
      legacyExtract = outer;
    }
  }

  /** Drops every stack at {@code pos} and empties the slots. */
  public void dropAll(Level level, BlockPos pos) {
    // Each non-empty slot is cleared through setStackInSlot, so listeners hear about each one
    // before the drops spawn.
    NonNullList<ItemStack> drops = NonNullList.create();
    for (int slot = 0; slot < getSlots(); slot++) {
      if (!getStackInSlot(slot).isEmpty()) {
        drops.add(getStackInSlot(slot));
        setStackInSlot(slot, ItemStack.EMPTY);
      }
    }
    Containers.dropContents(level, pos, drops);
  }

  @Override
  public void set(int index, ItemResource resource, int amount) {
    // An empty resource or an amount of zero or less clears the slot.
    setStackInSlot(index, resource.isEmpty() || amount <= 0 ? ItemStack.EMPTY : resource.toStack(amount));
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
    return getCapacity(index, resource);
  }

  /** The most a slot holds of {@code resource}: the slot limit, capped by the item's stack size. */
  protected int getCapacity(int index, ItemResource resource) {
    int limit = getSlotLimit(index);
    // Example: a slot limit of 99 with an item that stacks to 16 gives 16; an empty resource gets
    // the plain slot limit.
    return resource.isEmpty() ? limit : Math.min(limit, resource.toStack(1).getMaxStackSize());
  }

  @Override
  public boolean isValid(int index, ItemResource resource) {
    return isItemValid(index, resource.toStack(1));
  }

  @Override
  public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
    if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) {
      return 0;
    }
    ItemStack current = stacks.get(index);
    // A slot holding a different item, or the same item with other components, takes nothing.
    if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, resource.toStack(1))) {
      return 0;
    }
    // Example: capacity 64, 60 already in the slot, 10 offered gives 4 moved.
    int moved = Math.min(amount, getCapacity(index, resource) - current.getCount());
    if (moved <= 0) {
      return 0;
    }
    // Snapshot before the write so that an abort restores the slot.
    journal.updateSnapshots(transaction);
    stacks.set(index, resource.toStack(current.getCount() + moved));
    return moved;
  }

  @Override
  public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
    ItemStack current = stacks.get(index);
    if (resource.isEmpty() || amount <= 0 || current.isEmpty()
        || !ItemStack.isSameItemSameComponents(current, resource.toStack(1))) {
      return 0;
    }
    // A slot-style override that refuses extraction refuses it here too.
    if (!legacyExtract && extractItem(index, 1, true).isEmpty()) {
      return 0;
    }
    int moved = Math.min(amount, current.getCount());
    journal.updateSnapshots(transaction);
    // Taking the whole stack leaves EMPTY rather than a zero-count stack.
    stacks.set(index, moved == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved));
    return moved;
  }

  /** Writes the slots as a child {@code key}. */
  public void save(ValueOutput output, String key) {
    output.child(key).store("Items", STACKS, new ArrayList<>(stacks));
  }

  /** Reads what {@link #save} wrote; a missing child empties the slots. */
  public void load(ValueInput input, String key) {
    // A missing child or an unreadable list gives an empty list, and fill then empties every slot.
    List<ItemStack> saved = input.child(key).flatMap(child -> child.read("Items", STACKS)).orElse(List.of());
    fill(saved);
  }

  public CompoundTag serializeNBT(HolderLookup.@Nullable Provider registries) {
    CompoundTag tag = new CompoundTag();
    // The size is stored separately so deserializeNBT can rebuild the row even where Items is
    // absent.
    tag.putInt("Size", stacks.size());
    // If encoding fails, no Items tag is written and loading then gives empty slots.
    STACKS.encodeStart(ops(registries), new ArrayList<>(stacks)).ifSuccess(items -> tag.put("Items", items));
    return tag;
  }

  /** Restores {@link #serializeNBT}, taking the saved size. */
  public void deserializeNBT(HolderLookup.@Nullable Provider registries, CompoundTag tag) {
    // A missing Size keeps the current slot count.
    stacks = NonNullList.withSize(tag.getIntOr("Size", stacks.size()), ItemStack.EMPTY);
    Tag items = tag.get("Items");
    fill(items == null ? List.of() : STACKS.parse(ops(registries), items).result().orElse(List.of()));
  }

  /** Restores {@link #serializeNBT} into the current slots; extra saved stacks are ignored. */
  public void fillFrom(HolderLookup.@Nullable Provider registries, CompoundTag tag) {
    // The one-slot scratch takes the saved size in deserializeNBT, so the scratch holds every
    // saved stack before they are copied in.
    fillFrom(registries, tag, new ItemSlots());
  }

  /** Like {@link #fillFrom(HolderLookup.Provider, CompoundTag)}, read through {@code scratch} first. */
  public void fillFrom(HolderLookup.@Nullable Provider registries, CompoundTag tag, ItemSlots scratch) {
    scratch.deserializeNBT(registries, tag);
    List<ItemStack> saved = new ArrayList<>();
    for (int slot = 0; slot < scratch.getSlots(); slot++) {
      saved.add(scratch.getStackInSlot(slot));
    }
    fill(saved);
  }

  /**
   * Keeps the current slot count, emptying slots past the end of saved; it neither journals nor
   * calls onContentsChanged.
   */
  private void fill(List<ItemStack> saved) {
    for (int slot = 0; slot < stacks.size(); slot++) {
      stacks.set(slot, slot < saved.size() ? saved.get(slot) : ItemStack.EMPTY);
    }
  }

  private static com.mojang.serialization.DynamicOps<Tag> ops(HolderLookup.@Nullable Provider registries) {
    // Without registries, plain NbtOps is used; with them, the ops carry registry access for
    // components that refer to registries.
    return registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
  }
}
