package io.github.velvonor.mc.servus.foundation.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * What a single {@link NetworkGraph#addNode} or {@link NetworkGraph#removeNode} operation did to the
 * component structure.
 *
 * <p>{@link #survivor} is the component the changed node belongs to afterwards, or {@link #NO_COMPONENT}
 * when its component was emptied. {@link #created}, {@link #merged} and {@link #removed} record the other
 * ids that appeared or went away, so an owner can throw away state that was keyed by a dead id.
 *
 * @param survivor the component id of the changed node, or {@link #NO_COMPONENT}
 * @param created  ids of components that were newly created
 * @param merged   ids whose members were absorbed into {@code survivor} and no longer exist
 * @param removed  ids whose members left the graph entirely
 */
public record GraphChange(int survivor, List<Integer> created, List<Integer> merged, List<Integer> removed) {

    /** Returned by {@link NetworkGraph#removeNode} when the removed node's component is left empty. */
    public static final int NO_COMPONENT = -1;

    /** The change of an operation that did not alter any component. */
    public static final GraphChange NONE = new GraphChange(NO_COMPONENT, List.of(), List.of(), List.of());

    /**
     * Copies each list so the record never shares a caller's mutable list; List.copyOf also throws
     * on a null element.
     */
    public GraphChange {
        created = List.copyOf(created);
        merged = List.copyOf(merged);
        removed = List.copyOf(removed);
    }

    /** A change to none of the structure, where the survivor id is unchanged. */
    public static GraphChange survivorOnly(int survivor) {
        return new GraphChange(survivor, List.of(), List.of(), List.of());
    }

    /**
     * Ignores survivor, so a survivorOnly change counts as empty.
     */
    public boolean isEmpty() {
        return created.isEmpty() && merged.isEmpty() && removed.isEmpty();
    }

    /**
     * The change of {@code this} operation followed immediately by {@code next}, netted so that an id
     * {@code this} created and {@code next} then merged or removed nets to nothing. {@code survivor} is
     * taken from {@code next}.
     */
    public GraphChange andThen(GraphChange next) {
        List<Integer> created = new ArrayList<>(this.created);
        List<Integer> merged = new ArrayList<>(this.merged);
        List<Integer> removed = new ArrayList<>(this.removed);

        for (int id : next.created) {
            created.add(id);
        }
        for (int id : next.merged) {
            // An id this change created and next merged existed only in between, so it cancels
            // out. Example: created [7], then next merged [7], nets to created [] and merged [].
            if (!created.remove(Integer.valueOf(id))) {
                merged.add(id);
            }
        }
        for (int id : next.removed) {
            // Same netting for removal: an id created and then emptied within the combined change
            // is never reported.
            if (!created.remove(Integer.valueOf(id))) {
                removed.add(id);
            }
        }
        return new GraphChange(next.survivor, created, merged, removed);
    }
}
