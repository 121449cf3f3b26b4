package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

/**
 * One line of maintained stock: an item with a minimum and a maximum count. The bounds are
 * clamped so that {@code 0 <= min <= max}.
 */
public record StockRule(ItemKey key, int min, int max) {
	public StockRule {
		// For example, min -3 and max 5 become 0 and 5, while min 8 and max 2 become 8 and 8.
		min = Math.max(0, min);
		max = Math.max(min, max);
	}
}
