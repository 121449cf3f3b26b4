package io.github.velvonor.mc.servus.shuttles.zone;

import java.util.Locale;

/** Zone names: the shown form of a typed name, and the key zones are matched and counted by. */
public final class ZoneNames {
    /** The label screen's name field takes this many characters. */
    public static final int MAX_LENGTH = 32;

    private ZoneNames() {}

    /**
     * The shown form: controls and the section sign removed, so a typed «§c» cannot format,
     * trimmed and cut to {@link #MAX_LENGTH}. Empty when nothing is left; null counts as empty.
     */
    public static String display(String raw) {
        if (raw == null) return "";
        StringBuilder kept = new StringBuilder();
        raw.codePoints()
                .filter(c -> !Character.isISOControl(c) && c != '§')
                .forEach(kept::appendCodePoint);
        String trimmed = kept.toString().trim();
        if (trimmed.length() <= MAX_LENGTH) return trimmed;
        int end = Character.isHighSurrogate(trimmed.charAt(MAX_LENGTH - 1)) ? MAX_LENGTH - 1 : MAX_LENGTH;
        return trimmed.substring(0, end).trim();
    }

    /** The canonical key: the shown form in lower case, so "Aisle 3" and " aisle 3" are one zone. */
    public static String key(String name) {
        return display(name).toLowerCase(Locale.ROOT);
    }
}
