package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

import java.util.Locale;
import java.util.Optional;

/** What a row step can be asked for. The step clamps its count to the allowed range. */
public enum StepKind {
    BOLTS(1, 8),
    WIRES(1, 8),
    WELD(1, 3);

    private final int min;
    private final int max;

    StepKind(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int clamp(int count) {
        // Counts outside the range snap to its ends: BOLTS 0 gives 1, BOLTS 12 gives 8.
        return Math.max(min, Math.min(max, count));
    }

    /** The lowercase id of this step. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<StepKind> byId(String id) {
        for (StepKind kind : values()) {
            // Matches the lowercase id only; "BOLTS" or null gives empty.
            if (kind.id().equals(id)) return Optional.of(kind);
        }
        return Optional.empty();
    }
}
