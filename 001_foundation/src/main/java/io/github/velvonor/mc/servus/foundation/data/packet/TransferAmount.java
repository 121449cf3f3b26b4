package io.github.velvonor.mc.servus.foundation.data.packet;

/**
 * The arithmetic at the core of a packet tick, separated from level access.
 *
 * A tick's transfer is the minimum of what the source holds, what the target
 * accepts, the remaining delivery size and both gates' token allowances.
 */
public final class TransferAmount {
	/** "Unrestricted". */
	public static final int NO_GATE = Integer.MAX_VALUE;

	private TransferAmount() {
	}

	public static int of(final int left, final int sourceHas, final int targetTakes, final int sourceGate, final int targetGate) {
		// For example, left 64, source 20, target 30 and gates 16 and NO_GATE give 16.
		int amount = Math.min(left, Math.min(sourceHas, targetTakes));
		amount = Math.min(amount, Math.min(sourceGate, targetGate));
		// Negative inputs clamp to 0, so no negative transfer is returned.
		return Math.max(0, amount);
	}

	/** Clamps only by the remaining amount and both gates; the path
	 * allowance is applied by the caller. */
	public static int gates(final int left, final int sourceGate, final int targetGate) {
		// NO_GATE stands in for the source and target amounts, so only the remaining amount and
		// the gates limit the result.
		return of(left, NO_GATE, NO_GATE, sourceGate, targetGate);
	}
}
