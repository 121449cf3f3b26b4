package io.github.velvonor.mc.servus.shuttles.cpu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CPU's own item buffer, kept as one {@code (order, item) -> count} ledger
 * plus the arrivals booked into it.
 *
 * <p>Each entry knows the order that produced it, and taking only ever draws
 * from one order's own pile, so an order can never grab another order's items
 * just because the item happens to match.
 */
public final class CpuBuffer<K> {

    /** One stored pile of an order's item. */
    public record Entry<K>(long order, K key, int count, int maxStack, boolean leaving) {
    }

    /** Items booked by one transfer, landed or still travelling. */
    public record Arrival<K>(long transfer, long order, K key, int expected, int landed, int maxStack) {
    }

    /**
     * Ledger key: one pile per order and item. Record equality keeps two orders' piles of the same
     * item apart.
     */
    private record Slot<K>(long order, K key) {
    }

    /**
     * Landed count of one pile. maxStack is clamped to at least 1 so stack rounding never divides
     * by zero. Whichever booking or restore creates the pile fixes its stack size.
     */
    private static final class Held {
        int count;
        int maxStack;
        boolean leaving;

        Held(int maxStack) {
            this.maxStack = Math.max(1, maxStack);
        }
    }

    /**
     * One booking. landed stays between 0 and expected, because land caps each part by the
     * remainder and restore clamps it.
     */
    private static final class Open<K> {
        final long transfer;
        final Slot<K> slot;
        final int expected;
        int landed;

        Open(long transfer, Slot<K> slot, int expected) {
            this.transfer = transfer;
            this.slot = slot;
            this.expected = expected;
        }
    }

    /**
     * Insertion order keeps entries() and saved lists in a stable order.
     */
    private final Map<Slot<K>, Held> held = new LinkedHashMap<>();
    /**
     * Insertion order matters: land fills bookings oldest first.
     */
    private final Map<Long, Open<K>> arrivals = new LinkedHashMap<>();
    private int capacity;

    public CpuBuffer(int capacity) {
        this.capacity = Math.max(0, capacity);
    }

