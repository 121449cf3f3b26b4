package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Shared fixtures for the Tanker tests: a warehouse with a controller, a long
 * track and a garage, plus fluid gantries placed on that track.
 */
final class TankerFixtures {
    /**
     * Positions are relative to the test structure. The gantry spots share the controller's x and
     * sit two blocks apart along Z, with FAR the farthest from the controller.
     */
    static final BlockPos CONTROLLER = new BlockPos(4, 1, 1);
    static final BlockPos GARAGE = new BlockPos(5, 1, 3);
    static final BlockPos IMPORT = new BlockPos(4, 1, 5);
    static final BlockPos NEAR = new BlockPos(4, 1, 7);
    static final BlockPos FAR = new BlockPos(4, 1, 9);

    private TankerFixtures() {
    }

    /** Controller + long track + garage, no tanker inside — the tests' starting point. */
    static ShuttleGarageBlockEntity warehouse(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        // The track runs along Z at the controller's x, so IMPORT, NEAR and FAR all land on it.
        GantryFixtures.railAlongZ(helper, CONTROLLER.getX(), 2, 11);
        return WarehouseFixtures.garage(helper, GARAGE, Direction.EAST, 0);
    }

    /** The warehouse with a Mk1 carrying the Tanker installed. */
    static ShuttleGarageBlockEntity withTanker(GameTestHelper helper) {
        ShuttleGarageBlockEntity garage = warehouse(helper);
        // Slot 0 holds the garage's only shuttle in these tests; whatever was there is replaced.
        garage.shuttles().setStackInSlot(0, tanker(ServusShuttlesItems.SHUTTLE_MK1.get()));
        return garage;
    }

    /** A shuttle of the given tier carrying only the Tanker in its tool slot. */
    static ItemStack tanker(net.minecraft.world.item.Item tier) {
        ItemStack shuttle = new ItemStack(tier);
        // Starting from EMPTY leaves every other module slot empty, so only the Tanker shapes the
        // shuttle's profile.
        ShuttleModules.set(shuttle, ShuttleModules.EMPTY.withTool(Optional.of(ServusShuttlesItems.TANKER.get())));
        return shuttle;
    }

    /** A gantry placed on the given rail with its mode set. */
    static FluidGantryBlockEntity gantry(GameTestHelper helper, BlockPos rail, GantryMode mode) {
        FluidGantryBlockEntity gantry = GantryFixtures.place(helper, rail);
        gantry.setMode(mode);
        return gantry;
    }

    /** Fills one of a gantry's tanks straight from the fixture. */
    static void fill(FluidGantryBlockEntity gantry, int tank, net.minecraft.world.level.material.Fluid fluid, int amount) {
        gantry.tank(tank).fill(new FluidStack(fluid, amount), false);
    }

    /** The amount of fluid in one of a gantry's tanks. */
    static int amount(FluidGantryBlockEntity gantry, int tank) {
        return gantry.tank(tank).getFluidAmount();
    }

    /**
     * Tanks 0 and 1 are the only ones summed, so a gantry is taken to have two tanks.
     */
    static int total(FluidGantryBlockEntity gantry) {
        return amount(gantry, 0) + amount(gantry, 1);
    }

    static io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork network(GameTestHelper helper) {
        // orElseThrow fails the test with NoSuchElementException if the controller has no network
        // yet.
        return helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class)
                .network().orElseThrow();
    }

    /** The network's count of shuttles out from the warehouse's garage. */
    static int out(GameTestHelper helper) {
        // garageOut is keyed by world position, so the relative GARAGE must go through
        // absolutePos; the relative position would never match.
        return network(helper).garageOut(helper.absolutePos(GARAGE));
    }
}
