package io.github.velvonor.mc.servus.shuttles.garage;

import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.GaragePlacementGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttleGameTests;

import org.junit.jupiter.api.Test;

class ShuttleGarageBlockTest {
    /** V2: the garage stores shuttles, refuses the dismantle while occupied and dismantles once empty. */
    @Test
    void garageHoldsShuttlesAndIsDismantledOnlyEmpty() {
        GameTestRun.passes(ShuttleGameTests.class, "garageHoldsShuttles");
    }

    /** With rails on two sides the doorway turns to the rail the player looks toward. */
    @Test
    void placedGarageTurnsItsDoorwayToTheRailAhead() {
        GameTestRun.passes(GaragePlacementGameTests.class, "railInLookDirectionWins");
    }
}
