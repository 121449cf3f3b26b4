package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

/** The name plate's cleaning, pure for tests. Formatting markers are dropped together
 *  with the character after them, and control characters are dropped as well. */
public final class NamePlate {
    public static final int MAX = 20;

    private static final char FORMATTING = '§';

    private NamePlate() {}

    /**
     * The effective name: input minus formatting markers and controls, trimmed,
     * truncated to {@link #MAX}.
     */
    public static String clean(String name) {
        if (name == null) return "";
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == FORMATTING) {
                // A marker as the last character steps past the end, so the loop simply stops.
                i++; // the marker and its format character drop together
            } else if (!Character.isISOControl(c)) {
                plain.append(c);
            }
        }
        // strip() also removes Unicode whitespace, not just ASCII.
        String trimmed = plain.toString().strip();
        // Stripped again after the cut so no trailing space is left; the result can be shorter
        // than MAX.
        if (trimmed.length() <= MAX) return trimmed;
        int end = Character.isHighSurrogate(trimmed.charAt(MAX - 1)) ? MAX - 1 : MAX;
        return trimmed.substring(0, end).strip();
    }
}
