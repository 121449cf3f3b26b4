package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Collection;

/** The corrosion rules, pure: stages from copper to corroded, aging and axe scraping. */
public final class FieldCorrosion {

    /**
     * A rail with no corrosion stage yet. Not a copper stage — copper is 0.
     */
    public static final int LOOSE = -1;

    public static final int COPPER = 0;
    public static final int EXPOSED = 1;
    public static final int WEATHERED = 2;
    public static final int OXIDIZED = 3;
    public static final int CORRODED = 4;

    /**
     * The array is indexed by stage 0..4 and must follow the constants above.
     */
    private static final String[] NAMES = {"copper", "exposed", "weathered", "oxidized", "corroded"};

    private FieldCorrosion() {
    }

    /** The result of an aging pass: new stage, leftover count and items used. */
    public record Aged(int stage, long counted, int itemsUsed) {
    }

    public static int clamp(int stage) {
        return Math.max(COPPER, Math.min(CORRODED, stage));
    }

    public static int next(int stage) {
        return Math.min(CORRODED, clamp(stage) + 1);
    }

    /** One stage younger; copper stays copper. */
    public static int previous(int stage) {
        return Math.max(COPPER, clamp(stage) - 1);
    }

    public static String name(int stage) {
        // The stage is clamped first, so LOOSE reads as "copper".
        return NAMES[clamp(stage)];
    }

    /**
     * A head's own stage wins; without one (-1) the youngest staged rail's stage, or LOOSE if no rail is staged.
     */
    public static int join(int headStage, Collection<Integer> railStages) {
        // Any head stage of 0 or more wins, even over younger rails.
        if (headStage >= COPPER) {
            return clamp(headStage);
        }
        int youngest = LOOSE;
        for (int stage : railStages) {
            // LOOSE rails are ignored: stages {-1, 3, 2} give 2.
            if (stage >= COPPER && (youngest == LOOSE || stage < youngest)) {
                youngest = clamp(stage);
            }
        }
        return youngest;
    }

    /**
     * Runs the counter through whole steps: each step uses one of the items if any are left, otherwise the stage ages
     * one further. A corroded field keeps no count.
     */
    public static Aged age(int stage, long counted, long added, long timePerStep, int itemsPerStep) {
        int now = clamp(stage);
        // A step time of zero or less never ages the field, and a corroded field drops its count.
        if (timePerStep <= 0 || now == CORRODED) {
            return new Aged(now, now == CORRODED ? 0 : Math.max(0, counted), 0);
        }
        long total = Math.max(0, counted) + Math.max(0, added);
        long steps = total / timePerStep;
        long rest = total % timePerStep;
        int used = 0;
        // Items absorb the first steps. Example: counted 50, added 250, step 100, 1 item gives 3
        // steps; the first uses the item and the next two age stage 1 to 3, leaving a rest of 0.
        for (long i = 0; i < steps; i++) {
            if (used < itemsPerStep) {
                used++;
            } else {
                now = next(now);
                if (now == CORRODED) {
                    return new Aged(now, 0, used);
                }
            }
        }
        return new Aged(now, rest, used);
    }

    /** How far the current step's counter stands, 0..99 percent. */
    public static int progress(long counted, long timePerStep) {
        if (timePerStep <= 0 || counted <= 0) {
            return 0;
        }
        // The cap keeps the display below 100 until the step turns over. Example: 37 of 50 gives
        // 74.
        return (int) Math.min(99, counted * 100 / timePerStep);
    }

    /** Axe damage for scraping a field: per rail, saturating at Integer.MAX_VALUE. */
    public static int axeDamage(int rails, int damagePerRail) {
        // The product is taken in long and saturates, so huge fields cannot wrap to negative
        // damage.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, rails) * Math.max(0, damagePerRail));
    }

    /**
     * A non-damageable axe always can scrape; a damageable one needs at least {@code damage} durability left.
     */
    public static boolean axeCanScrape(boolean damageable, int remaining, int damage) {
        // Remaining durability exactly equal to the damage is enough, and the axe may then break.
        return !damageable || remaining >= damage;
    }
}
