/*
 * Runs the burner pump by joining the fuel-burning work cycle inherited from
 * BurnerMachineBlockEntity to a PumpLogic that owns the fluid tank. The inherited cycle calls
 * canWork, restartWaiting and finishWork, which are forwarded to the pump along with the current
 * stats. After each inherited tick the pump also pushes fluid out according to each side's mode.
 * The pump also provides the per-side fluid handlers, the menu's fluid data and its own saved
 * data. The StrokeClock is kept here and handed out for the beam animation.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import io.github.velvonor.mc.servus.foundation.machine.BurnerMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineDefaults;
import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.machine.menu.BurnerPumpMenu;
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
 * The fuel-burning beam pump: burns fuel from its single slot to run the shared {@link PumpLogic}
 * and drives the beam animation through its {@link StrokeClock}.
 */
public class BurnerPumpBlockEntity extends BurnerMachineBlockEntity implements PumpMachine, BeamPumpEngine {

    public static final int SLOT_FUEL = 0;
    public static final Identifier ID = Identifier.fromNamespaceAndPath("servus_foundation", "burner_pump");
    /**
     * Looked up once for the class from the machine id, so every burner pump starts from the same
     * stats; the tank capacity comes from these defaults, not from stats().
     */
    private static final MachineStats DEFAULTS = MachineDefaults.stats(ID.toString());

    /** The pump mechanism and its fluid tank - see {@link PumpLogic}. */
    private final PumpLogic pump = new PumpLogic(DEFAULTS.fluidCapacity(), this::setChanged);

    /** The clock the beam animation runs from - see {@link StrokeClock}. */
    private final StrokeClock strokeClock = new StrokeClock();

    public BurnerPumpBlockEntity(BlockPos pos, BlockState blockState) {
        // The 1 matches the single slot addressed by SLOT_FUEL.
        super(MachineContent.BURNER_PUMP_ENTITY.get(), pos, blockState, 1);
        // Runs after super so that the side configuration already exists; PumpLogic decides which
        // sides it locks.
        PumpLogic.lockSides(sideConfig());
    }

    // -- PumpMachine ---------------------------------------------------------------

    @Override
    public PumpLogic pump() {
        return this.pump;
    }

    @Override
    public StrokeClock strokeClock() {
        return this.strokeClock;
    }

    /** The fluid handler for the given side's mode; a {@code null} side gets the automatic mode. */
    public ResourceHandler<FluidResource> fluidHandler(Direction side) {
        // A null side, as in a side-less query, falls back to AUTO instead of reading a side's
        // mode.
        return this.pump.sideHandler(side == null ? SideMode.AUTO : sideMode(side));
    }

    // -- shared pump hooks ---------------------------------------------------------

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
        // The pump decides from this block's level and position, the current progress and the live
        // stats.
        return this.pump.canWork(this.level, this.worldPosition, this.progress, stats());
    }

    @Override
    protected boolean restartWaiting() {
        return this.pump.restartWaiting();
    }

    @Override
    protected void finishWork() {
        this.pump.finishWork(stats());
    }

    @Override
    protected boolean tick() {
        // The fuel cycle runs first; push is called on every tick whether or not work was done,
        // and the returned flag is the inherited one unchanged.
        boolean working = super.tick();
        this.pump.push(this.level, this.worldPosition, this::sideMode);
        return working;
    }

    // -- container data ------------------------------------------------------------

    @Override
    protected int dataCount() {
        // Reports the fluid-sized data count, so the menu gets room for the pump's extra fluid
        // values.
        return DATA_COUNT_FLUID;
    }

    @Override
    protected int getData(int slot) {
        // The pump answers the fluid indices and passes any other index through the lambda to the
        // inherited getData.
        return this.pump.data(slot, stats(), x -> super.getData(x));
    }

    // -- persistence ---------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Base data is written before the pump's data, and loadAdditional reads them back in the
        // same order.
        super.saveAdditional(output);
        this.pump.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.pump.load(input);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu receives this block entity itself, through which it reaches the pump and slot.
        return new BurnerPumpMenu(containerId, playerInventory, this);
    }
}
