/*
 * Exposes a gantry's two tanks through a legacy fluid handler while holding no fluid itself. Each
 * call reads the tanks and rules from the gantry, so it always sees current state. Fills go
 * through the gantry's fill order, drains through the matching tanks fullest first. The
 * index-based insert and extract ignore their index and use the handler-wide transfers.
 */
package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.foundation.transfer.FluidSlot;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyFluidHandler;

import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The gantry's fluid handler for its two tanks. Filling and draining can each be switched off.
 *
 * <p>{@code drain(maxDrain)} drains the fluid of the fuller tank.</p>
 */
final class GantryFluidHandler extends LegacyFluidHandler {
	/**
	 * Owns nothing; every read and write goes to this gantry's tanks.
	 */
	private final FluidGantryBlockEntity gantry;
	/**
	 * When false, fill returns 0 and isFluidValid reports false for every fluid.
	 */
	private final boolean fills;
	/**
	 * When false, both drain methods return EMPTY, since drain by amount passes through drain by
	 * resource.
	 */
	private final boolean drains;

	GantryFluidHandler(FluidGantryBlockEntity gantry, boolean fills, boolean drains) {
		this.gantry = gantry;
		this.fills = fills;
		this.drains = drains;
	}

	@Override
	public int getTanks() {
		return 2;
	}

	@Override
	public FluidStack getFluidInTank(int tank) {
		return gantry.tank(tank).getFluid();
	}

	@Override
	public int getTankCapacity(int tank) {
		return gantry.tank(tank).getCapacity();
	}

	@Override
	public boolean isFluidValid(int tank, FluidStack stack) {
		return fills && gantry.rule(tank).accepts(stack.getFluid());
	}

	@Override
	public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
		// The index is dropped, so a caller cannot target one tank; the transfer spreads over
		// both.
		return insert(resource, amount, transaction);
	}

	@Override
	public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
		return extract(resource, amount, transaction);
	}

	@Override
	public int fill(FluidStack resource, boolean simulate) {
		if (!fills || resource.isEmpty())
			return 0;
		int filled = 0;
		for (int tank : GantryTanks.fillOrder(gantry.rules(), resource.getFluid())) {
			// Each tank is offered only what is left: offering 1000 where the first tank takes 600
			// offers the second 400.
			filled += gantry.tank(tank).fill(resource.copyWithAmount(resource.getAmount() - filled), simulate);
			if (filled >= resource.getAmount())
				break;
		}
		return filled;
	}

	@Override
	public FluidStack drain(FluidStack resource, boolean simulate) {
		if (!drains || resource.isEmpty())
			return FluidStack.EMPTY;
		int drained = 0;
		// Left 300 and right 800 of the same fluid, asked for 1000, gives 800 from right then 200
		// from left.
		for (FluidSlot tank : fullestFirst(resource)) {
			drained += tank.drain(resource.copyWithAmount(resource.getAmount() - drained), simulate).getAmount();
			if (drained >= resource.getAmount())
				break;
		}
		// The result carries the requested fluid and components with the amount actually drained.
		return drained <= 0 ? FluidStack.EMPTY : resource.copyWithAmount(drained);
	}

	@Override
	public FluidStack drain(int maxDrain, boolean simulate) {
		FluidSlot left = gantry.tank(0);
		FluidSlot right = gantry.tank(1);
		// On equal amounts the left tank is picked. Its fluid is then drained from any tank
		// holding it, so both tanks can give.
		FluidSlot fuller = left.getFluidAmount() >= right.getFluidAmount() ? left : right;
		return fuller.isEmpty() ? FluidStack.EMPTY : drain(fuller.getFluid().copyWithAmount(maxDrain), simulate);
	}

	/**
	 * The tanks holding the requested fluid, the fuller one first.
	 */
	private List<FluidSlot> fullestFirst(FluidStack resource) {
		FluidSlot left = gantry.tank(0);
		FluidSlot right = gantry.tank(1);
		// A tank counts only if fluid and components both match the request.
		boolean leftHolds = FluidStack.isSameFluidSameComponents(left.getFluid(), resource);
		boolean rightHolds = FluidStack.isSameFluidSameComponents(right.getFluid(), resource);
		if (leftHolds && rightHolds)
			return left.getFluidAmount() >= right.getFluidAmount() ? List.of(left, right) : List.of(right, left);
		if (leftHolds)
			return List.of(left);
		if (rightHolds)
			return List.of(right);
		return List.of();
	}
}
