package io.github.velvonor.mc.servus.foundation.logistics.duct;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** The panel state on each face of a duct and which faces are hollow. The states array is
    copied on construction. */
public final class PanelSet {

    private final BlockState[] states;
    private final int hollowMask;

    public PanelSet(BlockState[] states, int hollowMask) {
        // Only the array is cloned; the BlockState objects are shared. Lookups index by Direction
        // ordinal, so the array needs at least six entries.
        this.states = states.clone();
        this.hollowMask = hollowMask;
    }

    public BlockState state(Direction side) {
        return states[side.ordinal()];
    }

    public boolean isHollow(Direction side) {
        return (hollowMask & DuctModelData.bit(side)) != 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PanelSet set
                && set.hollowMask == hollowMask
                && Arrays.equals(set.states, states);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal sets hash alike.
        return 31 * Arrays.hashCode(states) + hollowMask;
    }
}
