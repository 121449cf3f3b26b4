package io.github.velvonor.mc.servus.foundation.transfer;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/** Tank-style calls (fill, drain with a simulate flag) over a fluid {@link ResourceHandler}. */
public final class FluidView {
  private final ResourceHandler<FluidResource> handler;

  public FluidView(ResourceHandler<FluidResource> handler) {
    this.handler = handler;
  }

  /** Null for a null handler, so a missing capability stays a null view. */
  public static @Nullable FluidView of(@Nullable ResourceHandler<FluidResource> handler) {
    return handler == null ? null : new FluidView(handler);
  }

  public ResourceHandler<FluidResource> handler() {
    return handler;
  }

  public FluidStack getFluidInTank(int tank) {
    return Transfer.fluidInTank(handler, tank);
  }

  public int getTankCapacity(int tank) {
    return handler.getCapacityAsInt(tank, handler.getResource(tank));
  }

  /** Returns the amount taken. */
  public int fill(FluidStack stack, boolean simulate) {
    return Transfer.fill(handler, stack, simulate);
  }

  public FluidStack drain(FluidStack stack, boolean simulate) {
    return Transfer.drain(handler, stack, simulate);
  }

  public FluidStack drain(int maxDrain, boolean simulate) {
    return Transfer.drain(handler, maxDrain, simulate);
  }
}
