package io.github.velvonor.mc.servus.shuttles.lock;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Item slots with per-slot lock sets. Jobs reserve room (IN) or items (OUT) per slot
 * and act on the slots through the *As methods, so their own locks don't block them.
 */
public class LockedSlots extends ItemSlots {

    /**
     * Outer index is the slot. The list grows lazily in at(), so it can be shorter than getSlots()
     * until a slot is touched.
     */
    private final List<List<SlotLock>> locks = new ArrayList<>();
    /** the job acting on this block right now (set by asJob) — its own locks don't block it */
    private int acting;
    /** counted slots don't gate on locks: each lock reserves an amount of the slot,
     *  room/available come from SlotFill's shared math instead */
    private final boolean counted;

    public LockedSlots(int size) {
        this(size, false);
    }

    public LockedSlots(int size, boolean counted) {
        super(size);
        this.counted = counted;
    }

    /** fired whenever the lock list changes */
    protected void onLocksChanged() {}

    /**
     * Pads the table up to the current slot count, so it follows a changed slot count. It does not
     * check the index; callers check inRange first or loop below getSlots().
     */
    private List<SlotLock> at(int slot) {
        while (locks.size() < getSlots()) locks.add(new ArrayList<>());
        return locks.get(slot);
    }

    private boolean inRange(int slot) {
        return slot >= 0 && slot < getSlots();
    }

    /** the slot's lock set — empty outside the block's slot range */
    public List<SlotLock> locksOf(int slot) {
        return inRange(slot) ? List.copyOf(at(slot)) : List.of();
    }

    /** first lock of the slot, or null */
    public SlotLock lockOf(int slot) {
        // The first lock is the oldest one added to that slot still present.
        return inRange(slot) && !at(slot).isEmpty() ? at(slot).get(0) : null;
    }

    public boolean isLocked(int slot) {
        return inRange(slot) && !at(slot).isEmpty();
    }

    /** locked by someone OTHER than the acting job (own reservations must not block it) */
    private boolean blocked(int slot) {
        // acting is 0 outside asJob. Any lock held by the acting job unblocks the whole slot, even
        // when other jobs also lock it.
        if (!inRange(slot)) return false;
        for (SlotLock l : at(slot)) if (l.jobId() == acting) return false;
        return !at(slot).isEmpty();
    }

    /** adds a lock to the slot */
    public void lock(int slot, SlotLock lock) {
        if (!inRange(slot)) return;
        var list = at(slot);
        // counted slots hold several locks of any kind; everywhere else an IN lock
        // never shares the slot with other locks
        if (!counted && (lock.kind() == SlotLock.Kind.IN
                || list.stream().anyMatch(l -> l.kind() == SlotLock.Kind.IN))) {
            list.clear();
        }
        list.add(lock);
        onLocksChanged();
    }

    /** drop a job's locks on one slot */
    public void release(int slot, int jobId) {
        if (inRange(slot) && at(slot).removeIf(l -> l.jobId() == jobId)) onLocksChanged();
    }

    // === counted-mode reservations ===
    // a lock reserves an amount out of the shared count instead of gating the whole slot

    public int reserved(int slot, SlotLock.Kind kind, int exceptJob) {
        // Passing the acting job as exceptJob lets insert/extract leave out the job's own
        // reservation when sizing room or supply.
        int sum = 0;
        if (inRange(slot)) {
            for (SlotLock l : at(slot)) {
                if (l.kind() == kind && l.jobId() != exceptJob) sum += l.amount();
            }
        }
        return sum;
    }

    /** drop every lock a job holds anywhere */
    public boolean release(int jobId) {
        return release(jobId, null);
    }

    /**
     * A null kind drops locks of every kind.
     */
    private boolean release(int jobId, SlotLock.Kind kind) {
        boolean any = false;
        for (int i = 0; i < getSlots(); i++) {
            any |= at(i).removeIf(l -> l.jobId() == jobId && (kind == null || l.kind() == kind));
        }
        if (any) onLocksChanged();
        return any;
    }

    public boolean holds(int jobId) {
        for (int i = 0; i < getSlots(); i++) for (SlotLock l : at(i)) if (l.jobId() == jobId) return true;
        return false;
    }

    public record Locked(int slot, SlotLock lock) {}

