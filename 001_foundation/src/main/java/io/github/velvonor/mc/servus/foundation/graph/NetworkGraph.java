package io.github.velvonor.mc.servus.foundation.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * A graph of the six axis neighbours that keeps its components correct under incremental insertion and
 * removal. Nodes are added with {@link #addNode} and taken out again with {@link #removeNode}; either
 * returns the {@link GraphChange} describing what moved.
 *
 * <h2>Incremental insertion</h2>
 * Adding a node unions the components touching it, keeping the largest and relabelling the members of the
 * others into it. {@link #addNode} reports the survivor together with the ids it absorbed.
 *
 * <h2>Split detection on removal</h2>
 * A removed node may be a bridge between parts of its component. {@link #removeNode} floods breadth first
 * from each neighbour that an earlier flood has not reached; every flood is one resulting part.
 * <ul>
 *   <li>A node that was alone in its component removes that component.
 *   <li>A node with at most one neighbour cannot split anything and walks nothing.
 *   <li>Otherwise the whole remaining component is walked.
 * </ul>
 *
 * <p>Member sets are hash sets, so neither the iteration order of {@link #members} nor the relabelling
 * order is deterministic.
 *
 * <p>Not thread safe. Changes leave through the return value only; the class holds no listeners.
 */
public final class NetworkGraph<N> {

    private final ConnectionRule<N> rule;

    /**
     * Every node has an entry in nodes, edges and componentOf and sits in exactly one members set;
     * edge sets are kept symmetric.
     */
    private final Map<NodePos, N> nodes = new HashMap<>();
    private final Map<NodePos, Set<NodePos>> edges = new HashMap<>();
    private final Map<NodePos, Integer> componentOf = new HashMap<>();
    private final Map<Integer, Set<NodePos>> members = new HashMap<>();
    /**
     * Ids start at 1 and are only ever incremented, so a fresh id never equals NO_COMPONENT and no
     * id is reused.
     */
    private int nextId = 1;

    public NetworkGraph(ConnectionRule<N> rule) {
        this.rule = rule;
    }

    /**
     * Places {@code node} at {@code pos} and joins it to every neighbour {@link ConnectionRule} accepts
     * from both sides. The largest touched component is kept and the rest absorbed. A node with no
     * connected neighbour gets a new component of its own.
     *
     * @throws IllegalArgumentException if {@code pos} already holds a node
     */
    public GraphChange addNode(NodePos pos, N node) {
        if (nodes.containsKey(pos)) {
            throw new IllegalArgumentException("Position already holds a node: " + pos);
        }

        nodes.put(pos, node);
        Set<NodePos> adjacent = new HashSet<>();
        for (Side side : Side.ALL) {
            NodePos other = pos.relative(side);
            N otherNode = nodes.get(other);
            // Both directions must accept, so even a one-sided rule still yields symmetric edges.
            if (otherNode != null
                    && rule.canConnect(pos, node, side, other, otherNode)
                    && rule.canConnect(other, otherNode, side.opposite(), pos, node)) {
                adjacent.add(other);
                // The neighbour's set gets the back edge here, keeping adjacency symmetric.
                edges.get(other).add(pos);
            }
        }
        edges.put(pos, adjacent);

        // Several neighbours may share one component; the set keeps each id once so it is merged
        // only once.
        Set<Integer> touched = new LinkedHashSet<>();
        for (NodePos a : adjacent) {
            touched.add(componentOf.get(a));
        }

        if (touched.isEmpty()) {
            int id = nextId++;
            Set<NodePos> set = new HashSet<>();
            set.add(pos);
            members.put(id, set);
            componentOf.put(pos, id);
            return new GraphChange(id, List.of(id), List.of(), List.of());
        }

        // Keeping the largest relabels the fewest nodes.
        int survivor = largest(touched);
        List<Integer> merged = new ArrayList<>();
        for (int id : touched) {
            if (id == survivor) {
                continue;
            }
            // The absorbed set is moved whole into the survivor, and its id disappears from
            // members.
            Set<NodePos> absorbed = members.remove(id);
            for (NodePos p : absorbed) {
                componentOf.put(p, survivor);
            }
            members.get(survivor).addAll(absorbed);
            merged.add(id);
        }

        // The new node joins only after the merge, so it is never counted when choosing the
        // largest.
        members.get(survivor).add(pos);
        componentOf.put(pos, survivor);
        return new GraphChange(survivor, List.of(), merged, List.of());
    }

    /**
     * Removes the node at {@code pos} and splits its component if that disconnects it. Of the parts that
     * result, the largest keeps the old id and the rest get new ones in {@link GraphChange#created()}. A
     * network that stays whole reports only the survivor.
     *
     * @throws IllegalArgumentException if {@code pos} holds no node
     */
    public GraphChange removeNode(NodePos pos) {
        if (!nodes.containsKey(pos)) {
            throw new IllegalArgumentException("Position holds no node: " + pos);
        }

        nodes.remove(pos);
        Set<NodePos> adjacent = edges.remove(pos);
        // Detaching pos from its neighbours first means the floods below cannot walk back through
        // it.
        for (NodePos a : adjacent) {
            edges.get(a).remove(pos);
        }
        int id = componentOf.remove(pos);
        Set<NodePos> set = members.get(id);
        set.remove(pos);

        // The node was alone, so its component id is dropped and reported as removed.
        if (set.isEmpty()) {
            members.remove(id);
            return new GraphChange(GraphChange.NO_COMPONENT, List.of(), List.of(), List.of(id));
        }

        // A pendant or isolated node cannot split anything, so it never walks.
        if (adjacent.size() <= 1) {
            return GraphChange.survivorOnly(id);
        }

        // Flood from each neighbour not yet reached; every flood collects one resulting part.
        List<Set<NodePos>> parts = new ArrayList<>();
        Set<NodePos> seen = new HashSet<>();

        // Every remaining member reached pos through some neighbour, so together these floods
        // cover the whole remaining component.
        for (NodePos start : adjacent) {
            if (!seen.contains(start)) {
                parts.add(collect(start, seen));
            }
        }

        if (parts.size() == 1) {
            // All neighbours still reach each other, so the component is intact.
            return GraphChange.survivorOnly(id);
        }

        // The largest part keeps the old id; the others are relabelled with new ids.
        parts.sort((a, b) -> Integer.compare(b.size(), a.size()));
        // The nodes of the largest part already map to id in componentOf; only the members set is
        // replaced.
        members.put(id, parts.get(0));

        List<Integer> created = new ArrayList<>();
        // Only the smaller parts are relabelled, one new id each.
        for (int i = 1; i < parts.size(); i++) {
            int newId = nextId++;
            Set<NodePos> part = parts.get(i);
            members.put(newId, part);
            for (NodePos p : part) {
                componentOf.put(p, newId);
            }
            created.add(newId);
        }

        return new GraphChange(id, created, List.of(), List.of());
    }

    /**
     * Re-evaluates every connection of the node at {@code pos} against {@link ConnectionRule}, for a case
     * in which the answer changed without the node being added or removed. Done by removing and re-adding
     * the node; the two changes are combined with {@link GraphChange#andThen}.
     *
     * @throws IllegalArgumentException if {@code pos} holds no node
     */
    public GraphChange refresh(NodePos pos) {
        N node = nodes.get(pos);
        if (node == null) {
            throw new IllegalArgumentException("Position holds no node: " + pos);
        }
        // The removal completes before the add runs. Example: removing a bridge of component 3
        // creates 7; re-adding merges 7 back into 3, so the combined change reports only survivor
        // 3.
        return removeNode(pos).andThen(addNode(pos, node));
    }

    public boolean contains(NodePos pos) {
        return nodes.containsKey(pos);
    }

    public Optional<N> node(NodePos pos) {
        return Optional.ofNullable(nodes.get(pos));
    }

    /**
     * The id of the component holding {@code pos}. Ids change when components merge or split, so an owner
     * keying per component state by id must follow the {@link GraphChange} values it receives.
     */
    public OptionalInt componentOf(NodePos pos) {
        Integer id = componentOf.get(pos);
        return id == null ? OptionalInt.empty() : OptionalInt.of(id);
    }

    public Set<NodePos> members(int componentId) {
        Set<NodePos> set = members.get(componentId);
        return set == null ? Set.of() : Collections.unmodifiableSet(set);
    }

    public Set<NodePos> neighbors(NodePos pos) {
        Set<NodePos> set = edges.get(pos);
        return set == null ? Set.of() : Collections.unmodifiableSet(set);
    }

    public Set<Integer> componentIds() {
        return Collections.unmodifiableSet(members.keySet());
    }

    public int size() {
        return nodes.size();
    }

    /** The largest component, ties going to the smaller id. */
    private int largest(Set<Integer> ids) {
        // Starting at -1 lets the first id always win; the smaller-id tie break makes the result
        // independent of set order.
        int best = -1;
        int bestSize = -1;
        for (int id : ids) {
            int size = members.get(id).size();
            if (size > bestSize || (size == bestSize && id < best)) {
                best = id;
                bestSize = size;
            }
        }
        return best;
    }

    /** Breadth first flood that claims nodes into {@code seen} and returns this part. */
    private Set<NodePos> collect(NodePos start, Set<NodePos> seen) {
        Set<NodePos> part = new HashSet<>();
        Deque<NodePos> queue = new ArrayDeque<>();
        queue.add(start);
        // Nodes are marked when queued, not when polled, so none is queued twice.
        seen.add(start);

        while (!queue.isEmpty()) {
            NodePos current = queue.poll();
            part.add(current);
            // The removed node has already left every edge set, so the flood cannot cross it.
            for (NodePos next : edges.get(current)) {
                if (seen.add(next)) {
                    queue.add(next);
                }
            }
        }
        return part;
    }
}
