package io.github.velvonor.mc.servus.shuttles.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fill side of the storage overview, boiled down to plain numbers. Amounts are
 * {@code long}s throughout.
 */
public final class StorageFill {
	/** Report key of the bucket for bays without a zone. */
	public static final String NO_ZONE = "";

	private StorageFill() {
	}

	/** One bay as the terminal reports it. */
	public record Bay(String zoneKey, String zoneName, int used, int total) {
	}

	/** One tank's current fill. */
	public record Tank(long amount, long capacity) {
	}

	/**
	 * One tally row: a zone aggregate or the network total ({@code key} is the zone key,
	 * {@link #NO_ZONE} for bays without one, empty for the network row).
	 */
	public record Row(String key, String name, long used, long total) {

		/**
		 * A row with zero or negative total is never full.
		 */
		public boolean full() {
			return total > 0 && used >= total;
		}

		/** used/total — the bar's fill fraction. {@code 0} for an empty row. */
		public double share() {
			// For example, used 30 and total 120 give 0.25.
			return total <= 0 ? 0 : (double) used / total;
		}

		/** The bucket of bays that carry no zone membership. */
		public boolean unzoned() {
			return NO_ZONE.equals(key);
		}
	}

	/**
	 * bays counts bays, not zone rows. EMPTY is the report for no bays and no tanks.
	 */
	public record Report(Row items, int bays, List<Row> zones, long fluid, long fluidCapacity, int tanks) {
		public static final Report EMPTY = new Report(new Row(NO_ZONE, "", 0, 0), 0, List.of(), 0, 0, 0);

		public boolean fluidFull() {
			// Zero capacity never counts as full.
			return fluidCapacity > 0 && fluid >= fluidCapacity;
		}
	}

	/**
	 * Full rows first, then most-filled first; on ties zoned rows come before the unzoned
	 * bucket, then by name.
	 */
	public static final Comparator<Row> ORDER = Comparator.comparing((Row r) -> !r.full())
			.thenComparing(Comparator.comparingDouble(Row::share).reversed())
			.thenComparing(Row::unzoned).thenComparing(Row::name);

	/**
	 * Bays are grouped by zoneKey, and each zone keeps the name of its last bay seen. Sums are
	 * longs, so adding many int bay counts cannot overflow.
	 */
	public static Report of(List<Bay> bays, List<Tank> tanks) {
		long su = 0, st = 0;
		Map<String, long[]> per = new LinkedHashMap<>(); // insertion-ordered: deterministic rows
		Map<String, String> names = new LinkedHashMap<>();
		for (Bay b : bays) {
			su += b.used();
			st += b.total();
			long[] sums = per.computeIfAbsent(b.zoneKey(), k -> new long[2]);
			sums[0] += b.used();
			sums[1] += b.total();
			names.put(b.zoneKey(), b.zoneName());
		}
		List<Row> zones = new ArrayList<>();
		per.forEach((key, sums) -> zones
				.add(new Row(key, NO_ZONE.equals(key) ? "" : names.get(key), sums[0], sums[1])));
		// List.sort is stable, so insertion order only decides between rows that ORDER ranks
		// equal.
		zones.sort(ORDER);

		long fl = 0, fc = 0;
		for (Tank t : tanks) {
			fl += t.amount();
			fc += t.capacity();
		}
		// List.copyOf makes the report's zone list unmodifiable.
		return new Report(new Row(NO_ZONE, "", su, st), bays.size(), List.copyOf(zones), fl, fc, tanks.size());
	}
}
