/*
 * Implements an energy-powered motor that feeds work each tick to the Drivable block directly in
 * front of it. The powered-machine base class calls canWork to decide whether to run,
 * energyPerTickNow to learn the cost and finishWork to deliver the result. All three resolve the
 * same cached capability lookup or the same rate. The rate combines datapack-overridable base work
 * with the machine's energy stat, scaled by the single upgrade slot's multiplier. Energy is
 * accepted only through the back face, and every configurable side is locked disabled.
 */
package io.github.velvonor.mc.servus.foundation.drive;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineDefaults;
import io.github.velvonor.mc.servus.foundation.machine.MachineEnergyStorage;
import io.github.velvonor.mc.servus.foundation.machine.MachineStats;
import io.github.velvonor.mc.servus.foundation.machine.PoweredMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;

import org.jspecify.annotations.Nullable;

public class ElectricMotorBlockEntity extends PoweredMachineBlockEntity {

    /**
     * Serves as the machine id and as the key for datapack driver-stat overrides in rate.
     */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("servus_foundation", "electric_motor");

    public static final int UPGRADE_SLOTS = 1;

    private static final MachineStats DEFAULTS = MachineDefaults.stats(ID.toString());

    /**
     * 360 / 10 = 36 degrees per tick, so at full speed the shaft makes one turn every 10 ticks.
     */
    private static final float SPIN_DEGREES_PER_TICK = 360F / 10F;

    /**
     * The setChanged callback marks the block entity dirty whenever the upgrade contents change,
     * so they are saved.
     */
    private final UpgradeSlots upgrades = new UpgradeSlots(UPGRADE_SLOTS, this::setChanged);

    /** The output shaft's spin, so it spins up and coasts to rest. */
    private final Flywheel spin = new Flywheel(SPIN_DEGREES_PER_TICK);

    /**
     * Created lazily on first server-side use, then reused for later lookups.
     */
    private @Nullable BlockCapabilityCache<Drivable, Direction> driven;

    public ElectricMotorBlockEntity(BlockPos pos, BlockState state) {
        super(MachineContent.ELECTRIC_MOTOR_ENTITY.get(), pos, state, 0);

        // Locks every relative side to DISABLED, so the side configuration cannot open any face.
        for (final RelativeSide side : RelativeSide.values()) {
            sideConfig().lock(side, SideMode.DISABLED);
        }
    }

    public UpgradeSlots upgrades() {
        return upgrades;
    }

    /** The output shaft's spin. */
    public Flywheel spin() {
        return spin;
    }

    /** Energy is only accepted from the back, or when no side is given. */
    public @Nullable MachineEnergyStorage energyStorage(final @Nullable Direction side) {
        // A null side stands for access with no face, and facing().getOpposite() is the back face;
        // every other face gets no energy storage.
        if (side == null || side == facing().getOpposite()) return energy;
        return null;
    }

    /**
     * The machine this motor drives, one block out the {@linkplain #facing() front}. The lookup is cached;
     * only available on the server.
     */
    private @Nullable Drivable driven() {
        // Returns null off the server, so canWork reports false and finishWork does nothing there.
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        if (driven == null) {
            final Direction facing = facing();
            // Targets the block one step out of the front and asks for its DRIVE capability on the
            // face that points back at the motor.
            driven = BlockCapabilityCache.create(ServusFoundationCapabilities.DRIVE, serverLevel,
                    worldPosition.relative(facing), facing.getOpposite());
        }
        return driven.getCapability();
    }

    /**
     * What this motor turns per tick, as its base work and energy scaled by the upgrades.
     *
     * <p>The base work comes from the {@linkplain DriveStatsManager driver stats}, overridable by a datapack.
     */
    public MotorRate rate() {
        // The defaults give 5 work per tick; with a 2.0 multiplier and an energy stat of 20,
        // MotorRate.of yields 10 work and 40 energy, while a 0 multiplier still yields 1 work and
        // 0 energy.
        final DriveStats drive = DriveStatsManager.INSTANCE.get(ID, DriveStats.ELECTRIC_MOTOR);
        return MotorRate.of(drive.workPerTick(), stats().energyPerTick(), upgrades.multiplier());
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
    protected boolean canWork() {
        final Drivable target = driven();
        // No target, or a target that wants no work, keeps the motor from running and spending
        // energy.
        return target != null && target.wantsWork();
    }

    @Override
    protected int energyPerTickNow() {
        // The rate is recomputed on every call, so an upgrade change or a datapack reload applies
        // on the next tick.
        return rate().energyPerTick();
    }

    @Override
    protected void finishWork() {
        final Drivable target = driven();
        if (target != null) {
            // Looks the target up again; if it has disappeared since canWork, this tick's work is
            // simply not delivered.
            target.addWork(rate().workPerTick());
        }
    }

    @Override
    public void dropContents() {
        super.dropContents();
        if (level == null) {
            return;
        }
        // After the base class drops its contents, every upgrade item is taken out and popped at
        // the motor's position.
        for (final ItemStack stack : upgrades.takeAll()) {
            Block.popResource(level, worldPosition, stack);
        }
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        upgrades.save(output, "Upgrades");
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Loads only when the Upgrades child exists, so a save without it leaves the slots as
        // constructed.
        if (input.child("Upgrades").isPresent()) {
            upgrades.load(input, "Upgrades");
        }
    }

    @Override
    public AbstractContainerMenu createMenu(final int containerId, final Inventory playerInventory,
                                            final Player player) {
        return new ElectricMotorMenu(containerId, playerInventory, this);
    }
}
