package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.shuttles.gametest.ElevatorGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;

import org.junit.jupiter.api.Test;

class ElevatorBlockTest {
    /** V7: the lift car carries two shuttles one at a time to racks on different floors. */
    @Test
    void carCarriesShuttlesBetweenFloors() {
        GameTestRun.passes(ElevatorGameTests.class, "shuttlesQueueForCar");
    }

    /** A segment used on a rail takes its place; broken, it gives the rail back with its wood. */
    @Test
    void segmentOnARailGivesTheRailBackWithItsWood() {
        GameTestRun.passes(ElevatorGameTests.class, "railComesBackWithItsWood");
    }

    /** Clicking a shaft's side builds on top of the shaft, not beside the clicked segment. */
    @Test
    void elevatorItemBuildsOnTopOfTheShaft() {
        GameTestRun.passes(ElevatorGameTests.class, "plainElevatorBuildsUp");
    }

    /** A segment placed under the lowest one takes the lift's upgrades over. */
    @Test
    void upgradesMoveDownToANewLowestSegment() {
        GameTestRun.passes(ElevatorGameTests.class, "liftUpgradesMoveDown");
    }

    /** Removing the lowest segment drops the lift's upgrades at the bottom. */
    @Test
    void upgradesDropWithTheBottomSegment() {
        GameTestRun.passes(ElevatorGameTests.class, "liftUpgradesDropWithTheBottom");
    }
}
