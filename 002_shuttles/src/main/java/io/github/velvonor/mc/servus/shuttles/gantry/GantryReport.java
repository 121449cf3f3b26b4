/*
 * Builds the chat lines for a fluid gantry's status. The first line names the current mode, then
 * each tank gets a line with its label, its fluid and capacity as FluidTankBlock describes them,
 * and its lock. Everything is read from the block entity at call time, so the list is a snapshot.
 */
package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/** A fluid gantry's status report, read live off the block entity. */
public final class GantryReport {

    private static final String KEY = "message.servus_shuttles.potato.gantry_";
    /**
     * The loop reads tanks 0 and 1 from the gantry and builds the label key from the index.
     */
    private static final int TANKS = 2;

    private GantryReport() {
    }

    public static List<Component> of(FluidGantryBlockEntity gantry) {
        List<Component> report = new ArrayList<>();
        // The mode's serialized name selects the translation key, for example
        // gui.servus_shuttles.fluid_gantry.mode.import.
        report.add(Component.translatable(KEY + "mode", Component.translatable(
                "gui.servus_shuttles.fluid_gantry.mode." + gantry.mode().getSerializedName())));

        for (int tank = 0; tank < TANKS; tank++) {
            // A null lock shows the "any" text. Otherwise the fluid is named through the hover
            // name of a one-unit FluidStack.
            Fluid lock = gantry.lock(tank);
            report.add(Component.translatable(KEY + "tank",
                    Component.translatable("gui.servus_shuttles.fluid_gantry.tank_" + tank),
                    FluidTankBlock.describe(gantry.tank(tank).getFluid(), gantry.tank(tank).getCapacity()),
                    lock == null
                            ? Component.translatable(KEY + "any")
                            : new FluidStack(lock, 1).getHoverName()));
        }
        return report;
    }
}
