package io.github.velvonor.mc.servus.shuttles.gametest;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Condition-gated test steps, polled once per tick.
 */
public final class Waits {
	private Waits() { }

	/**
	 * Runs [then] once [condition] holds, checking every tick; fails with [failure] after
	 * [maxTicks] checks.
	 */
	public static void when(GameTestHelper helper, BooleanSupplier condition, int maxTicks,
			Supplier<String> failure, Runnable then) {
		// One-element arrays let the lambda decrement the counter and reschedule itself.
		int[] left = { maxTicks };
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			if (condition.getAsBoolean()) {
				then.run();
			} else if (--left[0] <= 0) {
				helper.fail(failure.get());
			} else {
				helper.runAfterDelay(1, () -> poll[0].run());
			}
		};
		helper.runAfterDelay(1, () -> poll[0].run());
	}
}
