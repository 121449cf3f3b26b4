/*
 * Game tests for fluid restocking by tanker. Each test sets up a garage with a tanker, an Export
 * fluid gantry with tank 0 locked to a fluid and given a keep level, and a source gantry at the
 * far rail. It then polls through Waits.when until tank amounts settle and the value
 * TankerFixtures.out returns is back to 0, and checks how much fluid moved. Some tests change the
 * setup midway, such as the min load, the keep level or the stock, and those steps are nested
 * inside callbacks so they happen in order.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Restock: a keep level on an Export fluid gantry sends a tanker out to fetch
 *  fluid from a Storage gantry when the tank drops below that level. */
public final class TankerRestockGameTests {

    /**
     * Tick budget for one Waits.when poll. Test timeouts add slack on top of it, for example RUN *
     * 2 + 20 = 820 ticks, so a failed wait reports its own message before the framework gives up.
     */
    private static final int RUN = 400;
    /**
     * The Export gantry sits at the rail position that TankerFixtures names IMPORT.
     * importIsNoRestockSource uses NEAR instead.
     */
    private static final BlockPos EXPORT = TankerFixtures.IMPORT;

    private TankerRestockGameTests() {
    }

    /** An Export gantry at `rail` holding `fluid` up to a keep level. */
    private static FluidGantryBlockEntity kept(GameTestHelper helper, BlockPos rail, Fluid fluid, int keep) {
        // Only tank 0 gets a lock and a keep level. Tank 1 stays unset, and
        // exportRestockedFromStorage relies on that when it checks that tank 1 receives nothing.
        FluidGantryBlockEntity gantry = TankerFixtures.gantry(helper, rail, GantryMode.EXPORT);
        gantry.setLock(0, fluid);
        gantry.setKeep(0, keep);
        return gantry;
    }

    /** Both status lamps beside the gantry at `rail` show `activity`. */
    private static boolean lamp(GameTestHelper helper, BlockPos rail, StorageNodeBlocks.Activity activity) {
        // The lamps sit west of and above the rail. Both must show the state, so a pair where only
        // one lamp has changed reads false.
        return WarehouseFixtures.activity(helper, rail.west()) == activity
                && WarehouseFixtures.activity(helper, rail.above()) == activity;
    }

    /** The state line the fluid gantry's menu shows. */
    private static Component stateLine(GameTestHelper helper, FluidGantryBlockEntity gantry) {
        // A mock survival player gives the menu an inventory, so the test reads the same Component
        // the menu would show.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        return new FluidGantryMenu(1, player.getInventory(), gantry).stateLine();
    }

    /** The state line is the "missing" entry and names the fluid. */
    private static boolean saysMissing(Component line, String fluid) {
        // The test matches the translation key, not the rendered words. The fluid name is checked
        // case-insensitively on the rendered string, so a display name like "Lava" matches "lava".
        return line.getContents() instanceof TranslatableContents contents
                && contents.getKey().equals("gui.servus_shuttles.fluid_gantry.state.missing")
                && line.getString().toLowerCase(Locale.ROOT).contains(fluid);
    }

