package io.github.velvonor.mc.servus.foundation.side;

import java.util.Locale;

/** What a face lets through: which way items or fluids may pass and whether the block moves them itself. */
public enum SideMode {
    /** Takes and gives on request, and pushes outputs out. */
    AUTO(true, true, false, true),
    INPUT(true, false, false, false),
    OUTPUT(false, true, false, false),
    BOTH(true, true, false, false),
    /** Pulls from the neighbour; neighbours may also insert. */
    PULL(true, false, true, false),
    /** Pushes into the neighbour; neighbours may also extract. */
    PUSH(false, true, false, true),
    DISABLED(false, false, false, false);

    private static final SideMode[] VALUES = values();

    private final boolean insert;
    private final boolean extract;
    private final boolean pulls;
    private final boolean pushes;

    SideMode(boolean insert, boolean extract, boolean pulls, boolean pushes) {
        this.insert = insert;
        this.extract = extract;
        this.pulls = pulls;
        this.pushes = pushes;
    }

    /** Unknown ordinals read as {@link #DISABLED}. */
    public static SideMode byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : DISABLED;
    }

    /** The translation suffix: disabled is shown as "off". */
    public String key() {
        return this == DISABLED ? "off" : name().toLowerCase(Locale.ROOT);
    }

    public boolean allowsInsert() {
        return insert;
    }

    public boolean allowsExtract() {
        return extract;
    }

    public boolean pulls() {
        return pulls;
    }

    public boolean pushes() {
        return pushes;
    }
}
