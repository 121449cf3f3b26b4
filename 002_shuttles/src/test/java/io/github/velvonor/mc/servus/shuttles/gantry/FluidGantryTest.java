package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.shuttles.gametest.FluidGantryGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.TankerRunGameTests;

import org.junit.jupiter.api.Test;

class FluidGantryTest {
    /** V14: the gantry item builds the frame around a straight rail. */
    @Test
    void gantryIsPlacedAroundAStraightRail() {
        GameTestRun.passes(FluidGantryGameTests.class, "gantryPlacedAroundStraightRail");
    }

    /** V14: breaking any part takes the whole gantry down and drops one gantry item. */
    @Test
    void breakingAPartDropsOneGantry() {
        GameTestRun.passes(FluidGantryGameTests.class, "breakingAnyPartRemovesAll");
    }

    /** V15: a tanker run empties an import gantry into a storage gantry. */
    @Test
    void tankerMovesImportIntoStorage() {
        GameTestRun.passes(TankerRunGameTests.class, "importToStorageByTanker");
    }
}
