package io.github.velvonor.mc.servus.shuttles.terminal;

import java.util.Locale;
import java.util.Properties;

/**
 * Display settings of the terminal, stored as properties.
 *
 * <p>Every setting is an enum; the constant name is also the stored value.
 */
public record TerminalSettings(
		TerminalSettings.Sort sort,
		TerminalSettings.Direction direction,
		TerminalSettings.View view,
		TerminalSettings.SearchMode search,
		TerminalSettings.Height height) {

	/** The sort order of the grid. */
	public enum Sort {
		/**
		 * Values are stored by constant name, so reordering constants only changes the cycle order
		 * of next(), while renaming one resets saved values to the default.
		 */
		NAME,
		AMOUNT,
		MOD
	}

	public enum Direction {
		ASCENDING,
		DESCENDING
	}

	/** Which entries the grid shows: all, in stock or craftable. */
	public enum View {
		ALL,
		STOCK,
		CRAFTABLE
	}

	/** How the search box is linked with JEI. */
	public enum SearchMode {
		NORMAL,
		JEI_SYNCED,
		JEI_TWO_WAY
	}

	/** Grid height in visible rows. */
	public enum Height {
		SMALL(4),
		MEDIUM(6),
		TALL(9),
		/**
		 * AUTO has no row limit of its own; whoever reads rows() has to clamp it.
		 */
		AUTO(Integer.MAX_VALUE);

		private final int rows;

		Height(int rows) {
			this.rows = rows;
		}

		/** Visible rows (maximum for AUTO). */
		public int rows() {
			return rows;
		}
	}

	/** The default settings, also the fallback for missing or unreadable values. */
	public static final TerminalSettings DEFAULT = new TerminalSettings(
			Sort.AMOUNT,
			Direction.DESCENDING,
			View.ALL,
			SearchMode.NORMAL,
			Height.AUTO);

	public TerminalSettings withSort(Sort value) {
		return new TerminalSettings(value, direction, view, search, height);
	}

	public TerminalSettings withDirection(Direction value) {
		return new TerminalSettings(sort, value, view, search, height);
	}

	public TerminalSettings withView(View value) {
		return new TerminalSettings(sort, direction, value, search, height);
	}

	public TerminalSettings withSearch(SearchMode value) {
		return new TerminalSettings(sort, direction, view, value, height);
	}

	public TerminalSettings withHeight(Height value) {
		return new TerminalSettings(sort, direction, view, search, value);
	}

	/** The next constant in declaration order, wrapping around. */
	public static <E extends Enum<E>> E next(E value) {
		E[] values = value.getDeclaringClass().getEnumConstants();
		// Wraps after the last constant: for Direction, (1 + 1) % 2 = 0 moves DESCENDING to
		// ASCENDING.
		return values[(value.ordinal() + 1) % values.length];
	}

	/** Writes each setting under its key as the constant name. */
	public Properties toProperties() {
		Properties properties = new Properties();
		properties.setProperty("sort", sort.name());
		properties.setProperty("direction", direction.name());
		properties.setProperty("view", view.name());
		properties.setProperty("search", search.name());
		properties.setProperty("height", height.name());
		return properties;
	}

	/** Reads the settings; a missing or unknown value falls back to the default for that setting. */
	public static TerminalSettings fromProperties(Properties properties) {
		return new TerminalSettings(
				read(properties, "sort", Sort.class, DEFAULT.sort),
				read(properties, "direction", Direction.class, DEFAULT.direction),
				read(properties, "view", View.class, DEFAULT.view),
				read(properties, "search", SearchMode.class, DEFAULT.search),
				read(properties, "height", Height.class, DEFAULT.height));
	}

	private static <E extends Enum<E>> E read(Properties properties, String key, Class<E> type, E fallback) {
		String value = properties.getProperty(key);
		if (value == null) {
			return fallback;
		}
		try {
			// Trimming and upper-casing with Locale.ROOT lets " name " read as NAME regardless of
			// the default locale's case rules.
			return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException unknown) {
			return fallback;
		}
	}
}
