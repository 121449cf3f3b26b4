package io.github.velvonor.mc.servus.foundation.machine;

import java.util.Optional;
import java.util.UUID;

/**
 * A machine that remembers the id of its owner.
 */
public interface OwnedMachine {

    /**
     * Optional rather than null for a machine with no owner.
     */
    Optional<UUID> owner();

    void setOwner(UUID owner);
}
