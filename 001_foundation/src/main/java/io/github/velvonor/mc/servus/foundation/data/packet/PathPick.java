package io.github.velvonor.mc.servus.foundation.data.packet;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * Among the routes with the fewest hops, picks the one whose weakest hop is
 * widest. The search grows outward from the starts in hop layers: the first
 * layer that reaches a goal ends the search, and among its goal nodes only
 * the widest bottleneck wins. Every tie is broken by iteration order, which
 * is why each layer is walked sorted.
 */
public final class PathPick {
	/** The canonical order every tie is broken by. */
	public static final Comparator<NodePos> NODE_ORDER = Comparator
			.comparingInt(NodePos::x)
			.thenComparingInt(NodePos::y)
			.thenComparingInt(NodePos::z);

	private PathPick() {
	}

	/**
	 * Returns the nodes from a start to a goal, both included. Returns empty when either set is
	 * empty or no goal is reachable. A start that is also a goal gives a one-node path.
	 */
	public static Optional<List<NodePos>> best(final Set<NodePos> starts, final Set<NodePos> goals, final Function<NodePos, Set<NodePos>> neighbours, final ToDoubleFunction<NodePos> bandwidth) {
		if (starts.isEmpty() || goals.isEmpty())
			return Optional.empty();

		final Map<NodePos, Integer> distance = new HashMap<>();
		final Map<NodePos, Double> bottleneck = new HashMap<>();
		final Map<NodePos, NodePos> previous = new HashMap<>();
		List<NodePos> layer = new ArrayList<>();
		for (final NodePos start : sorted(starts)) {
			distance.put(start, 0);
			// A start's bottleneck is its own bandwidth, so the endpoints also limit the route.
			bottleneck.put(start, bandwidth.applyAsDouble(start));
			// The self-link marks a start, and path() stops when it reaches it.
			previous.put(start, start);
			layer.add(start);
		}
		int depth = 0;
		while (!layer.isEmpty()) {
			NodePos reached = null;
			for (final NodePos at : layer) {
				// Strict > keeps the earliest goal in layer order when bottlenecks tie.
				if (goals.contains(at) && (reached == null || bottleneck.get(at) > bottleneck.get(reached)))
					reached = at;
			}
			if (reached != null)
				return Optional.of(path(previous, reached));

			depth++;
			final Deque<NodePos> next = new ArrayDeque<>();
			for (final NodePos at : layer) {
				final double through = bottleneck.get(at);
				for (final NodePos neighbour : sorted(neighbours.apply(at))) {
					final Integer known = distance.get(neighbour);
					// The route width is the narrower of the path so far and this node. For
					// example, 8 through a node of 3 gives 3.
					final double width = Math.min(through, bandwidth.applyAsDouble(neighbour));
					// The first visit fixes a node's depth. A node first reached at an earlier
					// depth is never revisited, so fewer hops always beat a wider route.
					if (known == null) {
						distance.put(neighbour, depth);
						bottleneck.put(neighbour, width);
						previous.put(neighbour, at);
						next.add(neighbour);
					} else if (known == depth && width > bottleneck.get(neighbour)) {
						// Same depth, wider: switch to this predecessor.
						bottleneck.put(neighbour, width);
						previous.put(neighbour, at);
					}
				}
			}
			// The next layer keeps discovery order: layer order first, then sorted neighbours.
			layer = new ArrayList<>(next);
		}
		return Optional.empty();
	}

	private static List<NodePos> sorted(final Set<NodePos> positions) {
		final List<NodePos> list = new ArrayList<>(positions);
		list.sort(NODE_ORDER);
		return list;
	}

	/**
	 * Walks predecessors back to the self-linked start, then reverses, so the list runs from start
	 * to end.
	 */
	private static List<NodePos> path(final Map<NodePos, NodePos> previous, final NodePos end) {
		final List<NodePos> path = new ArrayList<>();
		NodePos at = end;
		while (true) {
			path.add(at);
			final NodePos before = previous.get(at);
			if (before.equals(at)) {
				Collections.reverse(path);
				return path;
			}
			at = before;
		}
	}
}
