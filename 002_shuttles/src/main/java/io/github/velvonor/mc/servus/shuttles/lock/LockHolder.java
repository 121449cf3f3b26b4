package io.github.velvonor.mc.servus.shuttles.lock;

import java.util.List;

/**
 * A block that owns slot lock sets.
 */
public interface LockHolder {
    /**
     * Every lock set the block owns, so callers can reach each set's reservations without knowing
     * the block's layout.
     */
    List<LockedSlots> lockedSlots();
}
