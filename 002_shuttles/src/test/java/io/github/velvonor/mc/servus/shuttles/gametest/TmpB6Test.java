package io.github.velvonor.mc.servus.shuttles.gametest;

import org.junit.jupiter.api.Test;

class TmpB6Test {
    @Test
    void run() {
        String[][] tests = {
            {"ElevatorGameTests", "shuttleRidesCarToUpperRack"}, {"ElevatorGameTests", "liftUpgradesDropWithTheBottom"},
            {"GarageDoorwayGameTests", "shuttleParksInsideItsGarage"}, {"GarageDoorwayGameTests", "shuttleWaitsTheDoorTimeBeforeLeaving"},
            {"GarageDoorwayGameTests", "jobWhilePullingInWaitsForParking"},
            {"SpreaderGameTests", "menuChoosesFertilizerAndSettings"}, {"SpreaderGameTests", "reserveRespected"},
            {"SpreaderGameTests", "untilRipeShareStopsAtThreshold"}, {"SpreaderGameTests", "ripePlotsUntouchedAndLeftoverBackInBuffer"},
            {"FieldSupplyGameTests", "supplyKeepsTheReserve"}, {"FieldSupplyGameTests", "supplyRidesTheLift"},
            {"FieldSupplyGameTests", "noToollessShuttleShowsStatus"}, {"HarvesterGameTests", "fullCargoComesBack"},
            {"HarvesterGameTests", "harvestFollowsZones"}, {"HarvesterGameTests", "harvesterCrossesShaft"},
            {"HarvesterGameTests", "headBrokenMidRun"}, {"HarvesterGameTests", "fieldRunWaitsForPower"},
            {"RackDockGameTests", "hopperFillsStandaloneRack"}, {"ShuttleModuleGameTests", "buildNowKeepsPlate"},
        };
        for (String[] t : tests) {
            String r;
            try {
                GameTestRun.passes(Class.forName("io.github.velvonor.mc.servus.shuttles.gametest." + t[0]), t[1]);
                r = "PASS";
            } catch (Throwable e) {
                r = "FAIL " + e.getMessage();
            }
            System.out.println("B6 " + t[0] + "." + t[1] + " " + r);
        }
    }
}
