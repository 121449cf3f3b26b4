/*
 * Exposes one side of a duct's fluid line as a fluid handler that holds nothing and drains
 * nothing. Fills go to the line's network as if they came from the neighbouring block, on the
 * channel set for this side. One instance is bound to a fixed duct and side.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyFluidHandler;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A fluid line's side as a handler: it holds nothing and cannot be drained, but passes fills into
 * the line's network when the side's mode allows insertion.
 */
public final class DuctFluidHandler extends LegacyFluidHandler {
    private final UtilityDuctBlockEntity duct;
    private final Direction side;

    DuctFluidHandler(UtilityDuctBlockEntity duct, Direction side) {
        this.duct = duct;
        this.side = side;
    }

    @Override public int getTanks() { return 1; }
    @Override public FluidStack getFluidInTank(int tank) { return FluidStack.EMPTY; }
    @Override public int getTankCapacity(int tank) { return 0; }

    @Override
    public int fill(FluidStack resource, boolean simulate) {
        // Accepts nothing for an empty stack, for a duct without a fluid line, or when this side's
        // mode forbids insertion.
        if (resource.isEmpty() || !duct.has(Line.FLUID) || !duct.mode(Line.FLUID, side).allowsInsert()) {
            return 0;
        }
        Optional<FluidChannelNetwork> pipes = duct.network(Line.FLUID);
        // A duct whose fluid line has no network yet accepts nothing.
        if (pipes.isEmpty()) return 0;
        // The neighbouring block on this side is given as the source, so the network sees the fill
        // as coming from outside the duct.
        BlockPos from = duct.getBlockPos().relative(side);
        int channel = duct.channel(Line.FLUID, side);
        // Simulation passes through, and the amount accepted is whatever the network reports.
        return pipes.get().fill(resource, from, channel, simulate);
    }

    @Override public FluidStack drain(FluidStack resource, boolean simulate) { return FluidStack.EMPTY; }
    @Override public FluidStack drain(int amount, boolean simulate) { return FluidStack.EMPTY; }
}
