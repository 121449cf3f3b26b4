package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.RailPlacementGameTests;

import org.junit.jupiter.api.Test;

class RailItemTest {
    /** V5: sneak-placing a rail on a rail extends the straight run. */
    @Test
    void sneakPlacedRailExtendsTheRun() {
        GameTestRun.passes(RailPlacementGameTests.class, "sneakRailExtendsStraight");
    }

    /** A span longer than the stats allow collapses. */
    @Test
    void fourthHangingRailCollapsesTheBridge() {
        GameTestRun.passes(RailPlacementGameTests.class, "fourthRailCollapsesBridge");
    }
}
