package io.github.velvonor.mc.servus.shuttles.site;

/** A warehouse's chunk span against the coverage of its fitted upgrades, pure for tests. */
public final class SiteCapacity {
    public enum State {
        /** No capacity upgrade installed. */
        NO_UPGRADE,
        /** Span at or under what the fitted upgrades cover. */
        COVERED,
        /** Span larger than the fitted upgrades' combined coverage. */
        OVER
    }

    private SiteCapacity() {}

    /** Coverage of {@code upgrades} fitted capacity upgrades. */
    public static int capacity(int upgrades, int chunksPerUpgrade) {
        // Negative inputs count as zero.
        return Math.max(0, upgrades) * Math.max(0, chunksPerUpgrade);
    }

    /** The state of a {@code span}-chunk span against the fitted upgrades. */
    public static State state(int span, int upgrades, int chunksPerUpgrade) {
        // Checked before the span, so no upgrades is NO_UPGRADE rather than OVER, even for an
        // empty span.
        if (upgrades <= 0) return State.NO_UPGRADE;
        // A span equal to the coverage is COVERED: 2 upgrades of 9 chunks cover 18, and 19 is
        // OVER.
        return span > capacity(upgrades, chunksPerUpgrade) ? State.OVER : State.COVERED;
    }
}
