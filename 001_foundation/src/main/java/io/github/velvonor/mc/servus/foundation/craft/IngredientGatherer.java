package io.github.velvonor.mc.servus.foundation.craft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Greedy first-fit gatherer for grid recipes: walks the storage slots in order and takes each key's
 * remaining demand from the slots holding it, stopping as soon as the demand is covered.
 *
 * <p>The greed is exact, not a heuristic: which slot a unit comes from is interchangeable, so a
 * demand is coverable iff the sum over slots of {@code min(count, remaining)} reaches zero.
 *
 * <p>Pure over the per-slot keys and counts; no item or inventory types, so it is unit-testable
 * without a server.
 */
public final class IngredientGatherer {

	private IngredientGatherer() {}

	/**
	 * Plan to gather {@code required} from {@code slotKeys} (the item key in every slot, {@code null}
	 * where it is not part of the demand) with {@code slotCounts} units available.
	 *
	 * @return the units to take from each slot, or empty when the recipe cannot be covered
	 */
	public static <K> Optional<int[]> gather(List<K> slotKeys, int[] slotCounts, Map<K, Integer> required) {
		// Slots that are not needed keep a take of 0.
		int[] take = new int[slotKeys.size()];
		Map<K, Integer> remaining = new HashMap<>(required);
		// Zero or negative demands are dropped, so they never block success, and an empty demand
		// yields an all-zero plan.
		remaining.values().removeIf(c -> c <= 0);
		// The loop stops as soon as every demand is covered, leaving later slots untouched.
		// slotCounts must be at least as long as slotKeys.
		for (int slot = 0; slot < slotKeys.size() && !remaining.isEmpty(); slot++) {
			K key = slotKeys.get(slot);
			if (key == null) { continue; }
			Integer needed = remaining.get(key);
			if (needed == null) { continue; }
			// For example, a need of 5 with 3 in the slot takes 3 and leaves 2 for later slots.
			int taken = Math.min(needed, slotCounts[slot]);
			// Empty slots and slots with negative counts contribute nothing.
			if (taken <= 0) { continue; }
			take[slot] = taken;
			if (taken == needed) {
				remaining.remove(key);
			} else {
				remaining.put(key, needed - taken);
			}
		}
		return remaining.isEmpty() ? Optional.of(take) : Optional.empty();
	}
}
