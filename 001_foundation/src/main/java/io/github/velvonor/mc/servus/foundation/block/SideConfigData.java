/*
 * Exposes a SideConfig through ContainerData integer slots: slot i is the RelativeSide with
 * ordinal i, and its value is that side's SideMode ordinal.
 */
package io.github.velvonor.mc.servus.foundation.block;

import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import net.minecraft.world.inventory.ContainerData;

/** {@link ContainerData} exposing a block's side modes to the client. */
public final class SideConfigData implements ContainerData {
    private final SideConfig config;

    public SideConfigData(SideConfig config) {
        this.config = config;
    }

    @Override
    public int get(int index) {
        // For example, if the side with ordinal 2 is in the mode with ordinal 1, get(2) returns 1;
        // set reverses the same mapping.
        return config.mode(RelativeSide.byOrdinal(index)).ordinal();
    }

    @Override
    public void set(int index, int value) {
        config.set(RelativeSide.byOrdinal(index), SideMode.byOrdinal(value));
    }

    @Override
    public int getCount() {
        return RelativeSide.values().length;
    }
}
