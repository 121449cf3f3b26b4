/*
 * Game tests that drive tanker shuttles carrying fluid from Import gantries into Storage gantries.
 * Most tests call TankerFixtures.withTanker to set up a garage with a tanker, place gantries at
 * the fixture positions and fill tanks. They then hand Waits.when a condition, a tick budget, a
 * failure message and a follow-up action. Progress is read through TankerFixtures.total, amount,
 * out (tankers on a run) and the network's queued jobs and fluid index. Several tests change the
 * world only after out reports a tanker on its way, so the change lands mid-run.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * End-to-end tanker runs from Import gantries into Storage gantries.
 */
public final class TankerRunGameTests {
    /**
     * Key for water, read back through fluidIndex().count in indexFollowsTransfers.
     */
    private static final FluidChannelNetwork.FluidKey WATER = FluidChannelNetwork.FluidKey.of(new FluidStack(Fluids.WATER, 1));
    /**
     * Shared tick budget for each wait; the 420-tick test timeouts leave 20 ticks above it.
     */
    private static final int RUN = 400;

    private TankerRunGameTests() {}

    /** Water in an Import gantry is carried into the first empty tank of a Storage gantry. */
    @ServusGameTest(timeoutTicks = 420)
    public static void importToStorageByTanker(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 2000);
        // Requiring out == 0 as well as the 2000 mB means the test passes only once the tanker has
        // delivered and is back, not while it is still unloading.
        Waits.when(helper, () -> TankerFixtures.total(target) == 2000 && TankerFixtures.out(helper) == 0, RUN,
                () -> "the water reaches the Storage gantry, got " + TankerFixtures.total(target), () -> {
                    helper.assertTrue(TankerFixtures.total(source) == 0, "the Import gantry is empty");
                    helper.assertTrue(target.tank(0).getFluid().is(Fluids.WATER),
                            "the first empty tank on Any holds the water");
                    helper.succeed();
                });
    }

    /** Of two tanks on {@code Any}, the one already locked to the fluid is filled. */
    @ServusGameTest(timeoutTicks = 420)
    public static void lockedTankPreferred(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity near = TankerFixtures.gantry(helper, TankerFixtures.NEAR, GantryMode.STORAGE);
        FluidGantryBlockEntity far = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        // Tank 1 of the far gantry is locked and already holds water, so it competes with the
        // empty near gantry for the load.
        far.setLock(1, Fluids.WATER);
        TankerFixtures.fill(far, 1, Fluids.WATER, 8000);
        TankerFixtures.fill(source, 0, Fluids.WATER, 2000);
        // 8000 already in the locked tank plus the 2000 carried gives 10000; any other total means
        // the water went elsewhere.
        Waits.when(helper, () -> TankerFixtures.amount(far, 1) == 10000 && TankerFixtures.out(helper) == 0, RUN,
                () -> "the water goes to the tank locked to water, got " + TankerFixtures.amount(far, 1), () -> {
                    helper.assertTrue(TankerFixtures.total(near) == 0, "the nearer tank on Any stays empty");
                    helper.succeed();
                });
    }

    /**
     * Two tankers and a locked tank with room for one load: only one run goes out and the other
     * 4000 mB wait, since runs on the way count against the tank's room.
     */
    @ServusGameTest(timeoutTicks = 540)
    public static void runsOnTheWayCountAgainstRoom(GameTestHelper helper) {
        ShuttleGarageBlockEntity garage = TankerFixtures.withTanker(helper);
        // Slot 1 gets a second Mk1 tanker, so two tankers could take jobs at once.
        garage.shuttles().setStackInSlot(1, TankerFixtures.tanker(ServusShuttlesItems.SHUTTLE_MK1.get()));
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity far = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        far.setLock(0, Fluids.WATER);
        // Locking tank 1 to lava leaves tank 0 as the only place on the far gantry that can take
        // water.
        far.setLock(1, Fluids.LAVA);
        // Tank 0 is full at 16000, as leftoverGoesToNextTank shows, so 12000 leaves room for 4000,
        // one Mk1 load. The source holds 8000 across two tanks, enough for two loads.
        TankerFixtures.fill(far, 0, Fluids.WATER, 12000);
        TankerFixtures.fill(source, 0, Fluids.WATER, 4000);
        TankerFixtures.fill(source, 1, Fluids.WATER, 4000);
        // One-element array so the lambda can keep the highest out count seen across every
        // condition check.
        int[] most = { 0 };
        Waits.when(helper, () -> {
            // Updated on every check, so a second tanker driving even briefly raises most[0] to 2
            // and fails the later assertion.
            most[0] = Math.max(most[0], TankerFixtures.out(helper));
            return TankerFixtures.amount(far, 0) == 16000 && TankerFixtures.out(helper) == 0;
        }, RUN, () -> "one run fills the locked tank, got " + TankerFixtures.amount(far, 0), () -> helper.runAfterDelay(100, () -> {
            helper.assertTrue(most[0] == 1, "only one tanker drove, got " + most[0]);
            helper.assertTrue(TankerFixtures.total(source) == 4000,
                    "the other 4000 mB wait, got " + TankerFixtures.total(source));
            helper.assertTrue(TankerFixtures.amount(far, 0) == 16000, "nothing more came");
            helper.succeed();
        }));
    }

    /** An amount below the tanker minimum load stays in the Import gantry. */
    @ServusGameTest(timeoutTicks = 200)
    public static void smallAmountWaits(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        // 300 mB stays under the tanker minimum load, and the tank is not full, so nothing should
        // be picked up.
        TankerFixtures.fill(source, 0, Fluids.WATER, 300);
        helper.runAfterDelay(150, () -> {
            helper.assertTrue(TankerFixtures.amount(source, 0) == 300, "the water waits in the Import gantry");
            // Both checks are needed: out alone would miss a run that is queued but has no tanker
            // driving yet.
            helper.assertTrue(TankerFixtures.out(helper) == 0 && TankerFixtures.network(helper).queuedJobs() == 0,
                    "no run is queued");
            helper.succeed();
        });
    }

    /**
     * A full Import tank is picked even when it holds less than the minimum load. The run takes
     * one Mk1 tanker load from it and nothing from the tank that is not full.
     */
    @ServusGameTest(timeoutTicks = 420)
    public static void fullImportTankGoesBelowMinLoad(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        // Capacity is read up front so the delayed lambda can use it for the minimum load and the
        // fill amounts.
        int capacity = source.tank(0).getCapacity();
        helper.runAfterDelay(2, () -> {
            // With the minimum set one above capacity, no tank can reach it by amount; only being
            // full can make a tank eligible.
            TankerFixtures.network(helper).setTankerMinLoadForTests(capacity + 1);
            // Tank 0 is filled to capacity and so is eligible, while tank 1 sits one below,
            // neither full nor at the minimum.
            TankerFixtures.fill(source, 0, Fluids.WATER, capacity);
            TankerFixtures.fill(source, 1, Fluids.WATER, capacity - 1);
            // 4000 is one Mk1 load, so the target receives 4000 and tank 0 keeps capacity - 4000.
            Waits.when(helper, () -> TankerFixtures.total(target) == 4000 && TankerFixtures.out(helper) == 0, RUN,
                    () -> "a Mk1 tanker brings 4000 mB of the full tank, got " + TankerFixtures.total(target), () -> {
                        helper.assertTrue(TankerFixtures.amount(source, 0) == capacity - 4000,
                                "the run took from the full tank");
                        helper.assertTrue(TankerFixtures.amount(source, 1) == capacity - 1,
                                "the tank that is not full waits");
                        helper.succeed();
                    });
        });
    }

    /** When the source is drained after the tanker left, the tanker brings what is left. */
    @ServusGameTest(timeoutTicks = 420)
    public static void partialPickWhenDrained(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 4000);
        // The drain has to happen after departure; draining earlier would just plan a smaller run
        // from the start.
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN, () -> "a tanker drives out", () -> {
            source.tank(0).drain(1500, false);
            // 4000 filled minus 1500 drained leaves 2500, which is all the tanker can bring.
            Waits.when(helper, () -> TankerFixtures.total(target) == 2500 && TankerFixtures.out(helper) == 0, RUN,
                    () -> "the tanker brings the 2500 mB left, got " + TankerFixtures.total(target), () -> {
                        helper.assertTrue(TankerFixtures.total(source) == 0, "the source is empty");
                        helper.succeed();
                    });
        });
    }

    /** When the locked tank fills up meanwhile, the leftover goes to the next tank on {@code Any}. */
    @ServusGameTest(timeoutTicks = 420)
    public static void leftoverGoesToNextTank(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity near = TankerFixtures.gantry(helper, TankerFixtures.NEAR, GantryMode.STORAGE);
        FluidGantryBlockEntity far = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        // Locking far tank 0 to water makes it the preferred target when the run is planned.
        far.setLock(0, Fluids.WATER);
        TankerFixtures.fill(source, 0, Fluids.WATER, 4000);
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN, () -> "a tanker drives out", () -> {
            // The locked tank fills up meanwhile, leaving room for only part of the load.
            TankerFixtures.fill(far, 0, Fluids.WATER, 14000);
            Waits.when(helper, () -> TankerFixtures.out(helper) == 0 && TankerFixtures.total(source) == 0, RUN,
                    () -> "the tanker delivers and goes home", () -> {
                        helper.assertTrue(TankerFixtures.amount(far, 0) == 16000, "the locked tank is full");
                        // The 2000 leftover may land in far tank 1 or in the near gantry, so the
                        // two are summed rather than one checked alone.
                        int rest = TankerFixtures.amount(far, 1) + TankerFixtures.total(near);
                        helper.assertTrue(rest == 2000, "the other 2000 mB went to the next tank, got " + rest);
                        helper.succeed();
                    });
        });
    }

    /** With no other tank to take the leftover, it goes back into the source. */
    @ServusGameTest(timeoutTicks = 420)
    public static void leftoverBackToSource(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity far = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        far.setLock(0, Fluids.WATER);
        // With tank 1 locked to lava and no near gantry, nothing else can take the leftover water.
        far.setLock(1, Fluids.LAVA);
        TankerFixtures.fill(source, 0, Fluids.WATER, 4000);
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN, () -> "a tanker drives out", () -> {
            // Far tank 0 is topped up to 14000 while the tanker is out, leaving room for 2000 of
            // its 4000.
            TankerFixtures.fill(far, 0, Fluids.WATER, 14000);
            Waits.when(helper, () -> TankerFixtures.out(helper) == 0 && TankerFixtures.amount(far, 0) == 16000, RUN,
                    () -> "the tanker fills the locked tank and comes home", () -> {
                        // 4000 carried minus 2000 delivered leaves 2000, which returns to source
                        // tank 0.
                        helper.assertTrue(TankerFixtures.amount(source, 0) == 2000,
                                "2000 mB are back in the source, got " + TankerFixtures.amount(source, 0));
                        helper.succeed();
                    });
        });
    }

    /** A target gantry leaving Storage while the tanker is out is skipped; the water goes to the other one. */
    @ServusGameTest(timeoutTicks = 420)
    public static void targetModeChangedReroutes(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity near = TankerFixtures.gantry(helper, TankerFixtures.NEAR, GantryMode.STORAGE);
        FluidGantryBlockEntity far = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 4000);
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN, () -> "a tanker drives out", () -> {
            // Switching to Export mid-run takes the near gantry out of Storage, so the tanker has
            // to be rerouted to the far one.
            near.setMode(GantryMode.EXPORT); // leaves Storage while the tanker is out
            // The full 4000 must arrive at the far gantry, showing none of it stopped at the near
            // one.
            Waits.when(helper, () -> TankerFixtures.total(far) == 4000 && TankerFixtures.out(helper) == 0, RUN,
                    () -> "the water reaches the other Storage gantry, got " + TankerFixtures.total(far), () -> {
                        helper.assertTrue(TankerFixtures.total(near) == 0,
                                "the gantry that left Storage got nothing");
                        helper.succeed();
                    });
        });
    }

    /** A recalled tanker is back in its garage at once and its fluid is lost. */
    @ServusGameTest(timeoutTicks = 420)
    public static void recallLosesCargo(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 3000);
        // Waiting for the source to empty means the tanker has loaded all 3000 mB before the
        // recall.
        Waits.when(helper, () -> TankerFixtures.total(source) == 0, RUN, () -> "the tanker takes the water", () -> {
            // The recall is keyed by the garage's absolute world position, so the relative fixture
            // position is converted first.
            TankerFixtures.network(helper).recallGarage(helper.absolutePos(TankerFixtures.GARAGE));
            // Checked in the same tick as the recall, so a tanker that only starts heading home
            // would fail here.
            helper.assertTrue(TankerFixtures.out(helper) == 0, "the tanker is back in its garage at once");
            // After 100 ticks neither gantry holds the water and no job has been queued again to
            // replace the lost load.
            helper.runAfterDelay(100, () -> {
                helper.assertTrue(TankerFixtures.total(target) == 0 && TankerFixtures.total(source) == 0,
                        "the water is lost");
                helper.assertTrue(TankerFixtures.network(helper).queuedJobs() == 0 && TankerFixtures.out(helper) == 0,
                        "no run again");
                helper.succeed();
            });
        });
    }

    /** A tanker rides the lift up to a Storage gantry on the upper level. */
    @ServusGameTest(timeoutTicks = 600)
    public static void tankerRidesTheLift(GameTestHelper helper) {
        // Import rail on the lower level; the Storage rail sits two blocks higher, on the upper
        // floor laid out below.
        BlockPos importRail = new BlockPos(4, 1, 4);
        BlockPos storageRail = new BlockPos(4, 3, 8);
        WarehouseFixtures.controller(helper, TankerFixtures.CONTROLLER);
        GantryFixtures.railAlongZ(helper, 4, 2, 5);
        ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, new BlockPos(5, 1, 2), Direction.EAST, 0);
        // A stone base under a column of three elevator blocks.
        WarehouseFixtures.stone(helper, new BlockPos(4, 0, 6));
        for (int y = 1; y <= 3; y++) {
            helper.setBlock(new BlockPos(4, y, 6), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
        // The upper run: a stone floor three blocks wide with rail along its middle line.
        for (int z = 7; z <= 9; z++) {
            for (int x = 3; x <= 5; x++) {
                helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE.defaultBlockState());
            }
            helper.setBlock(new BlockPos(4, 3, z), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        }
        for (int z = 7; z <= 9; z++) {
            // Each upper rail position is passed to GantryFixtures.shape, as the lower rail is set
            // up through railAlongZ.
            GantryFixtures.shape(helper, new BlockPos(4, 3, z));
        }
        // The tanker goes into slot 0 of this test's own garage, since this test does not use
        // withTanker.
        garage.shuttles().setStackInSlot(0, TankerFixtures.tanker(ServusShuttlesItems.SHUTTLE_MK1.get()));
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, importRail, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, storageRail, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 2000);
        // A 550-tick budget instead of RUN allows for the lift ride and stays under the 600-tick
        // timeout.
        Waits.when(helper, () -> TankerFixtures.total(target) == 2000, 550,
                () -> "the water rides the lift up, got " + TankerFixtures.total(target), () -> {
                    helper.assertTrue(TankerFixtures.total(source) == 0, "the Import gantry is empty");
                    helper.succeed();
                });
    }

    /** The fluid index follows — a fill counts at once, a run only when its water arrives. */
    @ServusGameTest(timeoutTicks = 420)
    public static void indexFollowsTransfers(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        // 1000 mB is placed straight into Storage tank 1 before any run, so the index has a known
        // starting count.
        TankerFixtures.fill(target, 1, Fluids.WATER, 1000);
        // Water in the Import gantry is left out of the count: the first wait expects 1000, not
        // 4000.
        TankerFixtures.fill(source, 0, Fluids.WATER, 3000);
        // The Storage water counts at once; the tanker's water only on delivery.
        Waits.when(helper, () -> TankerFixtures.network(helper).fluidIndex().count(WATER) == 1000, 40,
                () -> "the stock counts the Storage water only", () -> Waits.when(helper,
                        () -> TankerFixtures.network(helper).fluidIndex().count(WATER) == 4000, RUN,
                        () -> "the stock counts the delivered water, got "
                                + TankerFixtures.network(helper).fluidIndex().count(WATER),
                        () -> {
                            // Tank 1 already holds water, so the delivery joins it there, reaching
                            // 4000, instead of going into empty tank 0.
                            helper.assertTrue(TankerFixtures.amount(target, 1) == 4000,
                                    "it went into the tank holding water");
                            helper.succeed();
                        }));
    }
}
