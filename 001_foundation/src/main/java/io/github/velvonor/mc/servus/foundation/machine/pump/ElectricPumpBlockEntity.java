/*
 * Runs the electric pump as a powered machine whose pump-specific choices are handed to one
 * PumpLogic instance. The parent machine asks canWork, restartWaiting and finishWork, and those
 * answers come from the pump's source check, restart gate and tank. After each parent tick the
 * buffered water is pushed out through the faces whose side mode pushes. Saving, loading and
 * screen data attach the pump's own values after, or beneath, the parent's.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineDefaults;
import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.machine.PoweredMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.menu.ElectricPumpMenu;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * Powered pump that draws water from an infinite source below it and pushes
 * it out through its pushing sides.
 */
public class ElectricPumpBlockEntity extends PoweredMachineBlockEntity implements PumpMachine, BeamPumpEngine {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "electric_pump");
    /**
     * Looked up once for the whole class; it supplies only the tank's starting capacity here,
     * since PumpLogic.canWork resets that capacity from stats() on every call.
     */
    private static final MachineStats DEFAULTS = MachineDefaults.stats(ID.toString());
    /**
     * setChanged is passed as the dirty callback, so every change to the tank's contents marks
     * this block entity for saving.
     */
    private final PumpLogic pump = new PumpLogic(DEFAULTS.fluidCapacity(), this::setChanged);
    private final StrokeClock strokeClock = new StrokeClock();

    public ElectricPumpBlockEntity(BlockPos pos, BlockState blockState) {
        super((BlockEntityType) MachineContent.ELECTRIC_PUMP_ENTITY.get(), pos, blockState, 0);
        // Runs after super, which has built the side config: bottom and top are locked off and
        // back, left and right are locked to auto, so the front is the only face this code does
        // not lock.
        PumpLogic.lockSides(sideConfig());
    }

    @Override
    public PumpLogic pump() { return pump; }

    @Override
    public StrokeClock strokeClock() { return strokeClock; }

    public ResourceHandler<FluidResource> fluidHandler(Direction side) {
        // A null side is a query that names no face and is served as AUTO. The result is the
        // drain-only view, or null when the mode does not allow extraction.
        return pump.sideHandler(side == null ? SideMode.AUTO : sideMode(side));
    }

    @Override
    protected Identifier machineId() { return ID; }

    @Override
    protected MachineStats defaultStats() { return DEFAULTS; }

    @Override
    protected boolean canWork() {
        // Passing the parent's progress lets the periodic source check wait until the machine is
        // between cycles, when progress is 0.
        return pump.canWork(level, worldPosition, progress, stats());
    }

    @Override
    protected boolean restartWaiting() { return pump.restartWaiting(); }

    @Override
    protected void finishWork() { pump.finishWork(stats()); }

    @Override
    protected boolean tick() {
        boolean working = super.tick();
        // Runs whether or not work happened this tick, so a full buffer keeps draining while the
        // machine is stopped; PumpLogic only acts on every tenth call.
        pump.push(level, worldPosition, this::sideMode);
        return working;
    }

    // Indices 19 to 23 carry the pump's own values, see PumpLogic.data.
    @Override
    protected int dataCount() { return DATA_COUNT_FLUID; }

    /**
     * Indices 19 to 23 are answered by the pump, and every other index falls back to the parent's
     * getData.
     */
    @Override
    protected int getData(int index) { return pump.data(index, stats(), super::getData); }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The pump's keys are written after the parent's, into the same output.
        pump.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Loading also makes the pump re-test its water source on the next canWork.
        pump.load(input);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new ElectricPumpMenu(containerId, playerInventory, this);
    }
}
