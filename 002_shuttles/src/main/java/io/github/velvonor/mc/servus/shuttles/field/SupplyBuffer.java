package io.github.velvonor.mc.servus.shuttles.field;

import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * The seed, fertilizer and anti-corrosion buffer of a field, one {@link LockedSlots} slot per part.
 */
public final class SupplyBuffer {

    /**
     * A part's ordinal is its slot index, so reordering parts moves contents and locks to other
     * slots.
     */
    public enum Part {SEEDS, FERTILIZER, ANTI_CORROSION;

        /** Every part, cached since {@link #values()} copies the array on each call. */
        public static final Part[] VALUES = values();

        /** Lowercase name for the save tags. */
        String key() {
            // Locale.ROOT keeps keys independent of the default locale. Renaming a part loses its
            // saved entry.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Runnable onChange;
    /**
     * While true, slot and lock changes do not call onChange.
     */
    private boolean quiet;

    // one slot per part
    private final LockedSlots slots = new LockedSlots(Part.VALUES.length, true) {
        protected void onContentsChanged(int slot) {
            SupplyBuffer.this.changed();
        }

        @Override
        protected void onLocksChanged() {
            SupplyBuffer.this.changed();
        }

        @Override
        protected int getCapacity(int index, ItemResource resource) {
            // Slots take any amount. The level check in insert is the only cap.
            return Integer.MAX_VALUE; // no cap here; inserts are limited by the level
        }
    };

    public SupplyBuffer(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        if (!quiet) {
            onChange.run();
        }
    }

    /**
     * The underlying slots.
     */
    public LockedSlots slots() {
        return slots;
    }

    public Item item(Part part) {
        ItemStack stack = slots.getStackInSlot(part.ordinal());
        // Null stands for an empty part.
        return stack.isEmpty() ? null : stack.getItem();
    }

    public int count(Part part) {
        return slots.getStackInSlot(part.ordinal()).getCount();
    }

    /**
     * What the part may hold: it is empty or already holds that item.
     */
    public boolean accepts(Part part, Item item) {
        Item held = item(part);
        // Only the item is compared, not the stack's other data.
        return held == null || held == item;
    }

    /** Inbound reservations on the part, other than those of {@code exceptJob}. */
    public int reservedIn(Part part, int exceptJob) {
        // Leaving out the job's own reservation keeps it from blocking its own delivery.
        return slots.reserved(part.ordinal(), SlotLock.Kind.IN, exceptJob);
    }

    /** What may be taken out of the part right now -- the rest is reserved for outbound orders. */
    public int available(Part part) {
        // Example: 20 held with 15 reserved outbound leaves 5. It is never negative.
        return Math.max(0, count(part) - slots.reserved(part.ordinal(), SlotLock.Kind.OUT, 0));
    }

    public int insert(Part part, Item item, int count, int level) {
        // Job 0 inserts directly, without going through a lock.
        return insert(0, part, item, count, level);
    }

    /** Inserts for a job, then releases the job's lock on the part. */
    public int insertAs(int jobId, Part part, Item item, int count, int level) {
        int added = insert(jobId, part, item, count, level);
        // The lock is released even when less went in than reserved, so the rest of the
        // reservation does not linger.
        slots.release(part.ordinal(), jobId);
        return added;
    }

    /**
     * Inserts up to the level, counting what is held and the inbound reservations of other jobs; returns what went in.
     */
    private int insert(int jobId, Part part, Item item, int count, int level) {
        if (item == null || count <= 0 || !accepts(part, item)) {
            return 0;
        }

        // Example: level 64, 40 held and 10 reserved by other jobs gives room 14, so a count of 20
        // inserts 14.
        int room = level - count(part) - reservedIn(part, jobId);
        int amount = Math.min(count, Math.max(0, room));
        if (amount <= 0) {
            return 0;
        }

        ItemStack stack = new ItemStack(item, amount);
        ItemStack left = jobId == 0
                ? slots.insertItem(part.ordinal(), stack, false)
                : slots.insertAs(jobId, part.ordinal(), stack);
        // What the slots handed back did not go in.
        return amount - left.getCount();
    }

    public int take(Part part, int amount) {
        // A non-positive amount returns 0 without touching the slot.
        return amount <= 0 ? 0 : slots.extractItem(part.ordinal(), amount, false).getCount();
    }

    /** Takes out of the part for a job. */
    public int takeAs(int jobId, Part part, int amount) {
        // A negative amount is raised to 0 before extracting.
        return slots.extractAs(jobId, part.ordinal(), Math.max(0, amount)).getCount();
    }

    /**
     * Reserves room in the part for what a job is bringing.
     */
    public void lockIn(int jobId, Part part, Item item, int amount) {
        if (item != null && amount > 0) {
            // A null item or non-positive amount reserves nothing.
            slots.lock(part.ordinal(), new SlotLock(SlotLock.Kind.IN, ItemKey.of(new ItemStack(item)), amount, jobId));
        }
    }

    /**
     * Reserves up to {@code amount} of what is available for a job to take out; returns what was reserved.
     */
    public int lockOut(int jobId, Part part, int amount) {
        Item item = item(part);
        // Capped by available, so outbound reservations never exceed what is held.
        int reserved = Math.min(amount, available(part));
        if (item != null && reserved > 0) {
            slots.lock(part.ordinal(), new SlotLock(SlotLock.Kind.OUT, ItemKey.of(new ItemStack(item)), reserved, jobId));
            return reserved;
        } else {
            return 0;
        }
    }

    /** Releases every lock of the job. */
    public void release(int jobId) {
        slots.release(jobId);
    }

    /** Takes out all that stands in the part, as stacks. */
    public List<ItemStack> takeAll(Part part) {
        Item item = item(part);
        // Returns only what the slot actually gave up.
        return stacks(item, take(part, count(part)));
    }

    /** Empties every part, returning the contents as stacks. */
    public List<ItemStack> takeEverything() {
        List<ItemStack> all = new ArrayList<>();
        for (Part part : Part.VALUES) {
            all.addAll(stacks(item(part), count(part)));
            // The slot is set directly, whatever reservations stand on it.
            slots.setStackInSlot(part.ordinal(), ItemStack.EMPTY);
        }
        return all;
    }

    /**
     * Splits {@code count} of the item into stacks of at most its max stack size.
     */
    private static List<ItemStack> stacks(Item item, int count) {
        List<ItemStack> stacks = new ArrayList<>();
        if (item == null) {
            return stacks;
        }

        // The minimum of 1 keeps the loop advancing. 150 with a max of 64 gives 64, 64, 22.
        int max = Math.max(1, new ItemStack(item).getMaxStackSize());
        for (int left = count; left > 0; left -= max) {
            stacks.add(new ItemStack(item, Math.min(max, left)));
        }
        return stacks;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (Part part : Part.VALUES) {
            Item item = item(part);
            // Empty parts are not written. On load a missing entry becomes an empty slot.
            if (item != null) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Item", BuiltInRegistries.ITEM.getKey(item).toString());
                entry.putInt("Count", count(part));
                tag.put(part.key(), entry);
            }
        }

        // the locks are saved too, so reservations survive a reload
        ListTag locks = slots.saveLocks(registries);
        if (!locks.isEmpty()) {
            tag.put("Locks", locks);
        }
        return tag;
    }

    public void load(HolderLookup.Provider registries, CompoundTag tag) {
        // no change notifications while loading
        quiet = true;
        try {
            for (Part part : Part.VALUES) {
                CompoundTag entry = tag.getCompoundOrEmpty(part.key());
                // A missing or unparseable id, or an unknown item, leaves the part empty. A
                // negative count clamps to 0.
                Identifier id = Identifier.tryParse(entry.getStringOr("Item", ""));
                Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
                int count = Math.max(0, entry.getIntOr("Count", 0));
                slots.setStackInSlot(part.ordinal(),
                        item.isPresent() && count > 0 ? new ItemStack(item.get(), count) : ItemStack.EMPTY);
            }

            slots.loadLocks(registries, tag.getListOrEmpty("Locks"));
        } finally {
            quiet = false;
        }
    }
}
