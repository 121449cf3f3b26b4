/*
 * Game tests that build small warehouses in the test structure, set or refill the controller's
 * energy buffer, start work through terminal requests, station jobs, site wakes or direct draws,
 * and then check how much FE was taken and what state the controller, stations, terminals and site
 * records report. Each test chains its steps with runAfterDelay and Waits.when, nesting callbacks
 * so that a check runs only after the condition before it holds or its delay has passed. Charges
 * are often measured as capacity minus stored energy, so those tests rely on the controller
 * starting with a full buffer. Expected costs come from the ShuttlesStatsManager singleton, so
 * they follow whatever is configured there. The wake tests also change the wake grace on that
 * singleton through site().
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.power.WakeCost;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;
import io.github.velvonor.mc.servus.shuttles.site.WakeAllowance;
import io.github.velvonor.mc.servus.shuttles.site.WakeMachine;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Game tests for the warehouse energy buffer: shuttle trip and craft costs, site wake
 * upkeep, and how the warehouse behaves without power.
 */
public final class WarehousePowerGameTests {
    // The long line: a rail along this z from the rack to the garage.
    private static final int RAIL_Z = 3;
    /**
     * Positions of the long line, in structure-relative coordinates. The rack, controller and
     * garage sit at z 2 beside the rail at RAIL_Z, and the packing terminal sits at z 4 across the
     * rail from the garage. Network queries get these converted through helper.absolutePos.
     */
    private static final BlockPos L_RACK = new BlockPos(1, 1, 2);
    private static final BlockPos L_CONTROLLER = new BlockPos(6, 1, 2);
    private static final BlockPos L_GARAGE = new BlockPos(7, 1, 2);
    private static final BlockPos L_PACKING = new BlockPos(7, 1, 4);
    /**
     * Key used for every cobblestone request, built from a one-item stack.
     */
    private static final ItemKey COBBLE = ItemKey.of(new ItemStack(Items.COBBLESTONE));
    /**
     * Corner at which MiniWarehouse.build lays out the smaller warehouse used by the idle, no-job,
     * lamp, terminal, rack and readout tests.
     */
    private static final BlockPos ORIGIN = new BlockPos(3, 1, 4);
    // The wake tests' controller, and the grace window they shrink the wake to.
    private static final BlockPos SITE = new BlockPos(2, 1, 2);
    private static final int GRACE = 20;

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private WarehousePowerGameTests() {
    }

    /** FE per shuttle block as the warehouse charges it: the configured value, ceiled. */
    private static long perBlock() {
        // Ceiled before the cast, so a configured 2.5 FE per block is charged and expected as 3,
        // and every expected trip cost is a whole multiple of this figure.
        return (long) Math.ceil(ShuttlesStatsManager.INSTANCE.shuttleFePerBlock());
    }

    /** FE per crafting-station working tick as the warehouse charges it, ceiled. */
    private static long perCraftTick() {
        return (long) Math.ceil(ShuttlesStatsManager.INSTANCE.craftingStationFePerTick());
    }

    /**
     * Lays rail on stone for x 1 to 7 along RAIL_Z, then places the rack, controller, garage and
     * packing terminal, and stocks the rack only when cobble is positive, so a count of zero
     * leaves the rack empty. The controller is looked up after everything is placed and returned
     * with whatever energy it was built with.
     */
    private static WarehouseControllerBlockEntity longLine(GameTestHelper helper, int cobble) {
        for (int x = 1; x <= 7; x++) {
            WarehouseFixtures.railOnStone(helper, new BlockPos(x, 1, RAIL_Z));
        }
        WarehouseFixtures.rack(helper, L_RACK, Direction.SOUTH);
        WarehouseFixtures.controller(helper, L_CONTROLLER);
        WarehouseFixtures.garage(helper, L_GARAGE, Direction.NORTH, 1);
        TerminalWiring.place(helper, L_PACKING);
        if (cobble > 0) {
            WarehouseFixtures.stock(helper, L_RACK, new ItemStack(Items.COBBLESTONE, cobble));
        }
        return helper.getBlockEntity(
                L_CONTROLLER, WarehouseControllerBlockEntity.class);
    }

