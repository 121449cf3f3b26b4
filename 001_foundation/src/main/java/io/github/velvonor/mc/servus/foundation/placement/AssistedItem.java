package io.github.velvonor.mc.servus.foundation.placement;

/**
 * An item that honours a {@link PlacementAssist}.
 */
public interface AssistedItem {

    /** The assist this item places with. */
    PlacementAssist placementAssist();
}
