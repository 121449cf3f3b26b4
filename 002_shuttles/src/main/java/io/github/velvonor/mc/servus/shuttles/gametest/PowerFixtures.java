/*
 * Helpers that put warehouse controllers and crafting stations into power states for game tests,
 * either by filling a controller's energy to capacity or by switching on the test-only free-power
 * flags.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;

/** Energy setup for GameTests. */
public final class PowerFixtures {

    private PowerFixtures() {}

    /**
     * Turns the test-relative position into a world position; if no warehouse controller is there,
     * nothing happens and the test gets no error.
     */
    public static void fill(GameTestHelper helper, BlockPos controller) {
        if (helper.getLevel().getBlockEntity(helper.absolutePos(controller))
                instanceof WarehouseControllerBlockEntity entity) {
            fill(entity);
        }
    }

    public static void freeDraws(WarehouseControllerBlockEntity controller) {
        controller.setFreeDrawsForTests(true);
    }

    public static void freeStation(CraftingStationBlockEntity station) {
        station.setFreePowerForTests(true);
    }

    /**
     * Sets stored energy to the value reported as the controller's energy capacity.
     */
    public static void fill(WarehouseControllerBlockEntity controller) {
        controller.setEnergy(controller.energy().capacity());
    }
}
