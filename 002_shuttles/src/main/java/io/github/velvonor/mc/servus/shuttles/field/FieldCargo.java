package io.github.velvonor.mc.servus.shuttles.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** A farmer's cargo held as a fixed number of slots, each holding one key up to its stack size. */
public final class FieldCargo<K> {

    /**
     * Here max is the stack size of the key, meaning the most items one slot may hold.
     */
    public record Entry<K>(K key, int count, int max) {
    }

    private static final class Slot<K> {
        final K key;
        final int max;
        int count;

        Slot(K key, int max, int count) {
            this.key = key;
            this.max = max;
            this.count = count;
        }
    }

    private final int slots;
    private final List<Slot<K>> held = new ArrayList<>();

    public FieldCargo(int slots) {
        // The cargo always has at least one slot.
        this.slots = Math.max(1, slots);
    }

    public int slots() {
        return slots;
    }

    public boolean isEmpty() {
        return held.isEmpty();
    }

    /** Whether a whole batch would fit, without changing the cargo. */
    public boolean fits(List<Entry<K>> adds) {
        // The batch is tried on a copy, so a batch that fails leaves this cargo unchanged.
        FieldCargo<K> copy = copy();
        return copy.add(adds).isEmpty();
    }

    /**
     * Stow as much as fits — top up partial stacks first, open new slots last. Returns what did not fit.
     */
    public List<Entry<K>> add(List<Entry<K>> adds) {
        List<Entry<K>> overflow = new ArrayList<>();
        for (Entry<K> entry : adds) {
            int left = entry.count();
            // A stack size below 1 counts as 1, so each new slot takes at least one item and the
            // loop ends.
            int max = Math.max(1, entry.max());
            for (Slot<K> slot : held) {
                if (left <= 0) break;
                // Each open slot keeps the stack size it was opened with, even if a later entry
                // for the same key gives another.
                if (slot.key.equals(entry.key()) && slot.count < slot.max) {
                    int moved = Math.min(left, slot.max - slot.count);
                    slot.count += moved;
                    left -= moved;
                }
            }
            // Example: 150 items at stack size 64 with 3 free slots fill 64, 64 and 22.
            while (left > 0 && held.size() < slots) {
                int moved = Math.min(left, max);
                held.add(new Slot<>(entry.key(), max, moved));
                left -= moved;
            }
            if (left > 0) {
                overflow.add(new Entry<>(entry.key(), left, max));
            }
        }
        return overflow;
    }

    /**
     * Stow one entry; what does not fit is offered to {@code putBack}, which returns how many items it took. Returns
     * the rest.
     */
    public List<Entry<K>> stow(Entry<K> entry, ToIntFunction<Entry<K>> putBack) {
        List<Entry<K>> left = new ArrayList<>();
        for (Entry<K> overflow : add(List.of(entry))) {
            // The reply is clamped to 0..count, so a negative or oversized answer can neither
            // create items nor lose them.
            int taken = Math.max(0, Math.min(overflow.count(), putBack.applyAsInt(overflow)));
            if (taken < overflow.count()) {
                left.add(new Entry<>(overflow.key(), overflow.count() - taken, overflow.max()));
            }
        }
        return left;
    }

    public int count(K key) {
        int count = 0;
        for (Slot<K> slot : held) {
            if (slot.key.equals(key)) {
                count += slot.count;
            }
        }
        return count;
    }

    /** Items of {@code key} the cargo can still take: partial room plus every free slot at stack size {@code max}. */
    public int room(K key, int max) {
        // Free slots count at the given max, and held slots at their own. Example: 2 free slots at
        // 64 plus one slot of 40/64 give 152.
        int room = (slots - held.size()) * Math.max(1, max);
        for (Slot<K> slot : held) {
            if (slot.key.equals(key)) {
                room += slot.max - slot.count;
            }
        }
        return room;
    }

    /** Take up to {@code n} items of {@code key} from the last slots first, freeing emptied slots. */
    public int take(K key, int n) {
        int taken = 0;
        // Walking backwards means removing slot i does not shift the slots still to be visited.
        for (int i = held.size() - 1; i >= 0 && taken < n; i--) {
            Slot<K> slot = held.get(i);
            if (slot.key.equals(key)) {
                int moved = Math.min(n - taken, slot.count);
                slot.count -= moved;
                taken += moved;
                if (slot.count == 0) {
                    held.remove(i);
                }
            }
        }
        return taken;
    }

    /**
     * Empty everything except up to {@code keepMax} items of {@code keep}, which are stowed again. Returns what leaves.
     */
    public List<Entry<K>> unload(K keep, int keepMax) {
        // The kept amount never exceeds what is held, so restowing it cannot overflow.
        int kept = keep == null ? 0 : Math.min(count(keep), Math.max(0, keepMax));
        List<Entry<K>> out = new ArrayList<>();
        int keepLeft = kept, keepStack = 1;
        for (Slot<K> slot : held) {
            int count = slot.count;
            if (keep != null && slot.key.equals(keep)) {
                // This stores the kept key's stack size so the kept items are restowed at it.
                keepStack = slot.max;
                int stays = Math.min(keepLeft, count);
                keepLeft -= stays;
                count -= stays;
            }
            if (count > 0) {
                out.add(new Entry<>(slot.key, count, slot.max));
            }
        }
        // Clearing and re-adding packs the kept items into the fewest front slots. Example: 30 +
        // 30 with 50 kept at stack size 64 becomes one slot of 50.
        held.clear();
        if (kept > 0) {
            add(List.of(new Entry<>(keep, kept, keepStack)));
        }
        return out;
    }

    /** The cargo per slot in slot order. */
    public List<Entry<K>> entries() {
        List<Entry<K>> list = new ArrayList<>();
        for (Slot<K> slot : held) {
            list.add(new Entry<>(slot.key, slot.count, slot.max));
        }
        return list;
    }

    private FieldCargo<K> copy() {
        // Each slot is copied, so changes to the copy leave this cargo untouched.
        FieldCargo<K> copy = new FieldCargo<>(slots);
        for (Slot<K> slot : held) {
            copy.held.add(new Slot<>(slot.key, slot.max, slot.count));
        }
        return copy;
    }
}
