package io.github.velvonor.mc.servus.foundation.machine.sink;

/** The chimney rules that need no BlockState. */
public final class ChimneyRules {
	private ChimneyRules() {
	}

	/** What a chimney smokes when it runs. */
	public enum Smoke {
		OFF, THIN, COSY, SIGNAL
	}

	/** Which redstone signal lets a chimney run. */
	public enum Mode {
		ALWAYS, POWERED, UNPOWERED
	}

	public static Smoke nextSmoke(Smoke smoke) {
		var values = Smoke.values();
		// Wraps round: SIGNAL steps back to OFF.
		return values[(smoke.ordinal() + 1) % values.length];
	}

	public static Mode nextMode(Mode mode) {
		var values = Mode.values();
		// Wraps round: UNPOWERED steps back to ALWAYS.
		return values[(mode.ordinal() + 1) % values.length];
	}

	/**
	 * Whether a chimney smokes. A Chimney that stands on a formed Sink is the Sink's to control and never
	 * smokes by itself; otherwise any smoke but {@link Smoke#OFF} shows as the redstone mode allows.
	 */
	public static boolean smokes(Smoke smoke, Mode mode, boolean powered, boolean onSink) {
		// onSink wins over every mode, so a Sink's column stays dark even in ALWAYS.
		if (onSink || smoke == Smoke.OFF) return false;
		// No default case, so adding a Mode constant will not compile until it gets a case here.
		return switch (mode) {
			case ALWAYS -> true;
			case POWERED -> powered;
			case UNPOWERED -> !powered;
		};
	}
}
