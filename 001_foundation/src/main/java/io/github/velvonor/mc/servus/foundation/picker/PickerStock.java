package io.github.velvonor.mc.servus.foundation.picker;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pure models behind the stock shown in pickers: an order-insensitive value signature (so an unchanged stock
 * repaints nothing), and shortened item counts for the row overlay.
 */
public final class PickerStock {

    private PickerStock() {}

    /**
     * An order-insensitive {@code long} signature of one stock read: the networked flag plus every {@code item ->
     * count} pair, folded in key order with one multiply-add per value. Equal reads give equal signatures, so a
     * changed signature means the stock changed.
     */
    public static long signature(boolean networked, Map<String, Long> counts) {
        long hash = networked ? 1L : 0L;
        // The TreeMap copy walks keys in sorted order, so maps holding the same pairs fold
        // identically whatever their own iteration order.
        for (Map.Entry<String, Long> entry : new TreeMap<>(counts).entrySet()) {
            // Overflow wraps silently. Equal reads always match, but two different stocks can
            // still share a signature.
            hash = hash * 1_000_003L + entry.getKey().hashCode();
            hash = hash * 1_000_003L + Long.hashCode(entry.getValue());
        }
        return hash;
    }

    /**
     * A stack count shortened for an overlay: plain below 1000, else scaled to the next suffix ("k" thousand,
     * "M" million, "G" billion) with one floored decimal below ten units, the decimal omitted when it is zero and
     * from two digits up.
     */
    public static String shortCount(long count) {
        // Negative counts also take this branch and print unscaled.
        if (count < 1_000) return Long.toString(count);
        if (count < 1_000_000) return scaled(count, 1_000L, "k");
        if (count < 1_000_000_000) return scaled(count, 1_000_000L, "M");
        return scaled(count, 1_000_000_000L, "G");
    }

    private static String scaled(long count, long unit, String suffix) {
        if (count < 10 * unit) {
            // For example, 1_550 at unit 1_000 gives 15 tenths, shown as "1.5k". 2_000 gives 20
            // tenths, shown as "2k".
            long tenths = count * 10 / unit; // one decimal, floored
            return tenths % 10 == 0 ? (tenths / 10) + suffix
                    : String.format(Locale.ROOT, "%d.%d%s", tenths / 10, tenths % 10, suffix);
        }
        // From ten units up the value is floored to whole units, so 15_999 becomes "15k".
        return (count / unit) + suffix;
    }
}