    public List<Locked> locked() {
        List<Locked> out = new ArrayList<>();
        // Order is slot ascending, then insertion order within a slot. The pour and withdraw loops
        // below follow this order.
        for (int i = 0; i < getSlots(); i++) for (SlotLock l : at(i)) out.add(new Locked(i, l));
        return out;
    }

    /** OUT-locked amounts per item */
    public Map<ItemKey, Integer> outLocked() {
        Map<ItemKey, Integer> out = new HashMap<>();
        for (Locked e : locked()) {
            if (e.lock().kind() == SlotLock.Kind.OUT) out.merge(e.lock().key(), e.lock().amount(), Integer::sum);
        }
        return out;
    }

    // === fill-strategy queries ===

    /** slot reality as fill math sees it: item, count, limit, lock state, OUT reservations */
    public List<SlotFill.Slot<ItemKey>> states() {
        List<SlotFill.Slot<ItemKey>> list = new ArrayList<>(getSlots());
        for (int i = 0; i < getSlots(); i++) {
            ItemStack st = getStackInSlot(i);
            int reserved = 0;
            // Only OUT amounts count as reserved. IN locks reach the fill math just as
            // locked=true, so in() skips those slots.
            for (SlotLock l : at(i)) if (l.kind() == SlotLock.Kind.OUT) reserved += l.amount();
            list.add(new SlotFill.Slot<>(st.isEmpty() ? null : ItemKey.of(st), st.getCount(),
                    getSlotLimit(i), isLocked(i), reserved));
        }
        return list;
    }

    /** IN lock across slots for the job. Returns the count locked. */
    public int lockIn(int jobId, ItemKey key, int count, boolean emptyOnly) {
        // Stack cap of the item itself, taken from a one-item stack.
        int slotMax = key.stack(1).getMaxStackSize();
        var parts = emptyOnly
                ? SlotFill.inEmpty(states(), count, slotMax)
                : SlotFill.in(states(), key, count, slotMax);
        return place(parts, SlotLock.Kind.IN, key, jobId);
    }

    /** grows the job's own unshared IN reservations of key by the room left in their
     *  slots; everything beyond that claims fresh slots */
    public int extendIn(int jobId, ItemKey key, int count) {
        int slotMax = key.stack(1).getMaxStackSize();
        int left = count;
        boolean grown = false;
        for (int i = 0; i < getSlots() && left > 0; i++) {
            var locks = at(i);
            if (locks.size() != 1) continue;  // only an unshared reservation can absorb
            var l = locks.get(0);
            if (l.jobId() != jobId || l.kind() != SlotLock.Kind.IN || !l.key().equals(key)) continue;
            // Example: slotMax 64, limit 64, 10 inside, 20 reserved gives room 34.
            int room = Math.min(slotMax, getSlotLimit(i)) - getStackInSlot(i).getCount() - l.amount();
            int add = Math.min(room, left);
            if (add > 0) {
                locks.set(0, new SlotLock(SlotLock.Kind.IN, key, l.amount() + add, jobId));
                left -= add;
                grown = true;
            }
        }
        if (grown) onLocksChanged();
        // Granted = grown amount plus what fresh slots accepted. It can be less than count when
        // the block runs out of room.
        return count - left + (left > 0 ? lockIn(jobId, key, left, false) : 0);
    }

    /** what the job still holds (not yet put in / not yet taken out) */
    public int lockedAmount(int jobId, SlotLock.Kind kind) {
        int sum = 0;
        for (Locked e : locked()) if (e.lock().jobId() == jobId && e.lock().kind() == kind) sum += e.lock().amount();
        return sum;
    }

    /** OUT lock across slots, least-filled first. Returns the count locked. */
    public int lockOut(int jobId, ItemKey key, int count) {
        return place(SlotFill.out(states(), key, count), SlotLock.Kind.OUT, key, jobId);
    }

    private int place(List<SlotFill.Part> parts, SlotLock.Kind kind, ItemKey key, int jobId) {
        if (parts.isEmpty()) return 0;
        // Adds beside any existing locks without lock()'s IN-clearing. The parts come from
        // SlotFill, which already skips slots closed to this kind.
        for (var p : parts) at(p.slot()).add(new SlotLock(kind, key, p.count(), jobId));
        onLocksChanged();
        // Total actually placed, which may be below the amount asked.
        return SlotFill.total(parts);
    }

