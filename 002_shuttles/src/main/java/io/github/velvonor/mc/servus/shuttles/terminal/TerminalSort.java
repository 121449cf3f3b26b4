package io.github.velvonor.mc.servus.shuttles.terminal;

import java.util.Comparator;
import java.util.Locale;

/**
 * Sorting of the terminal grid entries.
 */
public final class TerminalSort {

	/** What one entry contributes to sorting: name, count and mod. */
	public record Key(String name, long count, String mod) {}

	private TerminalSort() {}

	/**
	 * Comparator for the chosen sort and direction; ties are broken by name,
	 * then mod, both ascending, so equal entries keep a stable order.
	 */
	public static Comparator<Key> comparator(TerminalSettings.Sort sort, TerminalSettings.Direction direction) {
		// Names and mods are compared without regard to case.
		Comparator<Key> byName = Comparator.comparing(key -> key.name().toLowerCase(Locale.ROOT));
		Comparator<Key> byMod = Comparator.comparing(key -> key.mod().toLowerCase(Locale.ROOT));
		Comparator<Key> primary = switch (sort) {
			case NAME -> byName;
			case AMOUNT -> Comparator.comparingLong(Key::count);
			case MOD -> byMod;
		};
		if (direction == TerminalSettings.Direction.DESCENDING) {
			// Only the primary key is reversed; the name and mod tie-breakers stay ascending.
			primary = primary.reversed();
		}
		return primary.thenComparing(byName).thenComparing(byMod);
	}
}
