package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttleModuleGameTests;

import org.junit.jupiter.api.Test;

class ShuttleWorkshopBlockTest {
    /** V3: a build by hand runs its steps and the engraved plate finishes the next tier. */
    @Test
    void handBuildEngravesThePlateAndTiersUp() {
        GameTestRun.passes(ShuttleModuleGameTests.class, "engraveFinishesWithPlate");
    }

    /** A sneaking carrot packs shuttle, supplies and wood into the one dropped workshop item. */
    @Test
    void dismantledWorkshopKeepsItsContents() {
        GameTestRun.passes(ShuttleModuleGameTests.class, "workshopDismantleKeepsContents");
    }
}
