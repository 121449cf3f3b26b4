package io.github.velvonor.mc.servus.shuttles.terminal;

/**
 * The arithmetic of a request: how much comes from stock and how much is to
 * be crafted, as pure functions.
 */
public record RequestSplit(int fromStock, int toCraft) {
	/**
	 * Prefilled amount when an item is chosen: a full stack when craftable,
	 * otherwise the stack capped by what can be requested, at least 1.
	 */
	public static int prefill(int stackSize, long requestable, boolean craftable) {
		// A stack size of zero or less is treated as 1.
		int stack = Math.max(1, stackSize);
		// Stack 64 with 10 requestable gives 10, and 0 requestable still gives 1.
		return craftable ? stack : (int) Math.max(1, Math.min(stack, requestable));
	}

	/**
	 * Upper bound for the amount field: 99999 when craftable, otherwise what
	 * can be requested, between 1 and 99999.
	 */
	public static int cap(long requestable, boolean craftable) {
		// For example, 250000 requestable caps at 99999, and 0 requestable gives 1.
		return craftable ? 99999 : (int) Math.max(1, Math.min(99999L, requestable));
	}

	/**
	 * The split behind one request: as much as is available from stock, the
	 * rest to craft when the rest is craftable.
	 */
	public static RequestSplit of(int asked, long available, boolean restCraftable) {
		// The cast is within range because the result is at most asked. With 10 asked and 4
		// available, 4 come from stock and 6 are crafted, or 0 if the rest is not craftable.
		int fromStock = (int) Math.max(0, Math.min(asked, available));
		return new RequestSplit(fromStock, restCraftable ? (asked - fromStock) : 0);
	}

	/** Stock plus craft amount. */
	public int total() {
		return fromStock + toCraft;
	}
}
