package io.github.velvonor.mc.servus.foundation.data.packet;

/**
 * A bandwidth budget in items per second. It is either earned evenly over
 * the ticks of a second or filled outright. The bucket is capped so a budget
 * nobody touches for a while cannot bank bandwidth and fire it in one burst.
 */
public final class RateBudget {
	public static final int TICKS_PER_SECOND = 20;

	private double perSecond;
	private double available;

	/**
	 * available starts at 0, so a new budget begins empty until it ticks or is filled.
	 */
	public RateBudget(final double perSecond) {
		this.setRate(perSecond);
	}

	public double rate() {
		return this.perSecond;
	}

	public void setRate(final double perSecond) {
		this.perSecond = Math.max(0.0, perSecond);
		// Lowering the rate trims anything banked above the new cap.
		this.available = Math.min(this.available, this.cap());
	}

	public void tick() {
		// For example, 10 per second adds 0.5 each tick, and the total stops at 10.
		this.available = Math.min(this.cap(), this.available + this.perSecond / TICKS_PER_SECOND);
	}

	public void fill() {
		this.available = this.cap();
	}

	/** How much can move this tick, in items. */
	public int allowance() {
		// The epsilon absorbs rounding: twenty additions of 0.05 can sum just under 1.0 and should
		// still allow one item.
		return (int) Math.floor(this.available + 1e-9);
	}

	public void consume(final int items) {
		if (items > 0)
			this.available = Math.max(0.0, this.available - items);
	}

	private double cap() {
		// The cap is at least 1, so rates under one item per second can still reach a whole item.
		// For example, 0.5 per second reaches 1 after 40 ticks. A rate of zero or below gives a
		// cap of 0.
		return this.perSecond <= 0.0 ? 0.0 : Math.max(1.0, this.perSecond);
	}
}
