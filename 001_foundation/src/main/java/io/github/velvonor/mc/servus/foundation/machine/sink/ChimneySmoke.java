package io.github.velvonor.mc.servus.foundation.machine.sink;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What a Chimney smokes while it runs. A plain carrot click steps the smoke through OFF, THIN, COSY and
 * SIGNAL. The redstone switch is its own setting, {@link ChimneyRedstone}.
 */
public enum ChimneySmoke implements StringRepresentable {
	/** No smoke, ever. */
	OFF(ChimneyRules.Smoke.OFF),
	/** Thin smoke. */
	THIN(ChimneyRules.Smoke.THIN),
	/** Cosy smoke. */
	COSY(ChimneyRules.Smoke.COSY),
	/** Signal smoke. */
	SIGNAL(ChimneyRules.Smoke.SIGNAL);

	private final ChimneyRules.Smoke rule;

	ChimneySmoke(ChimneyRules.Smoke rule) {
		this.rule = rule;
	}

	public ChimneyRules.Smoke rule() {
		return rule;
	}

	public static ChimneySmoke of(ChimneyRules.Smoke rule) {
		// Maps by ordinal, so the constants here must stay in the same order as
		// ChimneyRules.Smoke.
		return values()[rule.ordinal()];
	}

	/** The next smoke in the cycle, the one a plain click advances to. */
	public ChimneySmoke next() {
		// Cycles OFF, THIN, COSY, SIGNAL and back to OFF.
		return of(ChimneyRules.nextSmoke(rule));
	}

	public String translationKey() {
		// Built from the serialized name, so renaming a constant changes its translation key as
		// well.
		return "message.servus_foundation.chimney.smoke." + getSerializedName();
	}

	@Override
	public String getSerializedName() {
		// Locale.ROOT keeps the lower-casing the same on every system locale.
		return name().toLowerCase(Locale.ROOT);
	}
}
