package io.github.velvonor.mc.servus.shuttles.rack;

import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.HeavyRackGameTests;

import org.junit.jupiter.api.Test;

class HeavyRackTest {
    /** V8: the rack recipe gives three racks of the wood most planks share, else of the middle plank. */
    @Test
    void rackRecipePicksTheWood() {
        GameTestRun.passes(HeavyRackGameTests.class, "rackRecipePicksWood");
    }

    /** V8: the bays of a section share one menu over the whole section. */
    @Test
    void sectionSharesOneMenu() {
        GameTestRun.passes(HeavyRackGameTests.class, "rackSectionSharesMenu");
    }

    /** V9: a rack's side climbs, its front does not. */
    @Test
    void rackSideClimbsAndFrontDoesNot() {
        GameTestRun.passes(HeavyRackGameTests.class, "rackSideClimbsAndFrontDoesNot");
    }
}
