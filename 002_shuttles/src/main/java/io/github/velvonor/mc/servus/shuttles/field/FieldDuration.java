/*
 * Rounds a second count down into minute, hour or day text.
 */
package io.github.velvonor.mc.servus.shuttles.field;

/** Coarse duration text for estimates. */
public final class FieldDuration {

    private FieldDuration() {
    }

    /** "<1m", "~12m", "~3h 20m", "~2d 5h". */
    public static String of(long seconds) {
        long minutes = Math.max(0, seconds) / 60;
        if (minutes < 1) {
            return "<1m";
        }
        if (minutes < 60) {
            return "~" + minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            // Example: 12000 seconds is 200 minutes, which gives "~3h 20m".
            return "~" + hours + "h " + minutes % 60 + "m";
        }
        // Example: 190800 seconds is 53 hours, which gives "~2d 5h".
        return "~" + hours / 24 + "d " + hours % 24 + "h";
    }
}
