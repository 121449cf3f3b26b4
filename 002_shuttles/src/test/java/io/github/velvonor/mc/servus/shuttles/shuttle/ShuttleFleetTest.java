package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttleGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttleModuleGameTests;

import org.junit.jupiter.api.Test;

class ShuttleFleetTest {
    /** V1: a shuttle leaves its garage, drives the rails to the rack and puts the station's items away. */
    @Test
    void shuttleCarriesPutAwayFromGarageToRack() {
        GameTestRun.passes(ShuttleGameTests.class, "shuttleCarriesPutAway");
    }

    /** V4: the shuttle's tier sets how many stacks it loads in one trip. */
    @Test
    void mk2ShuttleLoadsThreeStacks() {
        GameTestRun.passes(ShuttleModuleGameTests.class, "mk2PutAwayLoadsThree");
    }
}
