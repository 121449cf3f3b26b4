package io.github.velvonor.mc.servus.shuttles.site;

/** A remote site's reachability, pure for tests. */
public final class RemoteSite {
    /** An offline site whose capacity state is COVERED counts as SLEEPING; any other
     *  offline site is UNREACHABLE. */
    public enum State {
        ONLINE,
        SLEEPING,
        UNREACHABLE;

        /** Every state but UNREACHABLE can be ordered from. */
        public boolean orderable() {
            return this != UNREACHABLE;
        }
    }

    private RemoteSite() {}

    /**
     * @param online whether the site is online
     * @param capacity the site's capacity state
     */
    public static State state(boolean online, SiteCapacity.State capacity) {
        // Online wins whatever the capacity state.
        if (online) return State.ONLINE;
        // NO_UPGRADE, OVER and a null state all give UNREACHABLE.
        return capacity == SiteCapacity.State.COVERED ? State.SLEEPING : State.UNREACHABLE;
    }
}
