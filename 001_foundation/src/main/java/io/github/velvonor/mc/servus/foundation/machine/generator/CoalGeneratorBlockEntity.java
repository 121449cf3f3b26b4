/*
 * Block entity for the generator's lower half. It fills the overridden burner hooks so that each
 * finished work unit adds energyPerTick to an internal energy buffer. Each tick first syncs the
 * buffer capacity to the current stats, then runs the burner tick, then offers stored energy to
 * neighbouring storages. A RestartGate stops work once the buffer cannot take another unit, until
 * energy falls to the restart level. The stored energy and the gate's waiting flag are saved and
 * loaded, and they are exposed to the menu as synced data.
 */
package io.github.velvonor.mc.servus.foundation.machine.generator;

import io.github.velvonor.mc.servus.foundation.machine.BurnerMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.EnergyNeighbors;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineDefaults;
import io.github.velvonor.mc.servus.foundation.machine.MachineEnergyStorage;
import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.machine.RestartGate;
import io.github.velvonor.mc.servus.foundation.machine.menu.CoalGeneratorMenu;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Starter generator: burns fuel ({@link BurnerMachineBlockEntity}) into an internal energy
 * buffer via {@link #finishWork()}, and pushes that energy out to neighbouring energy
 * storages each tick.
 */
public class CoalGeneratorBlockEntity extends BurnerMachineBlockEntity {

	public static final int SLOT_FUEL = 0;

	public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "coal_generator");

	/**
	 * Stats are looked up by the ID string; they also give the starting capacity in the
	 * constructor.
	 */
	private static final MachineStats DEFAULTS = MachineDefaults.stats(ID.toString());

	private final MachineEnergyStorage energy;
	/**
	 * Holds the waiting flag that keeps the generator idle after a full buffer; it is persisted as
	 * RestartWaiting.
	 */
	private final RestartGate restart = new RestartGate();
	/**
	 * Created lazily on the first push that happens on a server with energy to offer, then reused.
	 */
	private EnergyNeighbors neighbors;
	/** Whether this instance's energy capacity has been set from the current stats. */
	private boolean capacityApplied;

	public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
		super(MachineContent.COAL_GENERATOR_ENTITY.get(), pos, state, 1);
		energy = new MachineEnergyStorage(DEFAULTS.energyCapacity(), 0, Integer.MAX_VALUE, this::setChanged);
		// TOP side is locked to disabled.
		sideConfig().lock(RelativeSide.TOP, SideMode.DISABLED);
	}

	/** Exposed for capability registration. */
	public MachineEnergyStorage energyStorage() {
		return energy;
	}

	@Override
	protected Identifier machineId() {
		return ID;
	}

	@Override
	protected MachineStats defaultStats() {
		return DEFAULTS;
	}

	@Override
	protected int fuelSlot() {
		return SLOT_FUEL;
	}

	@Override
	protected boolean canWork() {
		// Not enough room for another output tick? Idle until energy drops to restart level.
		boolean noRoomForATick = energy.getMaxEnergyStored() - energy.getEnergyStored() < stats().energyPerTick();
		return restart.allows(noRoomForATick, energy.getEnergyStored(), energy.getMaxEnergyStored(), stats().restartBelow());
	}

	@Override
	protected boolean restartWaiting() {
		return restart.waiting();
	}

	@Override
	protected void finishWork() {
		// One finished work unit adds one energyPerTick amount to the buffer.
		energy.add(stats().energyPerTick());
	}

	@Override
	protected boolean tick() {
		// Set capacity from the current stats on the first tick and after a reload changes it.
		if (!capacityApplied || energy.getMaxEnergyStored() != stats().energyCapacity()) {
			energy.setCapacity(stats().energyCapacity());
			capacityApplied = true;
		}
		boolean working = super.tick();
		// Pushing runs after burning, so energy produced this tick can leave in the same tick.
		pushEnergy();
		return working;
	}

	private void pushEnergy() {
		// Skips an empty buffer and client-side levels, where no neighbour set is built.
		if (energy.getEnergyStored() <= 0 || !(level instanceof ServerLevel server)) return;
		if (neighbors == null) {
			neighbors = new EnergyNeighbors(server, worldPosition, Direction.UP);
		}
		int rate = stats().energyPerTick();
		neighbors.forEach((direction, storage) -> {
			// The offer is recomputed for each neighbour, so the rate caps each neighbour
			// separately rather than the total. For example, with rate 80, 100 stored and two
			// accepting neighbours, the first gets 80 and the second gets 20.
			int offered = Math.min(rate, energy.getEnergyStored());
			if (offered <= 0) return;
			// A simulated receive first, then only the accepted amount is extracted and actually
			// delivered, so energy is not lost to a neighbour that takes less.
			int accepted = Transfer.receiveEnergy(storage, offered, true);
			if (accepted <= 0) return;
			energy.extractEnergy(accepted, false);
			Transfer.receiveEnergy(storage, accepted, false);
		});
	}

	// --- synced data: energy (4), max energy (5), restart level (19), rest from base ---
	@Override
	protected int dataCount() {
		// Synced slots run up to DATA_COUNT_RESTART, which includes the restart-level slot.
		return DATA_COUNT_RESTART;
	}

	@Override
	protected int getData(int index) {
		return switch (index) {
			case DATA_ENERGY -> energy.getEnergyStored();
			case DATA_ENERGY_CAPACITY -> energy.getMaxEnergyStored();
			// The restart threshold is derived from the current capacity and the restartBelow
			// stat, then cast to int for syncing.
			case DATA_RESTART_LEVEL -> (int) RestartGate.level(energy.getMaxEnergyStored(), stats().restartBelow());
			default -> super.getData(index);
		};
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("Energy", energy.getEnergyStored());
		// Persisting the flag keeps a reloaded generator idling until energy drops to the restart
		// level.
		output.putBoolean("RestartWaiting", restart.waiting());
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Missing keys fall back to 0 energy and a gate that is not waiting.
		energy.setEnergy(input.getIntOr("Energy", 0));
		restart.setWaiting(input.getBooleanOr("RestartWaiting", false));
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new CoalGeneratorMenu(containerId, playerInventory, this);
	}
}
