package io.github.velvonor.mc.servus.shuttles.site;

/**
 * Pure decision cascade for whether a site may wake, checked top-down, first
 * failure wins:
 *
 * <ol>
 *   <li>{@code NO_UPGRADE} — the site's capacity state reports no upgrade.</li>
 *   <li>{@code OVER_CAPACITY} — the site's capacity state reports it is over capacity.</li>
 *   <li>{@code NO_POWER} — stored energy is below the cost to start.</li>
 *   <li>{@code NO_OWNER} — the site has no owner team.</li>
 *   <li>{@code FTB_CHUNKS} — chunk loading is left to FTB Chunks.</li>
 *   <li>{@code TEAM_LIMIT} — the site is not registered and its chunks don't
 *       fit the team's chunk allowance.</li>
 * </ol>
 */
public final class WakeAllowance {
    public enum Reason {
        ALLOWED, NO_UPGRADE, OVER_CAPACITY, NO_POWER, NO_OWNER, FTB_CHUNKS, TEAM_LIMIT;

        /** Hard reasons end an awake site immediately, without grace. */
        public boolean hardLimit() {
            // Only these reasons end an awake site; the others can only keep an asleep site
            // waiting.
            return this == NO_UPGRADE || this == OVER_CAPACITY;
        }
    }

    private WakeAllowance() {}

    /** Convenience for callers without energy state: the power gate always passes. */
    public static Reason check(
            boolean hasTeam,
            boolean ftbBlocks,
            SiteCapacity.State capacity,
            boolean registered,
            boolean fits
    ) {
        // Stored 1 against a cost of 0 means the NO_POWER check can never fail.
        return check(hasTeam, ftbBlocks, capacity, registered, fits, 1, 0);
    }

    public static Reason check(
            boolean hasTeam,
            boolean ftbBlocks,
            SiteCapacity.State capacity,
            boolean registered,
            boolean fits,
            long stored,
            long toStart
    ) {
        // Capacity comes first, so a hard limit is reported even when power, owner or allowance
        // checks would also fail.
        if (capacity == SiteCapacity.State.NO_UPGRADE) {
            return Reason.NO_UPGRADE;
        }
        if (capacity == SiteCapacity.State.OVER) {
            return Reason.OVER_CAPACITY;
        }
        // Power is checked before ownership, so an unowned site without enough energy reports
        // NO_POWER.
        if (stored < toStart) {
            return Reason.NO_POWER;
        }
        if (!hasTeam) {
            return Reason.NO_OWNER;
        }
        if (ftbBlocks) {
            return Reason.FTB_CHUNKS;
        }
        // A registered site passes even if its chunks would not fit now.
        if (!registered && !fits) {
            return Reason.TEAM_LIMIT;
        }
        return Reason.ALLOWED;
    }
}