    // === offer queries ===

    /** room for key in unlocked stacks of key and free slots */
    public int room(ItemKey key) {
        return SlotFill.room(states(), key, key.stack(1).getMaxStackSize());
    }

    /** takeable count of key across all slots, minus OUT reservations */
    public int available(ItemKey key) {
        return SlotFill.available(states(), key);
    }

    /** unlocked empty slots */
    public int freeSlots() {
        return SlotFill.freeSlots(states());
    }

    // === per-job actions — swap the acting job so the job's own locks don't gate it,
    // then release what the action used ===

    private <T> T asJob(int jobId, Supplier<T> action) {
        // Restores the previous job rather than 0, so nested calls unwind correctly. The finally
        // block keeps a thrown action from leaving its job acting.
        int before = acting;
        acting = jobId;
        try { return action.get(); } finally { acting = before; }
    }

    /** the job's OUT-locked items, all at once */
    public List<ItemStack> extractAllAs(int jobId) {
        List<ItemStack> taken = asJob(jobId, () -> {
            List<ItemStack> all = new ArrayList<>();
            for (Locked e : locked()) {
                SlotLock l = e.lock();
                // A lock whose slot no longer holds its key is skipped but still dropped by the
                // release below.
                if (l.jobId() == jobId && l.kind() == SlotLock.Kind.OUT
                        && l.key().matches(getStackInSlot(e.slot()))) {
                    merge(all, extractItem(e.slot(), l.amount(), false));
                }
            }
            return all;
        });
        // Every OUT lock of the job goes, even if less was extracted than reserved.
        release(jobId, SlotLock.Kind.OUT);
        return taken;
    }

    /**
     * Folds equal item+components into the first match by growing that listed stack. Empty parts
     * are ignored.
     */
    private static void merge(List<ItemStack> list, ItemStack part) {
        if (part.isEmpty()) return;
        for (ItemStack s : list) {
            if (ItemStack.isSameItemSameComponents(s, part)) { s.grow(part.getCount()); return; }
        }
        list.add(part);
    }

    /** pours each stack into the job's matching IN-locked slots; returns the leftovers */
    public List<ItemStack> insertAllAs(int jobId, List<ItemStack> stacks) {
        List<ItemStack> left = asJob(jobId, () -> {
            List<ItemStack> out = new ArrayList<>(stacks.size());
            for (ItemStack st : stacks) {
                ItemStack rest = st;
                for (Locked e : locked()) {
                    if (rest.isEmpty()) break;
                    SlotLock l = e.lock();
                    if (l.jobId() == jobId && l.kind() == SlotLock.Kind.IN && l.key().matches(rest)) {
                        // The remainder of each insert feeds the job's next IN-locked slot in
                        // locked() order.
                        rest = insertItem(e.slot(), rest, false);
                    }
                }
                out.add(rest);
            }
            return out;
        });
        // All of the job's IN locks are dropped even when leftovers come back.
        release(jobId, SlotLock.Kind.IN);
        return left;
    }

    public ItemStack insertAs(int jobId, int slot, ItemStack stack) {
        ItemStack left = asJob(jobId, () -> insertItem(slot, stack, false));
        // Drops only this slot's IN lock for the job; its locks on other slots stay.
        release(slot, jobId, SlotLock.Kind.IN);
        return left;
    }

    public ItemStack extractAs(int jobId, int slot, int amount) {
        ItemStack taken = asJob(jobId, () -> extractItem(slot, amount, false));
        // Drops only this slot's OUT lock for the job.
        release(slot, jobId, SlotLock.Kind.OUT);
        return taken;
    }

    private void release(int slot, int jobId, SlotLock.Kind kind) {
        if (inRange(slot) && at(slot).removeIf(l -> l.jobId() == jobId && l.kind() == kind)) onLocksChanged();
    }

    /** the job's OUT locks, withdrawn all at once into one stack */
    public ItemStack extractAs(int jobId) {
        ItemStack result = asJob(jobId, () -> {
            ItemStack out = ItemStack.EMPTY;
            for (Locked e : locked()) {
                SlotLock l = e.lock();
                if (l.jobId() == jobId && l.kind() == SlotLock.Kind.OUT
                        && l.key().matches(getStackInSlot(e.slot()))
                        && (out.isEmpty() || l.key().matches(out))) {
                    ItemStack part = extractItem(e.slot(), l.amount(), false);
                    if (out.isEmpty()) out = part;
                    else if (!part.isEmpty()) out.grow(part.getCount());
                }
            }
            return out;
        });
        release(jobId, SlotLock.Kind.OUT);
        return result;
    }

