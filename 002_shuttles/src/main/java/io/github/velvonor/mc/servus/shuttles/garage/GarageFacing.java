package io.github.velvonor.mc.servus.shuttles.garage;

import io.github.velvonor.mc.servus.foundation.graph.Side;

import java.util.Optional;
import java.util.Set;

/**
 * Which way a garage points, read from the rails it stands beside.
 */
public final class GarageFacing {

    private GarageFacing() {
    }

    /**
     * The side the doorway faces: the clicked rail outright, else the looked-from side if
     * it holds a rail, else the only side holding a rail, else the looked-from side.
     */
    public static Side doorway(Optional<Side> clickedRail, Set<Side> railsBeside, Side looking) {
        if (clickedRail.isPresent()) {
            return clickedRail.get();
        }
        if (railsBeside.contains(looking)) {
            return looking;
        }
        // When two or more sides hold rails and none is the looked-from side, the choice is
        // ambiguous. The same applies with no rails at all, and both cases fall back to the
        // looked-from side.
        if (railsBeside.size() == 1) {
            return railsBeside.iterator().next();
        }
        return looking;
    }
}
