/*
 * A single tank holding one fluid, offered through fill and drain calls that take a simulate flag
 * and always report one tank. Fill tests the filter and requires an empty tank or the same fluid
 * with the same components. Drain hands back a copy of what left. Real changes call
 * onContentsChanged. Contents save either through the value API under a caller's key or into a tag
 * under "Fluid", and an empty tank writes nothing in both formats.
 */
package io.github.velvonor.mc.servus.foundation.transfer;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/** One tank of a single fluid with a capacity and a fluid filter. */
public class FluidSlot extends LegacyFluidHandler {
  /**
   * Only fill consults the filter; setFluid, drain and load do not.
   */
  private final Predicate<FluidStack> filter;
  private int capacity;
  private FluidStack fluid = FluidStack.EMPTY;

  public FluidSlot(int capacity) {
    this(capacity, stack -> true);
  }

  public FluidSlot(int capacity, Predicate<FluidStack> filter) {
    this.capacity = capacity;
    this.filter = filter;
  }

  /** Called after a real fill or drain changed the contents. */
  protected void onContentsChanged() {
  }

  public FluidStack getFluid() {
    return fluid;
  }

  public void setFluid(FluidStack stack) {
    fluid = stack;
  }

  public int getFluidAmount() {
    return fluid.getAmount();
  }

  public int getCapacity() {
    return capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  /**
   * Clamped because setCapacity may drop below the stored amount: 800 stored with capacity lowered
   * to 500 gives 0, not -300.
   */
  public int getSpace() {
    return Math.max(0, capacity - fluid.getAmount());
  }

  public boolean isEmpty() {
    return fluid.isEmpty();
  }

  public boolean isFluidValid(FluidStack stack) {
    return filter.test(stack);
  }

  @Override
  public boolean isFluidValid(int tank, FluidStack stack) {
    return isFluidValid(stack);
  }

  @Override
  public int getTanks() {
    return 1;
  }

  @Override
  public FluidStack getFluidInTank(int tank) {
    return fluid;
  }

  @Override
  public int getTankCapacity(int tank) {
    return capacity;
  }

  @Override
  public int fill(FluidStack stack, boolean simulate) {
    // An empty tank accepts any fluid that passes the filter; a filled one only an exact fluid and
    // component match.
    if (stack.isEmpty() || !isFluidValid(stack)
        || (!fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, stack))) {
      return 0;
    }
    int filled = Math.min(getSpace(), stack.getAmount());
    if (filled > 0 && !simulate) {
      // Builds from the offered stack: 300 stored with capacity 1000 and 1000 offered fills 700,
      // leaving 1000.
      fluid = stack.copyWithAmount(fluid.getAmount() + filled);
      onContentsChanged();
    }
    return filled;
  }

  @Override
  public FluidStack drain(FluidStack stack, boolean simulate) {
    if (stack.isEmpty() || !FluidStack.isSameFluidSameComponents(fluid, stack)) {
      return FluidStack.EMPTY;
    }
    return drain(stack.getAmount(), simulate);
  }

  @Override
  public FluidStack drain(int maxDrain, boolean simulate) {
    // An empty tank or a zero or negative request gives EMPTY and fires no change.
    int drained = Math.min(maxDrain, fluid.getAmount());
    if (drained <= 0) {
      return FluidStack.EMPTY;
    }
    FluidStack out = fluid.copyWithAmount(drained);
    if (!simulate) {
      // A full drain stores FluidStack.EMPTY rather than a zero-amount copy.
      fluid = drained == fluid.getAmount() ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
      onContentsChanged();
    }
    return out;
  }

  public void save(ValueOutput output, String key) {
    if (!fluid.isEmpty()) {
      output.store(key, FluidStack.CODEC, fluid);
    }
  }

  /** A missing key empties the tank. */
  public void load(ValueInput input, String key) {
    fluid = input.read(key, FluidStack.CODEC).orElse(FluidStack.EMPTY);
  }

  public CompoundTag writeToNBT(HolderLookup.@Nullable Provider registries, CompoundTag tag) {
    if (!fluid.isEmpty()) {
      // A failed encode leaves the tag without "Fluid", which readFromNBT reads back as empty.
      FluidStack.CODEC.encodeStart(ops(registries), fluid).ifSuccess(encoded -> tag.put("Fluid", encoded));
    }
    return tag;
  }

  public void readFromNBT(HolderLookup.@Nullable Provider registries, CompoundTag tag) {
    Tag saved = tag.get("Fluid");
    fluid = saved == null ? FluidStack.EMPTY
        : FluidStack.CODEC.parse(ops(registries), saved).result().orElse(FluidStack.EMPTY);
  }

  private static com.mojang.serialization.DynamicOps<Tag> ops(HolderLookup.@Nullable Provider registries) {
    return registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
  }
}
