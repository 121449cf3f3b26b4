package io.github.velvonor.mc.servus.foundation.block;

import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.side.FluidSides;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.side.SideTank;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * A block entity with a {@link SideConfig}. Converts a world-absolute face to its
 * {@link RelativeSide} and keeps mode cycling on the config, so callers work in
 * world faces.
 */
public interface SidedBlockEntity {
    SideConfig sideConfig();

    Direction facing();

    SideMode cycleSide(RelativeSide side);

    /** Fluid access rules, or {@code null} when this block has no fluids. */
    default FluidSides fluidSides() {
        // The wrench treats null as "no fluids" and cycles item modes instead.
        return null;
    }

    /** The tanks behind {@link #fluidSides()}' per-tank modes, for the wrench
     *  to name them. Empty by default; implementations with tanks override it. */
    default List<SideTank> sideTanks() {
        return List.of();
    }

    /** Cycle a face's fluid rule; only called when {@link #fluidSides()} != null. */
    default int cycleFluidSide(RelativeSide side) {
        // Returns 1, which fluidName shows as every tank.
        return 1;
    }

    /** A world-absolute face rotated into this block's relative frame. */
    default RelativeSide relativeSide(Direction absolute) {
        // Facing and face are both converted to Side before the face is rotated into the block's
        // frame.
        return RelativeSide.fromSide(Conversions.toSide(facing()), Conversions.toSide(absolute));
    }

    /** The mode governing {@code absolute} for this block. */
    default SideMode sideMode(Direction absolute) {
        return sideConfig().mode(relativeSide(absolute));
    }

    /** Cycle the mode of the face {@code face} points at. */
    default SideMode cycleFace(Direction face) {
        return cycleSide(relativeSide(face));
    }
}
