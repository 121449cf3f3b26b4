/*
 * Runs shuttle scenarios through GameTestRun, and builds one fluid round trip by hand. In that
 * round trip, a Mk1 shuttle fitted with a tanker tool moves water from an import gantry to a
 * storage gantry and brings back what the target cannot take. The source tank is refilled before
 * the return, so the shuttle must hold the leftover until the source has room. The final checks
 * are that the leftover ends in the source and that no shuttle is left counted as out of its
 * garage.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.PlayerClicks;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttleGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttleModuleGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

class ShuttleFleetTest {
    /** V1: a shuttle leaves its garage, drives the rails to the rack and puts the station's items away. */
    @Test
    void shuttleCarriesPutAwayFromGarageToRack() {
        // GameTestRun.passes runs the named game test in ShuttleGameTests, so this test passes or
        // fails with that scenario.
        GameTestRun.passes(ShuttleGameTests.class, "shuttleCarriesPutAway");
    }

    /** V4: the shuttle's tier sets how many stacks it loads in one trip. */
    @Test
    void mk2ShuttleLoadsThreeStacks() {
        GameTestRun.passes(ShuttleModuleGameTests.class, "mk2PutAwayLoadsThree");
    }

    /**
     * Places a fluid gantry by having a player use the gantry item on the top face of the given
     * rail. The block entity is then read one block west of that rail, which is where this
     * placement puts the gantry. The mode is set before the gantry is returned, so callers get a
     * gantry that is ready to work.
     */
    private static FluidGantryBlockEntity gantry(ShuttlesWorld world, BlockPos rail, GantryMode mode) {
        ItemStack item = new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get());
        GameTestSteps.useOn(world.helper, PlayerClicks.player(world.helper, BlockPos.ZERO, item), item, rail, Direction.UP);
        FluidGantryBlockEntity gantry = (FluidGantryBlockEntity) world.level.getBlockEntity(rail.west());
        gantry.setMode(mode);
        return gantry;
    }

    /** Fluid brought back to a source tank that filled up meanwhile stays aboard until the tank has room. */
    @Test
    void fluidBackAtAFullSourceWaitsForRoom() {
        ShuttlesWorld world = new ShuttlesWorld();
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(world.helper, new BlockPos(4, 1, 1));
        // For z from 2 to 9, a three-wide stone floor is laid at x 3 to 5 and a rail is placed on
        // x = 4, giving one straight track. The garage at (5,1,3) and the gantries at z 5 and z 9
        // all sit along this track.
        for (int z = 2; z <= 9; z++) {
            for (int x = 3; x <= 5; x++) WarehouseFixtures.stone(world.helper, new BlockPos(x, 0, z));
            WarehouseFixtures.rail(world.helper, new BlockPos(4, 1, z));
        }
        ItemStack tanker = new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get());
        // A Mk1 shuttle whose modules hold only the tanker tool is what makes the run carry fluid
        // instead of items.
        ShuttleModules.set(tanker, ShuttleModules.EMPTY.withTool(Optional.of(ServusShuttlesItems.TANKER.get())));
        BlockPos garage = new BlockPos(5, 1, 3);
        WarehouseFixtures.garage(world.helper, garage, Direction.EAST, 0).shuttles().setStackInSlot(0, tanker);
        FluidGantryBlockEntity source = gantry(world, new BlockPos(4, 1, 5), GantryMode.IMPORT);
        FluidGantryBlockEntity target = gantry(world, new BlockPos(4, 1, 9), GantryMode.STORAGE);
        // Locking the target's tanks to water and lava limits which fluid each tank accepts, so
        // the water can only go into tank 0.
        target.setLock(0, Fluids.WATER);
        target.setLock(1, Fluids.LAVA);
        source.tank(0).fill(new FluidStack(Fluids.WATER, 4000), false);
        // The loop ticks for up to 400 ticks and stops as soon as the source tank is empty, which
        // means all 4000 of water is aboard the shuttle.
        for (int i = 0; i < 400 && source.tank(0).getFluidAmount() > 0; i++) world.tick(1);
        // The target takes 2000 of the 4000 aboard; the source fills up before the rest comes back.
        target.tank(0).fill(new FluidStack(Fluids.WATER, target.tank(0).getCapacity() - 2000), false);
        int capacity = source.tank(0).getCapacity();
        // Asking to fill a whole capacity tops the tank up completely, so the source has no room
        // for the 2000 coming back.
        source.tank(0).fill(new FluidStack(Fluids.WATER, capacity), false);
        world.tick(300);
        // Draining 2000 after 300 ticks makes room for exactly the leftover. The next 300 ticks
        // let the shuttle unload it, so the tank ends at its full capacity.
        source.tank(0).drain(2000, false);
        world.tick(300);
        assertEquals(capacity, source.tank(0).getFluidAmount());
        // garageOut of 0 means the tanker is back in its garage once the leftover is delivered.
        assertEquals(0, controller.network().orElseThrow().garageOut(garage));
    }
}
