package io.github.velvonor.mc.servus.foundation.side;

import java.util.Arrays;
import java.util.List;

/**
 * One {@link SideMode} per {@link RelativeSide}. A config offers a fixed set of modes, cycled in
 * order; locked sides keep their mode. Stored as six mode ordinals.
 */
public final class SideConfig {
    private static final int SIDES = RelativeSide.values().length;

    private final List<SideMode> modes;
    private final SideMode[] defaults = new SideMode[SIDES];
    private final SideMode[] current = new SideMode[SIDES];
    private final boolean[] locked = new boolean[SIDES];

    /** Every mode, starting on {@link SideMode#AUTO}: the machines' config. */
    public SideConfig() {
        this(List.of(SideMode.values()), SideMode.AUTO);
    }

    private SideConfig(List<SideMode> modes, SideMode start) {
        this.modes = modes;
        Arrays.fill(defaults, start);
        Arrays.fill(current, start);
    }

    /** Inbound stations: sides take items in, or pull them; input → pull → off. */
    public static SideConfig inbound() {
        return new SideConfig(List.of(SideMode.INPUT, SideMode.PULL, SideMode.DISABLED), SideMode.INPUT);
    }

    /** Outbound stations: sides start off; off → push → output. */
    public static SideConfig outbound() {
        return new SideConfig(List.of(SideMode.DISABLED, SideMode.PUSH, SideMode.OUTPUT), SideMode.DISABLED);
    }

    /** Crafting stations: sides push results out, or pull ingredients in; push → pull → off. */
    public static SideConfig station() {
        return new SideConfig(List.of(SideMode.PUSH, SideMode.PULL, SideMode.DISABLED), SideMode.PUSH);
    }

    /** Fixes a side to one mode; set and cycle leave it alone from then on. */
    public void lock(RelativeSide side, SideMode mode) {
        current[side.ordinal()] = mode;
        defaults[side.ordinal()] = mode;
        locked[side.ordinal()] = true;
    }

    public boolean isLocked(RelativeSide side) {
        return locked[side.ordinal()];
    }

    public SideMode mode(RelativeSide side) {
        return current[side.ordinal()];
    }

    /** Ignored for a locked side; a mode this config does not offer falls back to off. */
    public void set(RelativeSide side, SideMode mode) {
        if (locked[side.ordinal()]) {
            return;
        }
        current[side.ordinal()] = modes.contains(mode) ? mode : SideMode.DISABLED;
    }

    /** Steps a side to the next offered mode and returns it; a locked side stays. */
    public SideMode cycle(RelativeSide side) {
        if (!locked[side.ordinal()]) {
            int index = modes.indexOf(current[side.ordinal()]);
            current[side.ordinal()] = modes.get((index + 1) % modes.size());
        }
        return current[side.ordinal()];
    }

    /** True while every side still holds the mode it started with. */
    public boolean isDefault() {
        return Arrays.equals(current, defaults);
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[SIDES];
        for (int i = 0; i < SIDES; i++) {
            bytes[i] = (byte) current[i].ordinal();
        }
        return bytes;
    }

    /** Restores the modes written by {@link #toBytes}; null (nothing stored) keeps the current ones. */
    public void fromBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (int i = 0; i < Math.min(bytes.length, SIDES); i++) {
            set(RelativeSide.byOrdinal(i), SideMode.byOrdinal(bytes[i]));
        }
    }
}