    @ServusGameTest(timeoutTicks = RUN * 2 + 20)
    public static void exportRestockedFromStorage(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        // The keep level is 8000 and the tank holds 2000, so 6000 mB are needed. Storage starts at
        // 16000 and should end at 10000.
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.WATER, 8000);
        TankerFixtures.fill(export, 0, Fluids.WATER, 2000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(storage, 0, Fluids.WATER, 16000);
        // The check also requires out == 0, so the assertions run only after the tanker is back,
        // not while it is still unloading.
        Waits.when(helper, () -> TankerFixtures.amount(export, 0) == 8000 && TankerFixtures.out(helper) == 0,
                RUN * 2, () -> "the Export tank is filled to 8000 mB, got " + TankerFixtures.amount(export, 0),
                () -> {
            helper.assertTrue(TankerFixtures.total(storage) == 10000,
                    "6000 mB left the Storage gantry, it holds " + TankerFixtures.total(storage));
            helper.assertTrue(TankerFixtures.amount(export, 1) == 0, "the right tank keeps nothing and gets nothing");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = RUN * 2 + 20)
    public static void restockCountsRunsOnTheWay(GameTestHelper helper) {
        ShuttleGarageBlockEntity garage = TankerFixtures.withTanker(helper);
        // A second tanker goes into garage slot 1, so two could drive at once. The test checks
        // that only one does.
        garage.shuttles().setStackInSlot(1, TankerFixtures.tanker((Item) ServusShuttlesItems.SHUTTLE_MK1.get()));
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.WATER, 8000);
        TankerFixtures.fill(export, 0, Fluids.WATER, 2000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(storage, 0, Fluids.WATER, 16000);
        // The peak values live in an array because the lambda can only change captured state
        // through an object. Index 0 holds the most tankers out at once, and index 1 holds the
        // highest tank level seen.
        int[] most = {0, 0};
        Waits.when(helper, () -> {
                    // The peaks are sampled on each poll, so a short overshoot between polls could
                    // be missed.
                    most[0] = Math.max(most[0], TankerFixtures.out(helper));
                    most[1] = Math.max(most[1], TankerFixtures.amount(export, 0));
                    return TankerFixtures.amount(export, 0) == 8000 && TankerFixtures.out(helper) == 0;
                }, RUN * 2, () -> "the Export tank is filled to 8000 mB, got "
                        + TankerFixtures.amount(export, 0), () -> {
            helper.assertTrue(most[0] == 1, "only one tanker drove at a time, got " + most[0]);
            // A peak of exactly 8000 shows the tank was never filled past its keep level and then
            // trimmed.
            helper.assertTrue(most[1] == 8000, "the tank never held more than its keep level, got " + most[1]);
            helper.assertTrue(TankerFixtures.total(storage) == 10000,
                    "6000 mB left storage, it holds " + TankerFixtures.total(storage));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = RUN + 200)
    public static void restockBelowMinLoadWaits(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.WATER, 8000);
        TankerFixtures.fill(export, 0, Fluids.WATER, 2000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        helper.runAfterDelay(2L, () -> {
            // Storage holds only 1500 mB, below the 3000 min_load → no run.
            TankerFixtures.network(helper).setTankerMinLoadForTests(3000);
            TankerFixtures.fill(storage, 0, Fluids.WATER, 1500);
            // After 150 ticks nothing may have moved: 2000 mB are still in the tank, no tanker is
            // out and no job is queued.
            helper.runAfterDelay(150L, () -> {
                helper.assertTrue(TankerFixtures.amount(export, 0) == 2000, "the Export tank still holds 2000 mB");
                helper.assertTrue(TankerFixtures.out(helper) == 0
                        && TankerFixtures.network(helper).queuedJobs() == 0, "no run is queued");
                // The lamp must not be BLOCKED. This separates "too little for a run" from "the
                // fluid is missing", which missingStockRedLamp covers.
                helper.assertTrue(!lamp(helper, EXPORT, StorageNodeBlocks.Activity.BLOCKED),
                        "storage holds water, so the lamp is not red");
                // The tank's own keep level fits under min_load: a 1000 mB run.
                export.setKeep(0, 3000);
                // The keep level of 3000 minus the 2000 held leaves 1000 needed, and that fits in
                // the 1500 mB stored. Storage should end at 1500 - 1000 = 500.
                Waits.when(helper, () -> TankerFixtures.amount(export, 0) == 3000
                                && TankerFixtures.out(helper) == 0, RUN, () ->
                        "a 1000 mB run that fills the tank goes, got " + TankerFixtures.amount(export, 0), () -> {
                    helper.assertTrue(TankerFixtures.total(storage) == 500,
                            "storage gave 1000 mB, it holds " + TankerFixtures.total(storage));
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void missingStockRedLamp(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        // The tank is locked to lava, but storage holds only water. No source exists, so the
        // gantry should report lava as missing.
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.LAVA, 4000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(storage, 0, Fluids.WATER, 4000);
        // The lamp gets 120 ticks to turn red, and then the state line and the stock are checked.
        Waits.when(helper, () -> lamp(helper, EXPORT, StorageNodeBlocks.Activity.BLOCKED), 120,
                () -> "the Export gantry's lamp turns red", () -> {
            Component line = stateLine(helper, export);
            helper.assertTrue(saysMissing(line, "lava"),
                    "the state line says lava is missing: " + line.getString());
            // A missing fluid must neither send a tanker nor queue a job.
            helper.assertTrue(TankerFixtures.out(helper) == 0 && TankerFixtures.network(helper).queuedJobs() == 0,
                    "no tanker drives");
            helper.assertTrue(TankerFixtures.total(storage) == 4000, "the water stays in storage");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = RUN + 200)
    public static void stockAppearsRestockStarts(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.LAVA, 4000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        Waits.when(helper, () -> lamp(helper, EXPORT, StorageNodeBlocks.Activity.BLOCKED), 120,
                () -> "the lamp turns red first", () -> {
                    // The lava goes into storage tank 1, not tank 0, so the source is expected to
                    // be found in any of the storage tanks.
                    TankerFixtures.fill(storage, 1, Fluids.LAVA, 6000);
                    // The Export tank starts empty with a keep level of 4000, so 4000 mB of lava
                    // move and storage tank 1 drops from 6000 to 2000. The lamp must also return
                    // to IDLE.
                    Waits.when(helper, () -> TankerFixtures.amount(export, 0) == 4000
                                    && TankerFixtures.out(helper) == 0
                                    && lamp(helper, EXPORT, StorageNodeBlocks.Activity.IDLE), RUN,
                            () -> "the lava comes and the lamp turns green, got "
                                    + TankerFixtures.amount(export, 0), () -> {
                        helper.assertTrue(TankerFixtures.amount(storage, 1) == 2000, "storage gave 4000 mB of lava");
                        helper.succeed();
                    });
                });
    }

    @ServusGameTest(timeoutTicks = RUN + 20)
    public static void restockPartialPick(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        // The Export tank is empty with a keep level of 8000, but storage holds only 4000. The
        // tanker can leave with at most that.
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.WATER, 8000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(storage, 0, Fluids.WATER, 4000);
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN, () -> "a tanker drives out", () -> {
            // 1500 mB disappear from storage while the tanker is out: it brings 2500.
            storage.tank(0).drain(1500, false);
            Waits.when(helper, () -> TankerFixtures.amount(export, 0) == 2500
                    && TankerFixtures.out(helper) == 0, RUN, () ->
                    "the tanker brings the 2500 mB left, got " + TankerFixtures.amount(export, 0), () -> {
                helper.assertTrue(TankerFixtures.total(storage) == 0, "storage is empty");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = RUN + 20)
    public static void restockLeftoverBackToStorage(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        // The keep level is 16000 and the tank holds 12000, so 4000 are needed. Storage has 10000
        // and keeps 6000 once the tanker leaves.
        FluidGantryBlockEntity export = kept(helper, EXPORT, Fluids.WATER, 16000);
        TankerFixtures.fill(export, 0, Fluids.WATER, 12000);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(storage, 0, Fluids.WATER, 10000);
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN, () -> "a tanker drives out", () -> {
            // 3000 mB flow into the tank while the tanker is out: the tanker
            // unloads the 1000 mB still needed and takes the 3000 back to storage.
            TankerFixtures.fill(export, 0, Fluids.WATER, 3000);
            // The storage total is part of the wait condition, so the test passes only after the
            // leftover has been unloaded back into storage.
            Waits.when(helper, () -> TankerFixtures.amount(export, 0) == 16000
                            && TankerFixtures.out(helper) == 0
                            && TankerFixtures.total(storage) == 9000, RUN,
                    () -> "1000 mB go in and 3000 mB back to storage, Export "
                            + TankerFixtures.amount(export, 0) + ", storage "
                            + TankerFixtures.total(storage), helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void importIsNoRestockSource(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        // This test puts the Export gantry on the NEAR rail, and the lamp checks use that position
        // too.
        FluidGantryBlockEntity export = kept(helper, TankerFixtures.NEAR, Fluids.WATER, 4000);
        // An Import holding 8000 mB must not feed the restock.
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.IMPORT);
        // The Import gantry holds 8000 mB of water, more than the 4000 needed, so a lack of fluid
        // can't be why no restock happens.
        TankerFixtures.fill(source, 0, Fluids.WATER, 8000);
        Waits.when(helper, () -> lamp(helper, TankerFixtures.NEAR, StorageNodeBlocks.Activity.BLOCKED), 120,
                () -> "the Export gantry's lamp turns red", () -> {
                    helper.assertTrue(saysMissing(stateLine(helper, export), "water"),
                            "the state line says water is missing");
                    helper.assertTrue(TankerFixtures.out(helper) == 0, "no tanker drives");
                    // Both amounts must stay as set up: 8000 in the Import gantry and 0 in the
                    // Export tank.
                    helper.assertTrue(TankerFixtures.amount(source, 0) == 8000
                            && TankerFixtures.amount(export, 0) == 0, "the water stays in the Import gantry");
                    helper.succeed();
                });
    }
}
