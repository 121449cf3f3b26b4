package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * One order for an amount of an item.
 *
 * <p>It owns the production steps, the materials it has reserved and the items
 * that are missing, along with its state and serialization.
 */
public final class WorkOrder {

    /**
     * WAITING, RUNNING and BLOCKED count as open in open(); DONE and CANCELLED end the order.
     */
    public enum State { WAITING, RUNNING, BLOCKED, DONE, CANCELLED }

    private final int id;
    private final ItemKey key;
    private final int amount;
    /** The request this order serves. */
    private final int requestId;
    private final List<OrderStep> steps;
    /** Stock reserved so far, by item. */
    private final Map<ItemKey, Integer> reserved;
    private final Map<ItemKey, Integer> missing;

    /**
     * A new order starts RUNNING, and load falls back to RUNNING for a missing or unknown state
     * name.
     */
    private State state = State.RUNNING;
    private String reason = "";
    /** Game time the order completed. */
    private long doneAt = -1L;
    /** The terminal the goods go to, or {@code null} when unset. */
    private BlockPos deliverTo;

    /** Units already sent directly, counted toward {@link #amount}. */
    private int directSent;
    /** A one-off pattern for this order, or {@code null}. */
    private EncodedPattern oneOff;
    /** Remainders that had no room, by item. */
    private final Map<ItemKey, Integer> overflowed = new LinkedHashMap<>();

    public WorkOrder(int id, ItemKey key, int amount, int requestId,
                     List<OrderStep> steps, Map<ItemKey, Integer> reserved,
                     Map<ItemKey, Integer> missing) {
        this.id = id;
        this.key = key;
        this.amount = amount;
        this.requestId = requestId;
        // Steps are held as an immutable copy, so steps() hands out a list nobody can change;
        // List.copyOf rejects null elements.
        this.steps = List.copyOf(steps);
        // Both maps are copied so later reservation changes never reach the caller's maps.
        this.reserved = new HashMap<>(reserved);
        this.missing = new HashMap<>(missing);
    }

    public int id() { return id; }
    public ItemKey key() { return key; }
    public int amount() { return amount; }
    public int requestId() { return requestId; }
    /** The terminal the gathered items go to, or {@code null}. */
    public BlockPos deliverTo() { return deliverTo; }
    public void deliverTo(BlockPos terminal) { this.deliverTo = terminal; }
    /** The one-off pattern, or {@code null}. */
    public EncodedPattern oneOff() { return oneOff; }
    public void setOneOff(EncodedPattern pattern) { this.oneOff = pattern; }
    public int directSent() { return directSent; }
    public void sentDirect(int count) { this.directSent += count; }
    public Map<ItemKey, Integer> overflowed() { return Collections.unmodifiableMap(overflowed); }
    /** Records a remainder that had no room; non-positive counts are ignored. */
    public void overflowed(ItemKey key, int count) {
        // Counts for the same item add up: recording 3 and then 2 leaves 5.
        if (count > 0) overflowed.merge(key, count, Integer::sum);
    }
    public List<OrderStep> steps() { return steps; }
    public Map<ItemKey, Integer> reserved() { return Collections.unmodifiableMap(reserved); }
    public Map<ItemKey, Integer> missing() { return Collections.unmodifiableMap(missing); }

    public State state() { return state; }
    public String reason() { return reason; }
    void setState(State state, String reason) {
        this.state = state;
        // A null reason is kept as "" so save can always write it.
        this.reason = reason == null ? "" : reason;
    }
    public long doneAt() { return doneAt; }
    void setDoneAt(long doneAt) { this.doneAt = doneAt; }

    public boolean open() {
        return state == State.WAITING || state == State.RUNNING || state == State.BLOCKED;
    }

    /** Takes {@code count} units off a reservation, dropping it once used up. */
    void useReserved(ItemKey key, int count) {
        // Example: 5 reserved, use 3 leaves 2; use 7 removes the entry, and the excess is dropped
        // without error.
        int left = reserved.getOrDefault(key, 0) - count;
        if (left <= 0) reserved.remove(key); else reserved.put(key, left);
    }

    void clearReserved() { reserved.clear(); }

    /**
     * True when this open order has an active step other than {@code except} at
     * {@code producer}.
     */
    public boolean occupies(BlockPos producer, OrderStep except) {
        if (!open()) return false;
        for (OrderStep step : steps) {
            // except is matched by identity, so an equal but distinct step still counts.
            if (step != except && step.producer().equals(producer) && step.active()) return true;
        }
        return false;
    }

    // ----- persistence -----

    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.put("Item", Saving.key(key, registries));
        tag.putInt("Amount", amount);
        tag.putInt("Request", requestId);
        tag.putString("State", state.name());
        tag.putString("Reason", reason);
        tag.putLong("DoneAt", doneAt);
        // Written only when set, so load leaves deliverTo null when the key is absent.
        if (deliverTo != null) tag.putLong("DeliverTo", deliverTo.asLong());
        tag.putInt("Direct", directSent);
        tag.put("Reserved", Saving.counts(reserved, registries));
        tag.put("Missing", Saving.counts(missing, registries));
        if (!overflowed.isEmpty()) tag.put("Overflowed", Saving.counts(overflowed, registries));
        // A pattern that fails to encode is left out of the tag, and load then leaves oneOff null.
        if (oneOff != null) EncodedPattern.CODEC
                .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), oneOff)
                .result().ifPresent(saved -> tag.put("OneOff", saved));
        ListTag list = new ListTag();
        for (OrderStep step : steps) list.add(step.save(registries));
        tag.put("Steps", list);
        return tag;
    }

    static WorkOrder load(CompoundTag tag, HolderLookup.Provider registries) {
        ItemKey key = Saving.key(tag.getCompoundOrEmpty("Item"), registries).orElse(null);
        // Returns null when the item cannot be resolved; callers must handle a null order.
        if (key == null) return null;
        List<OrderStep> steps = new ArrayList<>();
        for (Tag raw : tag.getListOrEmpty("Steps")) {
            // Each entry is cast to CompoundTag, so a non-compound entry throws.
            steps.add(OrderStep.load((CompoundTag) raw, registries));
        }
        WorkOrder order = new WorkOrder(
                tag.getIntOr("Id", 0), key, tag.getIntOr("Amount", 0), tag.getIntOr("Request", 0),
                steps,
                Saving.counts(tag.getListOrEmpty("Reserved"), registries),
                Saving.counts(tag.getListOrEmpty("Missing"), registries));
        order.state = Saving.state(State.class, tag.getStringOr("State", ""), State.RUNNING);
        order.reason = tag.getStringOr("Reason", "");
        order.doneAt = tag.getLongOr("DoneAt", 0L);
        // Optional keys leave their defaults when absent.
        if (tag.contains("DeliverTo")) order.deliverTo = BlockPos.of(tag.getLongOr("DeliverTo", 0L));
        order.directSent = tag.getIntOr("Direct", 0);
        // Filled after construction because the constructor does not take overflow counts; an
        // absent list adds nothing.
        order.overflowed.putAll(Saving.counts(tag.getListOrEmpty("Overflowed"), registries));
        if (tag.contains("OneOff")) {
            order.oneOff = EncodedPattern.CODEC
                    .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("OneOff"))
                    .result().orElse(null);
        }
        return order;
    }
}