    /**
     * Read together with energyStored to get how much FE a test has paid since the buffer was
     * full.
     */
    private static int capacity(WarehouseControllerBlockEntity controller) {
        return controller.energy().capacity();
    }

    /**
     * Makes a fresh survival mock player and a menu on the terminal for each call, so every
     * stock() read reflects the terminal's state at that moment rather than an older menu's.
     */
    private static StorageTerminalMenu menu(GameTestHelper helper, StorageTerminalBlockEntity terminal) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        return new StorageTerminalMenu(1, player.getInventory(), terminal);
    }

    /**
     * Number of shuttles the network counts as out of the given garage. With no network it gives
     * -1, which matches neither the 0 (parked) nor the 1 (one shuttle out) the tests wait for, so
     * a missing network makes those waits time out instead of passing.
     */
    private static int out(GameTestHelper helper, WarehouseControllerBlockEntity controller, BlockPos garage) {
        return controller.network().map(network -> network.garageOut(helper.absolutePos(garage))).orElse(-1);
    }

    /**
     * Set the site up: an anchor controller under its own team. The wake grace is
     * shrunk to {@value GRACE} ticks.
     */
    private static WarehouseControllerBlockEntity site(GameTestHelper helper) {
        // Set on the shared stats singleton before the controller is placed, and nothing here
        // restores it afterwards.
        ShuttlesStatsManager.INSTANCE.setWakeGraceTicks(GRACE);
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, SITE);
        // A random team per call, so each test's site gets its own owner;
        // wakeRefusedWithoutStoredFe reads this team back to register its second site.
        controller.setTeam(UUID.randomUUID());
        // The anchor upgrade goes into upgrade slot 0 with simulate false, so it is really
        // inserted. The wake and record tests need it to have a site to wake or read.
        controller.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        return controller;
    }

    /**
     * Looks the site up by dimension and absolute position; empty when nothing is known there,
     * which callers map to false or treat as a failure.
     */
    private static Optional<SiteWakes.Status> wake(GameTestHelper helper) {
        return SiteWakes.status(helper.getLevel().dimension(), helper.absolutePos(SITE));
    }

    /** The whole site's charge per game tick as the warehouse charges it. */
    private static long wakePerTick(int chunks) {
        // Passes the chunk count and the configured per-chunk rate to WakeCost, so the expected
        // charge is computed the same way the warehouse computes it.
        return WakeCost.perTick(chunks, ShuttlesStatsManager.INSTANCE.wakeFePerChunkPerTick());
    }

    /**
     * Gives a stocked warehouse with a terminal a known charge and no requests, then checks after
     * 120 ticks that nothing was drawn.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void idleWarehouseDrawsNothing(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 64));
        WarehouseControllerBlockEntity controller = warehouse.controller();
        // A set value below capacity makes any draw visible as a drop from exactly 5000.
        controller.setEnergy(5000);
        // 120 ticks is six seconds of game time, several times the one-second readout window.
        helper.runAfterDelay(120L, () -> {
            helper.assertTrue(controller.energyStored() == 5000,
                    "an idle warehouse keeps its 5000 FE, has " + controller.energyStored());
            helper.assertTrue(controller.usedLastSecond() == 0,
                    "nothing used, readout " + controller.usedLastSecond());
            helper.assertTrue(!controller.noPower(), "not in the no power state");
            helper.succeed();
        });
    }

    /**
     * Requests the whole stock of 16 cobblestone over the long line and checks that the complete
     * delivery, out and back, is charged as fourteen whole shuttle blocks.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void shuttleTripCostsPerBlock(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = longLine(helper, 16);
        // The terminal and menu are fetched ten ticks after setup rather than at once.
        helper.runAfterDelay(10L, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, L_PACKING);
            StorageTerminalMenu menu = menu(helper, terminal);
            menu.request(COBBLE, 16);
            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request goes through, got " + menu.stock().message());
            // The wait needs both the 16 items at the terminal and the shuttle counted back in the
            // garage, so the charge is read only after the return trip is paid.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.COBBLESTONE) == 16
                            && out(helper, controller, L_GARAGE) == 0,
                    360,
                    () -> "the cobblestone should arrive and the shuttle park, output "
                            + terminal.outputCount(Items.COBBLESTONE),
                    () -> {
                        // The whole delivery is paid as fourteen shuttle blocks.
                        long paid = capacity(controller) - controller.energyStored();
                        // The controller was never given energy, so this compares against a full
                        // buffer; with 5 FE per block the expected payment is 70.
                        helper.assertTrue(paid == 14L * perBlock(),
                                "fourteen blocks cost " + (14L * perBlock()) + " FE, paid " + paid);
                        helper.succeed();
                    });
        });
    }

    /**
     * Gives the long line too little FE for the full delivery, checks that the shuttle stalls on
     * the rail with its cargo and pays nothing more, then refills the buffer and expects the
     * delivery to finish.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void shuttleStopsAndResumesWithCargo(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = longLine(helper, 16);
        HeavyRackBlockEntity rack = helper.getBlockEntity(
                L_RACK, HeavyRackBlockEntity.class);
        helper.runAfterDelay(10L, () -> {
            // Eight and a half blocks of energy: enough to load, not to finish the
            // delivery.
            controller.setEnergy((int) (8L * perBlock() + perBlock() / 2));
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, L_PACKING);
            menu(helper, terminal).request(COBBLE, 16);
            // The shuttle has loaded once the rack holds no cobblestone, and the trip has stalled
            // once the controller reports no power; both must hold together.
            Waits.when(helper,
                    () -> controller.noPower()
                            && WarehouseFixtures.count(rack, Items.COBBLESTONE) == 0,
                    300,
                    () -> "the shuttle should load and then run out of FE, stored "
                            + controller.energyStored(),
                    () -> helper.runAfterDelay(40L, () -> {
                        // Forty more ticks give a stalled shuttle time to move if it wrongly kept
                        // going.
                        helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 0,
                                "the cobblestone has not arrived");
                        // One shuttle still counted out means it stopped on the rail instead of
                        // returning to the garage.
                        helper.assertTrue(out(helper, controller, L_GARAGE) == 1,
                                "the shuttle stands out on the rail");
                        // A refused block draws nothing and the shuttle keeps its cargo.
                        helper.assertTrue(controller.energyStored() < perBlock(),
                                "nothing was taken for a refused block, stored "
                                        + controller.energyStored());
                        // Fetched with orElseThrow, so a controller that lost its network fails
                        // the test here.
                        WarehouseNetwork network = controller.network().orElseThrow();
                        // Checks every shuttle listed for the garage and passes if any still
                        // carries cobblestone.
                        helper.assertTrue(network.shuttleViews(helper.absolutePos(L_GARAGE)).stream()
                                        .anyMatch(view -> view.cargo().is(Items.COBBLESTONE)),
                                "the stopped shuttle keeps its cargo");
                        // With FE back the trip resumes.
                        PowerFixtures.fill(controller);
                        // 200 ticks to finish the delivery once the buffer is full again.
                        Waits.when(helper,
                                () -> terminal.outputCount(Items.COBBLESTONE) == 16,
                                200,
                                () -> "with FE back the shuttle delivers, output "
                                        + terminal.outputCount(Items.COBBLESTONE),
                                helper::succeed);
                    }));
        });
    }

    /**
     * Empties the buffer before a request and checks that the request is accepted but parked in
     * the NO_POWER state, that no shuttle leaves and no stock moves, and that refilling lets the
     * same request be served.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void noNewJobsWithoutPower(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 32));
        WarehouseControllerBlockEntity controller = warehouse.controller();
        helper.runAfterDelay(10L, () -> {
            // Set after the ten-tick delay, just before the request, so the request itself meets
            // an empty buffer.
            controller.setEnergy(0);
            StorageTerminalBlockEntity terminal = warehouse.terminal();
            StorageTerminalMenu menu = menu(helper, terminal);
            menu.request(COBBLE, 32);
            StockSyncPayload stock = menu.stock();
            // An empty message means the terminal accepted the request; the missing power shows
            // only in the request row.
            helper.assertTrue(stock.message().isEmpty(),
                    "the request is accepted, got " + stock.message());
            List<RequestRow> rows = stock.requests();
            // Exactly one row is expected, so a request split into several rows or dropped also
            // fails.
            helper.assertTrue(rows.size() == 1 && rows.get(0).state().equals("NO_POWER"),
                    "the request waits for power, got " + rows);
            helper.runAfterDelay(60L, () -> {
                // Sixty ticks without power must leave the garage with no shuttle out and all 32
                // items in the rack.
                helper.assertTrue(out(helper, controller, warehouse.garagePos()) == 0,
                        "no shuttle left the garage");
                helper.assertTrue(warehouse.rackCount(Items.COBBLESTONE) == 32,
                        "the rack still holds the stock");
                // With FE the same request is served.
                PowerFixtures.fill(controller);
                Waits.when(helper,
                        () -> terminal.outputCount(Items.COBBLESTONE) == 32,
                        240,
                        () -> "with FE the job starts and delivers, output "
                                + terminal.outputCount(Items.COBBLESTONE),
                        helper::succeed);
            });
        });
    }

    /** The shared CPU line with planks in the station and a sticks job queued on it. */
    private static CraftingStationBlockEntity craftingLine(GameTestHelper helper, int planks, int crafts) {
        CpuLine.setup(helper, false);
        CraftingStationBlockEntity station = helper.getBlockEntity(
                CpuLine.STATION, CraftingStationBlockEntity.class);
        if (planks > 0) {
            station.inputs().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, planks));
        }
        StationJobs.sticksJob(station, crafts);
        return station;
    }

    /**
     * The controller of the shared CPU line, fetched at its fixed position.
     */
    private static WarehouseControllerBlockEntity cpuController(GameTestHelper helper) {
        return helper.getBlockEntity(
                CpuLine.CONTROLLER, WarehouseControllerBlockEntity.class);
    }

    /**
     * Runs one sticks craft from two planks and checks that it costs exactly its working ticks
     * times the per-tick charge.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftCostsPerWorkingTick(GameTestHelper helper) {
        // Two planks and one craft give the usual four sticks, which is what the wait checks for.
        CraftingStationBlockEntity station = craftingLine(helper, 2, 1);
        WarehouseControllerBlockEntity controller = cpuController(helper);
        // The limit is the station's own working time plus sixty ticks, so it scales with the
        // configured craft length.
        Waits.when(helper,
                () -> station.outputs().getStackInSlot(0).getCount() == 4,
                station.workTicks() + 60,
                () -> "the station crafts four sticks, progress " + station.progress()
                        + " waits " + station.waitingForPower(),
                () -> {
                    // One whole craft costs exactly its working ticks.
                    long paid = capacity(controller) - controller.energyStored();
                    // With 40 working ticks at 2 FE each the expected payment is 80; the buffer is
                    // assumed full before the craft.
                    long expected = station.workTicks() * perCraftTick();
                    helper.assertTrue(paid == expected,
                            "one craft costs " + expected + " FE, paid " + paid);
                    helper.succeed();
                });
    }

    /**
     * Cuts the power three quarters into a craft, checks that progress is held and nothing is
     * produced, then refills and checks that the craft finishes from where it stopped.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void craftPausesAndResumesProgress(GameTestHelper helper) {
        CraftingStationBlockEntity station = craftingLine(helper, 2, 1);
        WarehouseControllerBlockEntity controller = cpuController(helper);
        // Integer division, so 50 working ticks give a cut at progress 37.
        int cut = station.workTicks() * 3 / 4;
        Waits.when(helper,
                () -> station.progress() >= cut,
                station.workTicks() + 40,
                () -> "the craft should get going",
                () -> {
                    // Progress is read right after the buffer is emptied and must be unchanged
                    // twenty ticks later.
                    controller.setEnergy(0);
                    int kept = station.progress();
                    helper.runAfterDelay(20L, () -> {
                        helper.assertTrue(station.progress() == kept,
                                "the progress stays at " + kept + ", is " + station.progress());
                        helper.assertTrue(station.waitingForPower(), "the station says it waits for power");
                        helper.assertTrue(station.outputs().getStackInSlot(0).isEmpty(),
                                "nothing crafted yet");
                        // The LIT block state is what shows the working face, and it must be off
                        // while the station waits.
                        helper.assertTrue(!helper.getBlockState(CpuLine.STATION).getValue(CraftingStationBlock.LIT),
                                "the working face is off");
                        PowerFixtures.fill(controller);
                        // Only the rest: the kept progress does not start over.
                        Waits.when(helper,
                                () -> station.outputs().getStackInSlot(0).getCount() == 4,
                                station.workTicks() - kept + 10,
                                () -> "the craft finishes the rest, progress " + station.progress(),
                                () -> {
                                    helper.assertTrue(!station.waitingForPower(), "no longer waiting");
                                    helper.succeed();
                                });
                    });
                });
    }

    /**
     * Queues two crafts with no planks and checks after 80 ticks that the station still holds its
     * job, has drawn nothing and does not report waiting for power.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void waitingForInputsIsFree(GameTestHelper helper) {
        // A job with no planks waits for inputs.
        CraftingStationBlockEntity station = craftingLine(helper, 0, 2);
        WarehouseControllerBlockEntity controller = cpuController(helper);
        helper.runAfterDelay(80L, () -> {
            helper.assertTrue(station.working(), "the station holds its job");
            // Equal to capacity only if the controller started full and no tick was charged.
            helper.assertTrue(controller.energyStored() == capacity(controller),
                    "nothing paid, stored " + controller.energyStored());
            helper.assertTrue(!station.waitingForPower(), "it waits for inputs, not for power");
            helper.succeed();
        });
    }

    /**
     * Runs a terminal request for four sticks through the shared CPU line, cuts the power once the
     * station has made progress, and checks that the CPU order stays open and the Production
     * Terminal shows no_power until FE returns.
     */
    @ServusGameTest(timeoutTicks = 1200)
    public static void cpuStepWaitsForPowerAndFinishes(GameTestHelper helper) {
        // The shared CPU line with the power cut while the station works: the step
        // stays open and finishes once FE comes back.
        CpuLine.setup(helper, true);
        // Ten planks in RACK_A give the CPU the inputs for the four sticks.
        WarehouseFixtures.stock(helper, CpuLine.RACK_A, new ItemStack(Items.OAK_PLANKS, 10));
        CraftingStationBlockEntity station = helper.getBlockEntity(
                CpuLine.STATION, CraftingStationBlockEntity.class);
        WarehouseControllerBlockEntity controller = cpuController(helper);
        helper.runAfterDelay(10L, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            menu(helper, terminal).request(CpuLine.STICK, 4);
            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            // The request must produce exactly one order on CPU_A; the test then follows that
            // order object.
            helper.assertTrue(cpu.book().orders().size() == 1,
                    "one order, got " + cpu.book().orders());
            WorkOrder order = cpu.book().orders().get(0);
            // Progress of at least five ensures the step is underway before the cut, with up to
            // 900 ticks for the CPU to plan and deliver inputs.
            Waits.when(helper,
                    () -> station.progress() >= 5,
                    900,
                    () -> "the station should start the step",
                    () -> {
                        controller.setEnergy(0);
                        helper.runAfterDelay(30L, () -> {
                            helper.assertTrue(station.waitingForPower(), "the station waits for power");
                            helper.assertTrue(order.open(), "the order stays open");
                            // The Production Terminal is read at a fixed relative position of the
                            // shared line, and any job row with status no_power passes.
                            List<ProductionRows.JobRow> jobs = ProductionView.of(helper.getLevel(),
                                    helper.absolutePos(new BlockPos(4, 2, 2))).jobs();
                            helper.assertTrue(jobs.stream()
                                            .anyMatch(job -> job.status().equals("no_power")),
                                    "the Production Terminal shows the step waiting for power, got "
                                            + jobs.stream().map(ProductionRows.JobRow::status).toList());
                            PowerFixtures.fill(controller);
                            // The order must close as well as the sticks arriving, so the step
                            // must complete, not only deliver.
                            Waits.when(helper,
                                    () -> terminal.outputCount(Items.STICK) == 4 && !order.open(),
                                    400,
                                    () -> "the sticks arrive after FE comes back, output "
                                            + terminal.outputCount(Items.STICK),
                                    helper::succeed);
                        });
                    });
        });
    }

    /**
     * Holds the site awake with a token and checks that twenty ticks of upkeep cost exactly twenty
     * times the per-tick charge for the site's chunk count.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void wakeCostsPerChunkPerTick(GameTestHelper helper) {
        // Cost is per chunk, once per game tick: the charge over N ticks is exactly
        // N times the site's per-tick charge.
        WarehouseControllerBlockEntity controller = site(helper);
        // A plain object serves as the hold's identity, so the same token releases it.
        Object token = new Object();
        helper.runAfterDelay(3L, () -> {
            SiteWakes.Status held = SiteWakes.hold(helper.getLevel(), helper.absolutePos(SITE), token).orElseThrow();
            helper.assertTrue(held.awake(), "the site wakes, was " + held);
            helper.runAfterDelay(5L, () -> {
                // Measured a few ticks into the hold.
                int before = controller.energyStored();
                helper.runAfterDelay(20L, () -> {
                    long paid = before - controller.energyStored();
                    // With a per-tick charge of 18 FE the expected payment is 360.
                    long expected = 20L * wakePerTick(controller.span().size());
                    // Released before the assertion, so the hold is dropped even when the
                    // assertion throws.
                    SiteWakes.release(token);
                    helper.assertTrue(paid == expected,
                            "twenty ticks awake cost " + expected + " FE, paid " + paid);
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Checks that a wake request is refused for no power when the buffer is one FE short of the
     * start amount, accepted at 5000 FE, and refused for a sleeping site known only by a registry
     * record holding 100 FE.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void wakeRefusedWithoutStoredFe(GameTestHelper helper) {
        // With less stored than a wake needs to start, the request is refused for no
        // power and no chunk is forced.
        WarehouseControllerBlockEntity controller = site(helper);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(3L, () -> {
            long toStart = WakeCost.toStart(controller.span().size(),
                    ShuttlesStatsManager.INSTANCE.wakeFePerChunkPerTick());
            // One below the start amount, cast to int as setEnergy takes an int.
            controller.setEnergy((int) toStart - 1);
            SiteWakes.Status refused = SiteWakes.request(level, helper.absolutePos(SITE)).orElseThrow();
            helper.assertTrue(!refused.awake() && refused.reason() == WakeAllowance.Reason.NO_POWER
                            && refused.forced() == 0,
                    "refused for no power, was " + refused);
            controller.setEnergy(5000);
            SiteWakes.Status woken = SiteWakes.request(level, helper.absolutePos(SITE)).orElseThrow();
            helper.assertTrue(woken.awake(), "with 5000 FE it wakes, was " + woken);
            // A second, sleeping site known only by its record, with 100 FE: it stays
            // asleep and names the power as the reason.
            BlockPos camp = helper.absolutePos(SITE).offset(320_000, 0, 0);
            Set<Long> span = new HashSet<>();
            // Collects the chunk of the camp and of each block sixteen blocks away in x, z or
            // both, which gives the three by three chunks around it, nine entries.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    span.add(SiteChunks.ofBlock(camp.getX() + dx * 16, camp.getZ() + dz * 16));
                }
            }
            // Registered under the controller's team, so both sites belong to the same owner.
            SiteRegistry.of(level).remember(level.dimension(), camp, "Dry Camp",
                    controller.team().orElseThrow(), span, 1, Map.of(),
                    true, true, true, 100);
            SiteWakes.Status camped = SiteWakes.request(level, camp).orElseThrow();
            helper.assertTrue(!camped.awake() && camped.reason() == WakeAllowance.Reason.NO_POWER
                            && camped.forced() == 0,
                    "the sleeping camp with 100 FE does not wake, was " + camped);
            // Removed from the registry and from the wake state afterwards, so the made-up site
            // does not stay in the level's data for other tests.
            SiteRegistry.of(level).remove(level.dimension(), camp);
            SiteWakes.forget(level, camp);
            helper.succeed();
        });
    }

    /**
     * Starts a held wake with twice the start amount and waits for the upkeep to empty the buffer,
     * then checks that the wake is back in the WAITING state for no power with no chunk still
     * forced.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void wakeEndsWhenDry(GameTestHelper helper) {
        // Twice the start charge: the wake starts, the upkeep drains the buffer and
        // the wake ends for no power.
        WarehouseControllerBlockEntity controller = site(helper);
        Object token = new Object();
        helper.runAfterDelay(3L, () -> {
            long toStart = WakeCost.toStart(controller.span().size(),
                    ShuttlesStatsManager.INSTANCE.wakeFePerChunkPerTick());
            controller.setEnergy((int) (toStart * 2));
            SiteWakes.Status held = SiteWakes.hold(helper.getLevel(), helper.absolutePos(SITE), token).orElseThrow();
            helper.assertTrue(held.awake(), "the site wakes, was " + held);
            Waits.when(helper,
                    () -> wake(helper).map(status -> status.state() == WakeMachine.State.WAITING).orElse(false),
                    200,
                    () -> "the wake ends once the FE is gone, was " + wake(helper) + ", stored "
                            + controller.energyStored(),
                    () -> {
                        SiteWakes.Status status = wake(helper).orElseThrow();
                        helper.assertTrue(status.reason() == WakeAllowance.Reason.NO_POWER,
                                "the reason is no power, was " + status);
                        helper.assertTrue(status.forced() == 0, "every chunk is released");
                        // The token is released only after the checks pass.
                        SiteWakes.release(token);
                        helper.succeed();
                    });
        });
    }

    /**
     * Sets a distinctive energy value on the site controller and waits until the registry record
     * shows the same value.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void recordKeepsEnergyWhileAsleep(GameTestHelper helper) {
        // The registered site's record picks up the controller's stored energy.
        WarehouseControllerBlockEntity controller = site(helper);
        helper.runAfterDelay(3L, () -> {
            controller.setEnergy(4321);
            // Polled for up to 220 ticks rather than read once, so the record may take up its
            // value some ticks after setEnergy.
            Waits.when(helper,
                    () -> record(helper).map(site -> site.energy() == 4321).orElse(false),
                    220,
                    () -> "the record keeps 4321 FE, has " + record(helper).map(SiteRecord::energy),
                    helper::succeed);
        });
    }

    /**
     * Registry lookup for the site controller's absolute position; empty until a site is recorded
     * there.
     */
    private static Optional<SiteRecord> record(GameTestHelper helper) {
        return SiteRegistry.of(helper.getLevel()).site(helper.getLevel().dimension(),
                helper.absolutePos(SITE));
    }

    /**
     * Checks that the controller lamp goes from IDLE to BLOCKED when the buffer is emptied, that
     * the GUI status and network summary both report no power, and that it returns to IDLE after a
     * refill.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void lampRedWithoutPower(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        WarehouseControllerBlockEntity controller = warehouse.controller();
        helper.runAfterDelay(5L, () -> {
            // Expects IDLE five ticks after building, so the test relies on the built warehouse
            // starting with FE.
            helper.assertTrue(WarehouseFixtures.activity(helper, warehouse.controllerPos())
                    == StorageNodeBlocks.Activity.IDLE, "green with FE");
            controller.setEnergy(0);
            // Two ticks are enough for the lamp to follow the empty buffer.
            helper.runAfterDelay(2L, () -> {
                helper.assertTrue(WarehouseFixtures.activity(helper, warehouse.controllerPos())
                        == StorageNodeBlocks.Activity.BLOCKED, "red without FE");
                helper.assertTrue(WarehouseControllerMenu.status(controller).noPower(),
                        "the GUI says no power");
                // The summary text is matched for the phrase no power.
                helper.assertTrue(controller.network().orElseThrow().summary().getString()
                        .contains("no power"), "the summary says no power");
                PowerFixtures.fill(controller);
                helper.runAfterDelay(2L, () -> {
                    helper.assertTrue(WarehouseFixtures.activity(helper, warehouse.controllerPos())
                            == StorageNodeBlocks.Activity.IDLE, "green again");
                    helper.assertTrue(!WarehouseControllerMenu.status(controller).noPower(),
                            "the GUI line is gone");
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Checks that an unpowered terminal still reports itself online, flags no power and lists the
     * full stock, and that the flag clears after a refill.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void terminalShowsNoPowerAndKeepsStock(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).withTerminal()
                .stock(new ItemStack(Items.IRON_INGOT, 20));
        helper.runAfterDelay(10L, () -> {
            warehouse.controller().setEnergy(0);
            StockSyncPayload stock = menu(helper, warehouse.terminal()).stock();
            helper.assertTrue(stock.online() && stock.noPower(),
                    "online and without power, got online " + stock.online()
                            + " no power " + stock.noPower());
            // Counts of every iron entry are summed, so the check holds however the payload splits
            // the 20 ingots across entries.
            long iron = stock.entries().stream()
                    .filter(entry -> entry.stack().is(Items.IRON_INGOT))
                    .mapToLong(StockEntry::count).sum();
            helper.assertTrue(iron == 20, "the grid still shows 20 iron, got " + iron);
            PowerFixtures.fill(warehouse.controller());
            // Twenty-five ticks is just over one second of twenty game ticks, the window after
            // which the readout test sees the no power state end.
            helper.runAfterDelay(25L, () -> {
                helper.assertTrue(!menu(helper, warehouse.terminal()).stock().noPower(),
                        "the line is gone with FE");
                helper.succeed();
            });
        });
    }

    /**
     * Empties the buffer and shift-clicks the iron out of the rack's own menu into a mock player,
     * checking that the 20 ingots move without any FE.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void rackUsableByHandWithoutPower(GameTestHelper helper) {
        // Without power the rack can still be emptied by hand through its GUI.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN)
                .stock(new ItemStack(Items.IRON_INGOT, 20));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(5L, () -> {
            warehouse.controller().setEnergy(0);
            helper.assertTrue(warehouse.controller().noPower(), "no power");
            HeavyRackMenu menu = HeavyRackMenu.forSection(1, player.getInventory(), warehouse.rack());
            // Stays -1 when no slot shows iron, and the assertion then fails before quickMoveStack
            // is called with a bad index.
            int slot = -1;
            // Takes the first slot holding iron, scanning the menu's slots in order.
            for (int i = 0; i < menu.slots.size(); i++) {
                if (menu.getSlot(i).getItem().is(Items.IRON_INGOT)) {
                    slot = i;
                    break;
                }
            }
            helper.assertTrue(slot >= 0, "the rack's GUI shows the iron");
            // Shift click moves the iron to the player.
            menu.quickMoveStack(player, slot);
            helper.assertTrue(player.getInventory().countItem(Items.IRON_INGOT) == 20,
                    "the player took the iron, has " + player.getInventory().countItem(Items.IRON_INGOT));
            helper.assertTrue(warehouse.rackCount(Items.IRON_INGOT) == 0, "the rack is empty");
            helper.succeed();
        });
    }

    /**
     * Draws directly from a 1000 FE buffer and checks the stored amount, the used-last-second
     * readout and the no power state, then checks that the readout and state clear a second later.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void useReadoutCountsLastSecond(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        WarehouseControllerBlockEntity controller = warehouse.controller();
        helper.runAfterDelay(5L, () -> {
            controller.setEnergy(1000);
            // Both draws fit, so they leave 1000 - 100 - 150 = 750 stored.
            helper.assertTrue(controller.drawEnergy(100) && controller.drawEnergy(150),
                    "both draws are paid");
            // More than the buffer holds: refused in full, the buffer keeps what it has.
            helper.assertTrue(!controller.drawEnergy(5000), "a draw larger than the buffer is refused");
            // The refused draw of 5000 took nothing, so 750 remains rather than zero.
            helper.assertTrue(controller.energyStored() == 750,
                    "only the paid draws were taken, stored " + controller.energyStored());
            // Only paid draws count toward the readout: 100 + 150 = 250, with the refused 5000
            // left out.
            helper.assertTrue(controller.usedLastSecond() == 250,
                    "the readout shows 250, got " + controller.usedLastSecond());
            helper.assertTrue(WarehouseControllerMenu.status(controller).used() == 250,
                    "the GUI gets the readout");
            // No power is reported here although 750 FE remain, so the state follows the refused
            // draw, not an empty buffer.
            helper.assertTrue(controller.noPower(), "the refused draw shows the no power state");
            // The readout is a used-last-second figure, not a latch: a second later it
            // is zero again.
            helper.runAfterDelay(25L, () -> {
                // Twenty-five ticks is more than the twenty ticks of one second.
                helper.assertTrue(controller.usedLastSecond() == 0,
                        "a second later the readout is 0, got " + controller.usedLastSecond());
                helper.assertTrue(!controller.noPower(),
                        "the no power state ends a second after the refusal");
                helper.succeed();
            });
        });
    }
}
