package io.github.velvonor.mc.servus.shuttles.rack;

import io.github.velvonor.mc.servus.shuttles.lock.SlotFill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fill-state summary of a rack section: slots in use plus the most common item types. Pure and
 * Minecraft-free — slots arrive as already-flattened {@link SlotFill.Slot}s (counts included).
 */
public record SectionFill<K>(int used, int total, List<Entry<K>> top) {
	/** One of the section's most common item types and its summed count. */
	public record Entry<K>(K key, int count) {
	}

	public static <K> SectionFill<K> of(final List<SlotFill.Slot<K>> slots, final int topLimit) {
		final Map<K, Integer> totals = new LinkedHashMap<>();
		for (final SlotFill.Slot<K> slot : slots) {
			// Null keys and zero counts stay out of the totals, but their slots still count toward
			// total.
			if (slot.key() != null && slot.count() > 0) {
				totals.merge(slot.key(), slot.count(), Integer::sum);
			}
		}
		final List<Entry<K>> top = new ArrayList<>();
		for (final K key : TopCounts.pick(totals, topLimit)) {
			top.add(new Entry<>(key, totals.get(key)));
		}
		// total counts every slot, empty ones included. used comes from SlotFill.inUse.
		return new SectionFill<>(SlotFill.inUse(slots), slots.size(), List.copyOf(top));
	}

	/** Every slot of the section is in use. */
	public boolean full() {
		// Without the total > 0 guard, a section with no slots would count as full (0 >= 0).
		return this.total > 0 && this.used >= this.total;
	}

	/** The section holds no items at all. */
	public boolean isEmpty() {
		// Judged by used alone, so a section with no slots counts as empty.
		return this.used == 0;
	}
}
