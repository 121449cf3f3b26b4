// Stand-in for NeoForge's FluidResource: only what Servus calls.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.resource.Resource;

// A fluid type with its components and no amount; equal when fluid and components match.
public final class FluidResource implements Resource {
    public static final FluidResource EMPTY = new FluidResource(FluidStack.EMPTY);

    private final FluidStack prototype;

    private FluidResource(FluidStack prototype) {
        this.prototype = prototype;
    }

    public static FluidResource of(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : new FluidResource(stack.copyWithAmount(1));
    }

    public static FluidResource of(Fluid fluid) {
        return of(new FluidStack(fluid, 1));
    }

    @Override
    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    public Fluid getFluid() {
        return prototype.getFluid();
    }

    public boolean matches(FluidStack stack) {
        return FluidStack.isSameFluidSameComponents(prototype, stack);
    }

    public FluidStack toStack(int amount) {
        return prototype.copyWithAmount(amount);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidResource other && FluidStack.isSameFluidSameComponents(prototype, other.prototype);
    }

    @Override
    public int hashCode() {
        return FluidStack.hashFluidAndComponents(prototype);
    }

    @Override
    public String toString() {
        return "FluidResource[" + prototype.getFluid() + "]";
    }
}
