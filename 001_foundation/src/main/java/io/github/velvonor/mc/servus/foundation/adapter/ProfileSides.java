package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;

import java.util.List;
import java.util.Optional;

/** Resolution of a profile's {@link MachineProfile.Role}s to absolute sides. */
public final class ProfileSides {
    /**
     * Fixed scan order, so a role configured on several sides always resolves
     * to the same one.
     */
    public static final List<RelativeSide> ORDER = List.of(
            RelativeSide.TOP, RelativeSide.BOTTOM, RelativeSide.BACK,
            RelativeSide.LEFT, RelativeSide.RIGHT, RelativeSide.FRONT);

    private ProfileSides() {
    }

    /** The first absolute side whose configured role is {@code role}, if any. */
    public static Optional<Side> firstOf(MachineProfile profile, MachineProfile.Role role, Side facing) {
        // A role set on both BACK and FRONT resolves to BACK, because BACK comes first in ORDER.
        for (RelativeSide side : ORDER) {
            if (profile.role(side) == role) {
                // The same profile yields different absolute sides for different facings.
                return Optional.of(side.toSide(facing));
            }
        }
        return Optional.empty();
    }
}
