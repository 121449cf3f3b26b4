package io.github.velvonor.mc.servus.foundation.logistics.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * A round-robin insertion planner: offers each target as much of a packet as
 * it can accept, and cycles among the targets of one priority so equivalent
 * ones share the flow. Channels are independent, and within a channel a
 * <em>higher</em> priority is tried first.
 * <ul>
 *   <li>{@link #rebuild} groups targets per channel by priority;</li>
 *   <li>{@link #plan} hands the packet out as a series of offers without
 *       reserving capacity;</li>
 *   <li>{@link #delivered} moves the rotation past the target that accepted.</li>
 * </ul>
 */
public final class RoundRobinPlan<T> {
    /** One candidate: which channel it serves, its priority, what it is. */
    public record Target<T>(int channel, int priority, T value) {}

    /** One handout: the target and how much it may accept right now. */
    public record Offer<T>(T target, int amount) {}

    private static final class Group<T> {
        final int priority;
        final List<T> targets = new ArrayList<>();

        Group(int priority) { this.priority = priority; }
    }

    private record Key(int channel, int priority) {}

    private final Map<Integer, List<Group<T>>> channels = new HashMap<>();
    private final Map<Key, Integer> cursors = new HashMap<>();

    /** Regroups the targets per channel, highest priority first. */
    public void rebuild(final Collection<Target<T>> targets) {
        // Cursors are deliberately kept, so the rotation continues across a rebuild.
        channels.clear();
        final Map<Integer, Map<Integer, Group<T>>> byChannel = new HashMap<>();
        for (final Target<T> target : targets) {
            byChannel.computeIfAbsent(target.channel(), c -> new HashMap<>())
                    .computeIfAbsent(target.priority(), p -> new Group<>(p))
                    .targets.add(target.value());
        }
        for (final Map.Entry<Integer, Map<Integer, Group<T>>> entry : byChannel.entrySet()) {
            final List<Group<T>> groups = new ArrayList<>(entry.getValue().values());
            // Sorting b before a gives descending order, so the highest priority is tried first.
            groups.sort((a, b) -> Integer.compare(b.priority, a.priority));
            channels.put(entry.getKey(), groups);
        }
    }

    public void clear() {
        channels.clear();
        cursors.clear();
    }

    public boolean hasTargets(final int channel) {
        final List<Group<T>> groups = channels.get(channel);
        return groups != null && !groups.isEmpty();
    }

    /**
     * Hands out the packet: offers one after another, each up to the target's
     * current room, until the packet is covered. Within a priority the rotation
     * starts after the last delivered target. Reserves nothing; the receiver
     * decides what it actually accepts.
     */
    public List<Offer<T>> plan(final int channel, final int amount, final ToIntFunction<T> capacity) {
        final List<Offer<T>> offers = new ArrayList<>();
        final List<Group<T>> groups = channels.get(channel);
        // An unknown channel or a non-positive amount yields no offers.
        if (groups == null || amount <= 0) {
            return offers;
        }
        int remaining = amount;
        for (final Group<T> group : groups) {
            final int size = group.targets.size();
            // Cursors are keyed by channel and priority and survive rebuild, so the modulo keeps a
            // stale cursor in range if the group shrank. For example, a saved cursor of 3 with 2
            // targets starts at index 1. Math.max(1, size) avoids a division by zero.
            final int cursor = cursors.getOrDefault(new Key(channel, group.priority), 0) % Math.max(1, size);
            for (int i = 0; i < size && remaining > 0; i++) {
                final T target = group.targets.get((cursor + i) % size);
                // A target reporting zero or negative room yields take <= 0 and gets no offer.
                final int take = Math.min(remaining, capacity.applyAsInt(target));
                if (take > 0) {
                    offers.add(new Offer<>(target, take));
                    remaining -= take;
                }
            }
            // Offers within a group may cover only part of the packet. The remainder then spills
            // into the next lower priority.
            if (remaining <= 0) {
                break; // the packet is handed out; lower priorities get nothing
            }
        }
        return offers;
    }

    /** The next rotation of the target's group starts with the target after it. */
    public void delivered(final int channel, final T target) {
        final List<Group<T>> groups = channels.get(channel);
        if (groups == null) {
            return;
        }
        for (final Group<T> group : groups) {
            // Groups are searched in priority order, so a value listed under two priorities only
            // advances the cursor of the higher one. An unknown target changes nothing.
            final int index = group.targets.indexOf(target);
            if (index >= 0) {
                // For example, delivering to index 2 of 3 targets wraps the cursor to 0.
                cursors.put(new Key(channel, group.priority), (index + 1) % group.targets.size());
                return;
            }
        }
    }
}
