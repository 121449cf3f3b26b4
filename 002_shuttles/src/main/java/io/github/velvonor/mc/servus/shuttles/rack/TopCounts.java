package io.github.velvonor.mc.servus.shuttles.rack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The most common keys of a tally. Pure and Minecraft-free.
 */
final class TopCounts {
	private TopCounts() {
	}

	/**
	 * Up to {@code limit} keys, highest count first; equal counts keep the map's order. A limit of
	 * zero or less gives none.
	 */
	static <K> List<K> pick(final Map<K, Integer> counts, final int limit) {
		final List<Map.Entry<K, Integer>> entries = new ArrayList<>(counts.entrySet());
		// List.sort is stable, so ties stay in first-seen order.
		entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
		final List<K> top = new ArrayList<>();
		for (int i = 0; i < Math.min(Math.max(0, limit), entries.size()); i++) {
			top.add(entries.get(i).getKey());
		}
		return top;
	}
}
