package io.github.velvonor.mc.servus.foundation.machine.sink;

/** Splits a tick's budget over a list of amounts. */
public final class SinkBatch {
	private SinkBatch() {}

	/**
	 * Greedy split of a tick's budget over the amounts: units are handed out amount by amount until less
	 * than one unit of budget is left. Negative amounts and a negative budget count as zero.
	 *
	 * @return what to take from each amount, as long as {@code amounts}.
	 */
	public static int[] plan(int[] amounts, double budget) {
		var taken = new int[amounts.length];
		var left = Math.max(0, budget);
		for (int i = 0; i < amounts.length && left >= 1; i++) {
			// The fractional remainder is cut off, not carried: amounts {3, 5} with budget 4.5
			// give {3, 1}, and 0.5 is left over.
			var take = (int) Math.min(Math.max(0, amounts[i]), left);
			taken[i] = take;
			left -= take;
		}
		return taken;
	}
}
