package io.github.velvonor.mc.servus.shuttles.gantry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * How much fluid the gantry fetches to top a tank up to its keep amount, and from which sources.
 */
public final class FluidRestockPlan {
	/**
	 * A source of the fluid, and how much can be taken from it.
	 */
	public record Source<T>(T id, int free, int distance) {
	}

	private FluidRestockPlan() {
	}

	/**
	 * How much a destination misses of its keep amount once what it holds and what is already on
	 * its way are counted. Never negative.
	 */
	public static int missing(int keep, int amount, int incoming) {
		// Negative incoming counts as zero. With keep 1000, amount 300 and incoming 200, the
		// result is 500.
		return Math.max(0, keep - amount - Math.max(0, incoming));
	}

	/**
	 * How much one fetch takes: at most what is missing, what the shuttle holds and what the
	 * source has free. Amounts below {@code minLoad} are skipped unless they cover all that is
	 * missing.
	 */
	public static int amount(int missing, int minLoad, int shuttleCapacity, int sourceFree) {
		if (missing <= 0 || shuttleCapacity <= 0 || sourceFree <= 0)
			return 0;
		int amount = Math.min(missing, Math.min(shuttleCapacity, sourceFree));
		// A small load is allowed when it finishes the job. With missing 100 and minLoad 250, it
		// returns 100. A source with only 100 free against 1000 missing gives 0.
		return amount < minLoad && amount < missing ? 0 : amount;
	}

	/**
	 * The sources with anything free, the most free first and the nearer one on a tie.
	 */
	public static <T> List<Source<T>> sources(List<Source<T>> candidates) {
		// Builds a new list, so candidates is left unchanged. Sources with zero or negative free
		// are dropped.
		List<Source<T>> sources = new ArrayList<>();
		for (Source<T> candidate : candidates) {
			if (candidate.free() > 0)
				sources.add(candidate);
		}
		// List.sort is stable, so equal free and distance keep the input order.
		sources.sort(Comparator.comparingInt(Source<T>::free).reversed()
			.thenComparingInt(Source::distance));
		return sources;
	}
}