    public int capacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = Math.max(0, capacity);
    }

    /**
     * Stacks used. A buffer pays for what it holds rounded up and for what it has
     * booked, so counts arriving in pieces can not overfill it and a counted slot
     * is a real slot.
     */
    public int used() {
        // Rounding is per pile, so two half piles cost two stacks. Example: 10 landed plus 60
        // booked at stack 64 reserve 70, costing 2 stacks.
        int used = 0;
        for (var entry : held.entrySet()) {
            int reserved = reserved(entry.getKey(), entry.getValue());
            used += stacks(reserved, entry.getValue().maxStack);
        }
        return used;
    }

    /** Space left for this item under this order: the rest of its last stack plus the free stacks. */
    public int room(long order, K key, int maxStack) {
        Slot<K> slot = new Slot<>(order, key);
        Held entry = held.get(slot);
        // An existing pile keeps its own stack size; the argument only applies to a new pile.
        int stackSize = entry != null ? entry.maxStack : Math.max(1, maxStack);
        int reserved = entry != null ? reserved(slot, entry) : 0;
        int rest = reserved % stackSize;
        int lastFree = rest == 0 ? 0 : stackSize - rest;
        // used() already counts this pile's partial stack, so only its free remainder is added.
        // Example: stack 64, 70 reserved, capacity 5, used 2 gives 58 + 3 * 64 = 250. Long math
        // keeps large values from overflowing before the cap.
        long freeStacks = Math.max(0, (long) capacity - used());
        return (int) Math.min(Integer.MAX_VALUE, lastFree + freeStacks * stackSize);
    }

    /** What this order holds here for the item, landed and not yet consumed. */
    public int held(long order, K key) {
        Held entry = held.get(new Slot<>(order, key));
        return entry == null ? 0 : entry.count;
    }

    /** What is still travelling in for this order, not yet landed. */
    public int incoming(long order, K key) {
        Slot<K> slot = new Slot<>(order, key);
        int sum = 0;
        for (Open<K> open : arrivals.values()) {
            if (open.slot.equals(slot)) {
                sum += open.expected - open.landed;
            }
        }
        return sum;
    }

    /** Book an arrival so an overlapping collect does not fill its room. */
    public void expect(long transfer, long order, K key, int count, int maxStack) {
        if (count <= 0) {
            return;
        }
        Slot<K> slot = new Slot<>(order, key);
        // Creating the pile now keeps it alive while booked, which land and arrivals() rely on.
        held.computeIfAbsent(slot, s -> new Held(maxStack));
        // A reused transfer id replaces its earlier booking; items that booking already landed
        // stay in the pile.
        arrivals.put(transfer, new Open<>(transfer, slot, count));
    }

    /** What is still travelling in for this item across all orders. */
    public int expected(K key) {
        int sum = 0;
        for (Open<K> open : arrivals.values()) {
            if (open.slot.key().equals(key)) {
                sum += open.expected - open.landed;
            }
        }
        return sum;
    }

    /** Land items into the open arrivals of this item. Returns how many fit. */
    public int land(K key, int count) {
        int left = Math.max(0, count);
        // Bookings of this item fill in booking order, across orders. Whatever no booking has room
        // for is not stored and is left out of the return.
        for (Open<K> open : arrivals.values()) {
            if (left <= 0) {
                break;
            }
            if (!open.slot.key().equals(key)) {
                continue;
            }
            int part = Math.min(left, open.expected - open.landed);
            if (part <= 0) {
                continue;
            }
            open.landed += part;
            held.get(open.slot).count += part;
            left -= part;
        }
        return Math.max(0, count) - left;
    }

    /**
     * Close an arrival once its transport is gone - short or landed. A pile that
     * closes empty leaves no trace, so a failed delivery books no room.
     */
    public void arrived(long transfer) {
        // The unlanded remainder is released. An unknown id does nothing.
        var open = arrivals.remove(transfer);
        if (open != null) {
            dropIfEmpty(open.slot);
        }
    }

    public boolean expects(long transfer) {
        return arrivals.containsKey(transfer);
    }

    /** Take from one order's own pile only - never crosses into another order's. */
    public int take(long order, K key, int count) {
        Slot<K> slot = new Slot<>(order, key);
        var entry = held.get(slot);
        if (entry == null || count <= 0) {
            return 0;
        }
        // Returns less than asked when the pile is short.
        int taken = Math.min(count, entry.count);
        entry.count -= taken;
        dropIfEmpty(slot);
        return taken;
    }

    /** Mark one order's piles as leaving. */
    public void leave(long order) {
        for (var entry : held.entrySet()) {
            // Only piles existing now are marked; a pile created later for this order starts
            // unmarked.
            if (entry.getKey().order() == order) {
                entry.getValue().leaving = true;
            }
        }
    }

    /** The piles that hold items. */
    public List<Entry<K>> entries() {
        List<Entry<K>> list = new ArrayList<>();
        for (var entry : held.entrySet()) {
            Held value = entry.getValue();
            // Piles kept only by a booking have count 0 and are skipped.
            if (value.count > 0) {
                list.add(new Entry<>(entry.getKey().order(), entry.getKey().key(), value.count, value.maxStack, value.leaving));
            }
        }
        return list;
    }

    /** The piles marked as leaving. */
    public List<Entry<K>> leftovers() {
        List<Entry<K>> list = new ArrayList<>();
        for (Entry<K> entry : entries()) {
            if (entry.leaving()) {
                list.add(entry);
            }
        }
        return list;
    }

    /** The open bookings. */
    public List<Arrival<K>> arrivals() {
        List<Arrival<K>> list = new ArrayList<>();
        for (Open<K> open : arrivals.values()) {
            list.add(new Arrival<>(open.transfer, open.slot.order(), open.slot.key(), open.expected, open.landed,
                    held.get(open.slot).maxStack));
        }
        return list;
    }

    /** Turn one saved pile back into a buffer entry. */
    public void restore(Entry<K> entry) {
        if (entry.count() <= 0) {
            return;
        }
        Held value = held.computeIfAbsent(new Slot<>(entry.order(), entry.key()), s -> new Held(entry.maxStack()));
        // Restoring adds to an existing pile, and one leaving entry marks the merged pile.
        value.count += entry.count();
        value.leaving |= entry.leaving();
    }

    /** Turn one saved booking back into an open arrival. */
    public void restore(Arrival<K> arrival) {
        Slot<K> slot = new Slot<>(arrival.order(), arrival.key());
        held.computeIfAbsent(slot, s -> new Held(arrival.maxStack()));
        Open<K> open = new Open<>(arrival.transfer(), slot, arrival.expected());
        // The landed part is not added to the pile. Landed items are already in the saved pile
        // count, so adding them would double it.
        open.landed = Math.min(arrival.expected(), Math.max(0, arrival.landed()));
        arrivals.put(arrival.transfer(), open);
    }

    /** Empty the buffer, piles and bookings alike, and return the piles it held. */
    public List<Entry<K>> clear() {
        // Taken before clearing; piles kept only by a booking are not in the result.
        List<Entry<K>> all = entries();
        held.clear();
        arrivals.clear();
        return all;
    }

    public boolean isEmpty() {
        return held.isEmpty() && arrivals.isEmpty();
    }

    /** Landed plus booked: what the slot is committed to once everything sits. */
    private int reserved(Slot<K> slot, Held entry) {
        // Landed items are already in count, so only each booking's unlanded rest is added.
        int reserved = entry.count;
        for (Open<K> open : arrivals.values()) {
            if (open.slot.equals(slot)) {
                reserved += open.expected - open.landed;
            }
        }
        return reserved;
    }

    /** A pile with neither content nor booking is done and gets forgotten. */
    private void dropIfEmpty(Slot<K> slot) {
        Held entry = held.get(slot);
        if (entry == null || entry.count > 0) {
            return;
        }
        // A pile still named by a booking stays, even when empty, so land and arrivals() always
        // find it.
        for (Open<K> open : arrivals.values()) {
            if (open.slot.equals(slot)) {
                return;
            }
        }
        held.remove(slot);
    }

    private static int stacks(int count, int maxStack) {
        // Ceiling division: 70 at stack 64 gives 2.
        return count <= 0 ? 0 : (count + maxStack - 1) / maxStack;
    }

    @Override
    public String toString() {
        return "CpuBuffer[" + used() + "/" + capacity + " " + entries() + " " + arrivals() + "]";
    }
}
