package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.gametest.FieldSupplyGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.HarvesterGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.SpreaderGameTests;

import org.junit.jupiter.api.Test;

class FieldRunsTest {
    /** V11: a harvester run harvests the ripe plots into the rack and replants them. */
    @Test
    void harvesterRunHarvestsRipePlotsIntoTheRack() {
        GameTestRun.passes(HarvesterGameTests.class, "harvestOnlyDoesNotPlant");
    }

    /** V11: a harvest's spare seeds go to the head's buffer, not the rack. */
    @Test
    void harvesterRunFillsTheSeedBuffer() {
        GameTestRun.passes(HarvesterGameTests.class, "harvesterHarvestsIntoStorage");
    }

    /** V12: a spreader run doses freshly planted plots from the head's buffer. */
    @Test
    void spreaderRunDosesFreshPlots() {
        GameTestRun.passes(SpreaderGameTests.class, "afterPlantingDosesFreshPlots");
    }

    /** V13: a supply run refills the head's buffer from warehouse stock. */
    @Test
    void supplyRunFillsTheHeadsBuffer() {
        GameTestRun.passes(FieldSupplyGameTests.class, "supplyRunFillsTheBuffer");
    }
}
