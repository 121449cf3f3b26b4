package io.github.velvonor.mc.servus.foundation.data;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** A node of a data network: knows its level and which of its faces may carry data. */
public interface DataNode {
    Level dataLevel();

    /** Whether this node has been removed. */
    boolean dataRemoved();

    /** Whether data may pass through the given face. */
    boolean dataSideOpen(Direction side);

    /**
     * Whether this node is a cable. A non-cable node is probed as itself rather than through
     * its neighbours.
     */
    default boolean dataCable() {
        // Cable is the default; non-cable nodes must override this to be probed as themselves.
        return true;
    }

    /** The tier this cable is made of, or {@code null} for an untiered node. */
    default CableTier dataTier() {
        // A null tier means infinite route bandwidth and no duct budget.
        return null;
    }
}
