package io.github.velvonor.mc.servus.foundation.machine.sink;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * How a Chimney's smoke follows redstone: {@link #ALWAYS} ignores the signal, {@link #POWERED} needs a
 * redstone signal, and {@link #UNPOWERED} is the inverted one that runs only without a signal.
 */
public enum ChimneyRedstone implements StringRepresentable {
	/** Runs whatever state the column is in. */
	ALWAYS(ChimneyRules.Mode.ALWAYS),
	/** Runs while a redstone signal powers the block. */
	POWERED(ChimneyRules.Mode.POWERED),
	/** Runs while no redstone signal powers the block. */
	UNPOWERED(ChimneyRules.Mode.UNPOWERED);

	private final ChimneyRules.Mode rule;

	ChimneyRedstone(ChimneyRules.Mode rule) {
		this.rule = rule;
	}

	public ChimneyRules.Mode rule() {
		return rule;
	}

	public static ChimneyRedstone of(ChimneyRules.Mode rule) {
		// Maps by ordinal, so the constants here must stay in the same order as ChimneyRules.Mode.
		return values()[rule.ordinal()];
	}

	/** The next mode in the cycle, the one a sneak-clicked carrot advances to. */
	public ChimneyRedstone next() {
		// Cycles ALWAYS, POWERED, UNPOWERED and back to ALWAYS.
		return of(ChimneyRules.nextMode(rule));
	}

	public String translationKey() {
		// Built from the serialized name, so renaming a constant changes its translation key as
		// well.
		return "message.servus_foundation.chimney.redstone." + getSerializedName();
	}

	@Override
	public String getSerializedName() {
		// Locale.ROOT keeps the lower-casing the same on every system locale.
		return name().toLowerCase(Locale.ROOT);
	}
}
