package io.github.velvonor.mc.servus.foundation.picker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Picker list model: a NONE row pinned to the top, the rest by display name (case-insensitive), id breaking ties,
 * and a case-insensitive name/id filter that keeps NONE visible whatever the query. Pure; entries arrive as
 * already-resolved {@code id -> name} pairs.
 */
public final class PickerList {

    /** The id a picker uses for its "none" row. */
    public static final String NONE_ID = "";

    /** One picker row: the entry's id and its resolved display name; the empty id is the NONE row. */
    public record Item(String id, String name) {

        public boolean isNone() { return NONE_ID.equals(id); }
    }

    /**
     * False sorts before true, so negating isNone puts NONE first. Locale.ROOT keeps the name
     * order the same whatever the default locale.
     */
    private static final Comparator<Item> ORDER = Comparator.comparing((Item item) -> !item.isNone())
            .thenComparing(item -> item.name().toLowerCase(Locale.ROOT))
            .thenComparing(Item::id);

    private PickerList() {}

    /** {@code items} in picker order: NONE first, then by name (case-insensitive), then by id. */
    public static List<Item> sorted(Collection<Item> items) {
        // The copy leaves the caller's collection untouched, so unmodifiable input is fine.
        List<Item> list = new ArrayList<>(items);
        list.sort(ORDER);
        return list;
    }

    /** {@code items} narrowed to a typed filter, keeping their order. A blank query keeps everything; NONE always
     *  stays; otherwise an item matches when its name or id contains the trimmed, lower-cased query. */
    public static List<Item> filter(List<Item> items, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A blank query returns an unmodifiable copy, while a non-blank query returns a fresh
        // mutable list.
        if (needle.isEmpty()) return List.copyOf(items);

        List<Item> found = new ArrayList<>();
        for (Item item : items) {
            // NONE is tested before the name, so no query can hide it.
            if (item.isNone()
                    || item.name().toLowerCase(Locale.ROOT).contains(needle)
                    || item.id().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(item);
            }
        }
        return found;
    }
}
