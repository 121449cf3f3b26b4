package io.github.velvonor.mc.servus.shuttles.site;

/** The warehouse's display name. */
public final class SiteName {
    public static final int MAX_LENGTH = 32;

    private SiteName() {}

    /**
     * The stored form of typed text: controls and the section sign removed, so a typed
     * «§c» cannot act as a formatting code; trimmed and truncated to {@link #MAX_LENGTH}.
     */
    public static String clean(String typed) {
        if (typed == null) return "";
        StringBuilder kept = new StringBuilder();
        // Filtering by code point keeps surrogate pairs whole; only the sign itself is dropped, so
        // a typed «§c» keeps the c.
        typed.codePoints()
                .filter(c -> !Character.isISOControl(c) && c != '§')
                .forEach(kept::appendCodePoint);
        String trimmed = kept.toString().trim();
        // Trimmed again after the cut so no trailing space is left.
        if (trimmed.length() <= MAX_LENGTH) return trimmed;
        int end = Character.isHighSurrogate(trimmed.charAt(MAX_LENGTH - 1)) ? MAX_LENGTH - 1 : MAX_LENGTH;
        return trimmed.substring(0, end).trim();
    }

    /** The display form: the typed name, or the coordinate fallback when there is none. */
    public static String display(String name, int x, int z) {
        String cleaned = clean(name);
        // An empty cleaned name falls back to coordinates, for example "Warehouse at 120, -40".
        return cleaned.isEmpty() ? "Warehouse at " + x + ", " + z : cleaned;
    }
}
