package io.github.velvonor.mc.servus.shuttles.lock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Slot math with lock-awareness: which slots may take part in an item+amount
 * transfer. Pure functions over slot states.
 */
public final class SlotFill {

    private SlotFill() {}

    /** one slot as fill math sees it — key null = empty */
    public record Slot<K>(K key, int count, int limit, boolean locked, int reserved) {
        public Slot(K key, int count, int limit, boolean locked) { this(key, count, limit, locked, 0); }

        boolean empty() { return key == null || count <= 0; }

        /** OUT math sees only the unreserved part — locked-with-reservation is takeable,
         *  locked-without is closed; 0 = slot out of play */
        int unreserved() { return locked && reserved == 0 ? 0 : Math.max(0, count - reserved); }
    }

    /** one slot's share, in placement order */
    public record Part(int slot, int count) {}

    /** IN: phase 1 stacks into unlocked slots already holding key, up to the lower of
     *  the slot cap and the stack size. Phase 2 takes unlocked empty slots. */
    public static <K> List<Part> in(List<Slot<K>> slots, K key, int amount, int slotMax) {
        List<Part> parts = new ArrayList<>();
        int left = amount;
        for (int i = 0; i < slots.size() && left > 0; i++) {
            Slot<K> s = slots.get(i);
            if (s.locked() || s.empty() || !Objects.equals(s.key(), key)) continue;
            // Example: slotMax 64, limit 99, 40 inside lets up to 24 more in.
            int add = Math.min(Math.min(slotMax, s.limit()) - s.count(), left);
            if (add > 0) {
                parts.add(new Part(i, add));
                left -= add;
            }
        }
        // Phase 2 gets only what phase 1 left. Parts list phase-1 slots first, then empty slots,
        // each in index order.
        return fillEmpty(slots, parts, left, slotMax);
    }

    /** IN phase 2 alone: empty slots, capped by item size and slot cap. */
    public static <K> List<Part> inEmpty(List<Slot<K>> slots, int amount, int slotMax) {
        return fillEmpty(slots, new ArrayList<>(), amount, slotMax);
    }

    private static <K> List<Part> fillEmpty(List<Slot<K>> slots, List<Part> parts, int left, int slotMax) {
        for (int i = 0; i < slots.size() && left > 0; i++) {
            Slot<K> s = slots.get(i);
            if (s.locked() || !s.empty()) continue;
            // Example: slotMax 16, limit 64, 40 left puts 16 in this slot.
            int add = Math.min(Math.min(slotMax, s.limit()), left);
            if (add > 0) {
                parts.add(new Part(i, add));
                left -= add;
            }
        }
        return parts;
    }

    /** OUT: takes from slots holding key with unreserved items, smallest unreserved
     *  amount first (ties by slot index). */
    public static <K> List<Part> out(List<Slot<K>> slots, K key, int amount) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            Slot<K> s = slots.get(i);
            if (s.unreserved() <= 0 || !Objects.equals(s.key(), key)) continue;
            idx.add(i);
        }
        // Smallest leftovers are drained first, which tends to empty slots; equal amounts go by
        // lower index.
        idx.sort(Comparator.comparingInt((Integer i) -> slots.get(i).unreserved()).thenComparingInt(i -> i));

        List<Part> parts = new ArrayList<>();
        int left = amount;
        for (int i : idx) {
            if (left <= 0) break;
            int take = Math.min(slots.get(i).unreserved(), left);
            parts.add(new Part(i, take));
            left -= take;
        }
        return parts;
    }

    // === offer math ===

    /** total [in] placeable — derived, so offer and commit can't diverge */
    public static <K> int room(List<Slot<K>> slots, K key, int slotMax) {
        // An unbounded request through the same in() a commit uses, so room always equals what
        // lockIn could place.
        return total(in(slots, key, Integer.MAX_VALUE, slotMax));
    }

    /** total [out] takeable */
    public static <K> int available(List<Slot<K>> slots, K key) {
        return total(out(slots, key, Integer.MAX_VALUE));
    }

    /** unlocked empty slots */
    public static <K> int freeSlots(List<Slot<K>> slots) {
        int free = 0;
        for (Slot<K> s : slots) if (!s.locked() && s.empty()) free++;
        return free;
    }

    /** slots that are locked or hold items */
    public static <K> int inUse(List<Slot<K>> slots) {
        int used = 0;
        for (Slot<K> s : slots) {
            // Counted as in use when locked or holding items.
            if (!s.locked() && s.empty()) continue;
            used++;
        }
        return used;
    }

    /** an unlocked slot holding key that is not yet full */
    public static <K> boolean partial(List<Slot<K>> slots, K key, int slotMax) {
        for (Slot<K> s : slots) {
            if (s.locked() || s.empty() || !Objects.equals(s.key(), key)) continue;
            if (s.count() < Math.min(slotMax, s.limit())) return true;
        }
        return false;
    }

    /** any slot holding key */
    public static <K> boolean holds(List<Slot<K>> slots, K key) {
        for (Slot<K> s : slots) if (!s.empty() && Objects.equals(s.key(), key)) return true;
        return false;
    }

    // === counted mode: reservations claim amounts of a slot, locked slots stay usable ===

    /** capacity minus contents and other jobs' IN reservations, clamped to [0, int max] */
    public static int sharedRoom(long capacity, int count, int reservedIn) {
        // Negative count or reservation reads as 0; the long difference is clamped into int range.
        // Example: 64 − 20 − 50 gives 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                capacity - Math.max(0, count) - Math.max(0, reservedIn)));
    }

    /** count minus other jobs' OUT reservations, never below zero */
    public static int sharedAvailable(int count, int reservedOut) {
        // Example: 20 − 15 gives 5; reservations above count give 0.
        return Math.max(0, count - Math.max(0, reservedOut));
    }

    public static int total(List<Part> parts) {
        int sum = 0;
        for (Part p : parts) sum += p.count();
        return sum;
    }
}
