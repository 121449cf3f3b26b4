package io.github.velvonor.mc.servus.foundation.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The {@link MachineBlockEntity} that runs on power rather than burnt fuel: energy is drained at a
 * per-tick rate while work is in progress. Energy-starved ticking reports
 * {@link MachineStatus#NO_POWER}.
 */
public abstract class PoweredMachineBlockEntity extends MachineBlockEntity {

    /**
     * Sized from defaultStats(); the loaded stats' capacity replaces it on the first tick.
     */
    protected final MachineEnergyStorage energy = new MachineEnergyStorage(
            defaultStats().energyCapacity(), Integer.MAX_VALUE, 0, this::setChanged);

    /** Whether the stats' energy capacity has been applied. */
    private boolean capacityApplied;

    protected PoweredMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                        int slots) {
        super(type, pos, state, slots);
    }

    protected abstract boolean canWork();

    protected abstract void finishWork();

    /**
     * Energy drained each tick while processing — the stats' {@code energyPerTick} by default.
     */
    protected int energyPerTickNow() {
        return stats().energyPerTick();
    }

    public MachineEnergyStorage energyStorage() {
        return energy;
    }

    @Override
    protected boolean tick() {
        // Apply the stats' energy capacity on the first tick and after a reload changes it.
        if (!capacityApplied || energy.getMaxEnergyStored() != stats().energyCapacity()) {
            // capacityApplied is not saved, so this runs again on the first tick after every load,
            // but a stats reload after that tick leaves the capacity as it was.
            energy.setCapacity(stats().energyCapacity());
            capacityApplied = true;
        }
        boolean hasWork = canWork();
        boolean working = work(hasWork);
        // The status is set on every tick, including ticks with no work or no energy.
        setStatus(MachineStatus.of(working, restartWaiting(), hasWork, MachineStatus.NO_POWER));
        return working;
    }

    /**
     * One tick of power-driven work: drain the power at the per-tick rate, advance the progress
     * and finish the work when it completes; lose the progress when there is no work.
     *
     * @param hasWork whether there is work this tick
     * @return whether energy was consumed this tick
     */
    private boolean work(boolean hasWork) {
        if (!hasWork) {
            // Losing the work discards partial progress, so a job interrupted this way starts
            // over.
            resetProgress();
            return false;
        }
        // Without enough energy the tick is skipped but progress is kept, unlike the no-work case
        // above.
        if (!energy.consume(energyPerTickNow())) {
            return false;
        }
        if (stepProgress()) {
            finishWork();
        }
        return true;
    }

    @Override
    protected int getData(int index) {
        return switch (index) {
            // Every other index falls through to the base class; the menu has to read energy at
            // these same two indices.
            case DATA_ENERGY -> energy.getEnergyStored();
            case DATA_ENERGY_CAPACITY -> energy.getMaxEnergyStored();
            default -> super.getData(index);
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the stored amount is saved; the capacity comes back from the stats on the first
        // tick.
        output.putInt("Energy", energy.getEnergyStored());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing tag loads as zero energy.
        energy.setEnergy(input.getIntOr("Energy", 0));
    }
}