    /** pours the stack into the job's IN-locked slots; returns the leftover */
    public ItemStack insertAs(int jobId, ItemStack stack) {
        ItemStack left = asJob(jobId, () -> {
            ItemStack rest = stack;
            for (Locked e : locked()) {
                if (rest.isEmpty()) break;
                if (e.lock().jobId() == jobId && e.lock().kind() == SlotLock.Kind.IN
                        && e.lock().key().matches(rest)) {
                    rest = insertItem(e.slot(), rest, false);
                }
            }
            return rest;
        });
        release(jobId, SlotLock.Kind.IN);
        return left;
    }

    // === lock-aware slot math ===

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (counted) {
            // Counted: room = capacity − contents − other jobs' IN reservations. Example: capacity
            // 64, 20 inside, 30 reserved by others gives 14, so amount is cut to 14.
            int room = inRange(index)
                    ? SlotFill.sharedRoom(getCapacity(index, resource),
                    getStackInSlot(index).getCount(), reserved(index, SlotLock.Kind.IN, acting)) : 0;
            return room <= 0 ? 0 : super.insert(index, resource, Math.min(amount, room), transaction);
        }
        // Plain mode: a lock held by any other job shuts the whole slot.
        if (blocked(index)) return 0;
        return super.insert(index, resource, amount, transaction);
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (counted) {
            // Example: 20 inside, 15 OUT-reserved by other jobs leaves 5 takeable.
            int available = inRange(index)
                    ? SlotFill.sharedAvailable(getStackInSlot(index).getCount(),
                    reserved(index, SlotLock.Kind.OUT, acting)) : 0;
            return available <= 0 ? 0 : super.extract(index, resource, Math.min(amount, available), transaction);
        }
        if (blocked(index)) return 0;
        return super.extract(index, resource, amount, transaction);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        // counted slots never gate on locks
        return (counted || !blocked(index)) && super.isValid(index, resource);
    }

    // === persistence ===

    public ListTag saveLocks(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Locked e : locked()) {
            CompoundTag t = new CompoundTag();
            t.putInt("Slot", e.slot());
            t.putString("Kind", e.lock().kind().name());
            // The item is stored as a one-item stack; the lock's amount goes in its own field.
            t.put("Item", ValueIo.saveStack(registries, e.lock().key().stack(1)));
            t.putInt("Amount", e.lock().amount());
            t.putInt("Job", e.lock().jobId());
            list.add(t);
        }
        return list;
    }

    public void loadLocks(HolderLookup.Provider registries, ListTag list) {
        List<Locked> read = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            int job = t.getIntOr("Job", 0);
            ItemStack item = ValueIo.parseStack(registries, t.getCompoundOrEmpty("Item"));
            SlotLock.Kind kind = kindOf(t.getStringOr("Kind", ""));
            // entries with an unknown kind, no job or no item are dropped
            if (kind == null || job <= 0 || item.isEmpty()) continue;
            // A missing slot reads as -1, which copyLocks skips.
            read.add(new Locked(t.getIntOr("Slot", -1),
                    new SlotLock(kind, ItemKey.of(item), t.getIntOr("Amount", 0), job)));
        }
        // copyLocks does not notify, so loading fires the change hook itself.
        copyLocks(read);
        onLocksChanged();
    }

    /** null = a kind this version doesn't know — the lock drops on load */
    private static SlotLock.Kind kindOf(String name) {
        for (SlotLock.Kind k : SlotLock.Kind.values()) if (k.name().equals(name)) return k;
        return null;
    }

    /** replaces all locks with the given ones; entries outside the slot range are skipped */
    public void copyLocks(List<Locked> from) {
        // Replaces everything without lock()'s IN-clearing and without firing onLocksChanged.
        for (int i = 0; i < getSlots(); i++) at(i).clear();
        for (Locked e : from) if (inRange(e.slot())) at(e.slot()).add(e.lock());
    }
}
