package io.github.velvonor.mc.servus.foundation.logistics.channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The world's channels: create, rename, repaint and delete. Names are judged without case and
 * within a team; the default channel is absent from the map and produced on lookup.
 */
public final class ChannelList {

    public static final int DEFAULT_ID = 0;
    public static final int MAX_NAME = 24;

    public enum NameProblem {EMPTY, TOO_LONG, TAKEN}

    /** Default first, then by name without case, then by id. */
    private static final Comparator<Channel> BY_NAME = Comparator
            .comparing((Channel channel) -> !channel.isDefault())
            .thenComparing(channel -> channel.name().toLowerCase(Locale.ROOT))
            .thenComparingInt(Channel::id);

    private final Map<Integer, Channel> entries = new LinkedHashMap<>();
    /**
     * Next id to hand out. It is never below 1 and always above every stored id, so a new channel
     * never takes id 0 or an id already in use.
     */
    private int nextId;

    public ChannelList() {
        this(List.of(), 1);
    }

    /** Restore from saved data. Any stray {@link #DEFAULT_ID} entries are discarded. */
    public ChannelList(Collection<Channel> channels, int requestedNextId) {
        // Example: saved ids 3 and 7 with requestedNextId 5 give nextId 8; a requestedNextId of 0
        // is raised to 1.
        int next = Math.max(1, requestedNextId);
        for (Channel channel : channels) {
            if (channel.isDefault()) {
                continue;
            }
            entries.put(channel.id(), channel);
            next = Math.max(next, channel.id() + 1);
        }
        this.nextId = next;
    }

    public int nextId() {
        return nextId;
    }

    public Collection<Channel> all() {
        return Collections.unmodifiableCollection(entries.values());
    }

    /** The channel, Default for id 0, or null for an id no longer in the world. */
    public Channel get(int id) {
        return id == DEFAULT_ID ? Channel.DEFAULT : entries.get(id);
    }

    public boolean exists(int id) {
        return get(id) != null;
    }

    /** The id if it exists, otherwise Default. */
    public int resolve(int id) {
        return exists(id) ? id : DEFAULT_ID;
    }

    public List<Channel> forTeam(UUID team) {
        List<Channel> list = new ArrayList<>();
        for (Channel channel : entries.values()) {
            // The default channel is never stored in entries, so it is never part of a team's
            // list.
            if (channel.team().equals(team)) {
                list.add(channel);
            }
        }
        return list;
    }

    /** The cleaned form a name is stored, judged and matched in. */
    public static String clean(String name) {
        return name == null ? "" : name.strip();
    }

    /**
     * exceptId lets an edit keep its own name, and create passes 0, which matches no stored
     * channel. Case is ignored, so "Water" clashes with "water" in the same team but not across
     * teams.
     */
    public Optional<NameProblem> nameProblem(UUID team, String name, int exceptId) {
        String cleaned = clean(name);
        if (cleaned.isEmpty()) {
            return Optional.of(NameProblem.EMPTY);
        }
        if (cleaned.length() > MAX_NAME) {
            return Optional.of(NameProblem.TOO_LONG);
        }
        for (Channel channel : entries.values()) {
            if (channel.id() != exceptId && channel.team().equals(team) && channel.name().equalsIgnoreCase(cleaned)) {
                return Optional.of(NameProblem.TAKEN);
            }
        }
        return Optional.empty();
    }

    public Optional<Channel> create(UUID team, String name, int colour, String icon) {
        Objects.requireNonNull(team, "team");
        if (nameProblem(team, name, 0).isPresent() || !ChannelColours.valid(colour)) {
            return Optional.empty();
        }
        // The stored name is stripped and a blank icon becomes null. nextId moves on only when
        // creation succeeds.
        Channel channel = new Channel(nextId++, team, clean(name), colour, blankToNull(icon));
        entries.put(channel.id(), channel);
        return Optional.of(channel);
    }

    public Optional<Channel> edit(int id, String name, int colour, String icon) {
        Channel old = entries.get(id);
        if (old == null || nameProblem(old.team(), name, id).isPresent() || !ChannelColours.valid(colour)) {
            return Optional.empty();
        }
        Channel channel = new Channel(id, old.team(), clean(name), colour, blankToNull(icon));
        entries.put(id, channel);
        return Optional.of(channel);
    }

    /**
     * This only removes the channel; callers decide with deletable(). Default is never in entries,
     * so it cannot be removed here.
     */
    public boolean delete(int id) {
        return entries.remove(id) != null;
    }

    /**
     * Is this channel allowed to be deleted? Never for Default; otherwise only when it has no loaded
     * use, or its single loaded use is the side being edited.
     */
    public static boolean deletable(int id, int loadedUses, int usesOnOpenSide) {
        // Example: one loaded use, on the open side, is deletable; two uses, or one use on another
        // side, is not.
        return id != DEFAULT_ID && (loadedUses == 0 || loadedUses == 1 && usesOnOpenSide == 1);
    }

    /** The picker's rows: Default pinned first, then channels whose name matches the query. */
    public static List<Channel> matching(Collection<Channel> channels, String query, Set<Integer> usedIds) {
        String needle = clean(query).toLowerCase(Locale.ROOT);
        List<Channel> found = new ArrayList<>();
        found.add(Channel.DEFAULT); // always offered
        for (Channel channel : channels) {
            if (channel.isDefault()) {
                continue;
            }
            // A null usedIds turns this filter off; otherwise only channels in use are listed.
            if (usedIds != null && !usedIds.contains(channel.id())) {
                continue;
            }
            if (needle.isEmpty()
                    || channel.name().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(channel);
            }
        }
        // Default stays first after sorting, because BY_NAME orders it ahead of every other
        // channel.
        found.sort(BY_NAME);
        return found;
    }

    private static String blankToNull(String icon) {
        return icon == null || icon.isBlank() ? null : icon;
    }
}
