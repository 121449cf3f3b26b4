package io.github.velvonor.mc.servus.shuttles.client;

import java.util.Locale;

/**
 * Compact counts: full below 100,000, then thousands as k and millions as M.
 */
final class CompactCount {

    private CompactCount() {
    }

    static String of(long count) {
        // Locale.ROOT gives comma grouping, for example 99999 → "99,999". Negative counts also
        // land here.
        if (count < 100_000) return String.format(Locale.ROOT, "%,d", count);
        // Truncated, for example 123456 → "123k".
        if (count < 1_000_000) return (count / 1_000) + "k";
        if (count < 10_000_000) {
            // Truncate to one decimal digit, never round up
            double millions = Math.floor(count / 100_000.0) / 10.0;
            return String.format(Locale.ROOT, "%.1fM", millions);
        }
        // Truncated, for example 12345678 → "12M".
        return (count / 1_000_000) + "M";
    }
}
