/*
 * GameTests for the production terminal and the blocks it watches. Most tests call world() to
 * build a warehouse, crafting station, pattern storage, data ducts and the terminal, with the
 * slotted CPU only when the flag asks for it. They then wait with Waits.when until a condition
 * holds, and read a fresh ProductionPayload through view() to check its machine, CPU, job and
 * storage rows. CPU tests place orders with CpuOrders.create on the network returned by line(),
 * and may fill the CPU buffer by hand through buffer(). The lone tests skip world() and build at
 * LONE, away from the warehouse line.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlock;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionPayload;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;

/**
 * The Production Terminal GameTests: joining the line and its lamp, the
 * machine, CPU, job and storage rows gathered through {@link ProductionView},
 * and cancelling an order through the terminal's menu.
 */
public final class ProductionTerminalGameTests {
    /**
     * Test-relative positions shared by world() and the assertions; view(), line() and absolutePos
     * turn them into level positions.
     */
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
    /**
     * The rack that stock is put into, and whose slot count the storage test reads.
     */
    private static final BlockPos RACK = new BlockPos(1, 0, 2);
    private static final BlockPos STATION = new BlockPos(4, 1, 2);
    private static final BlockPos CPU = new BlockPos(6, 1, 1);
    /**
     * The terminal sits at y 3, directly above the point (5, 2, 2) that line() reads the network
     * from.
     */
    private static final BlockPos TERMINAL = new BlockPos(5, 3, 2);
    private static final BlockPos PATTERNS = new BlockPos(4, 3, 2);
    /** A spot off the warehouse line, for the tests that stand alone. */
    private static final BlockPos LONE = new BlockPos(10, 1, 10);
    /**
     * The item the CPU tests order; world() puts its pattern in slot 0 of the pattern storage.
     */
    private static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    /**
     * Only static test methods live here, so no instances are made.
     */
    private ProductionTerminalGameTests() {
    }

    /** Warehouse, station, pattern storage, ducts and terminal; the slotted CPU only when asked. */
    private static void world(GameTestHelper helper, boolean cpu) {
        // The warehouse goes first, under CONTROLLER, and the terminal last, after the blocks it
        // will list are already standing.
        MiniWarehouse.under(helper, CONTROLLER);
        TerminalWiring.place(helper, ACCESS);
        StationJobs.craftingStation(helper, STATION);
        var patterns = StationJobs.patternStorage(helper, PATTERNS);
        // Slot 0 holds the sticks pattern; jobShowsBufferedItems adds planks and crafting table
        // patterns in slots 1 and 2.
        patterns.set(0, StationJobs.sticks());
        // Every duct spot in CpuLine.DUCTS gets a data duct, joining station, patterns, CPU spot
        // and terminal to one line.
        for (var spot : CpuLine.DUCTS) {
            TerminalWiring.dataDuct(helper, spot);
        }
        // Tests that build their own CPU box pass false, so two CPUs do not stand on the same
        // spot.
        if (cpu) {
            CpuBuild.formSlotted(helper, CPU);
        }
        terminal(helper, TERMINAL);
    }

    private static void terminal(GameTestHelper helper, BlockPos spot) {
        // Only the block's default state is set; the lamp and the rows come from the block itself
        // once it is in the level.
        helper.setBlock(spot, ServusShuttlesBlocks.PRODUCTION_TERMINAL.get().defaultBlockState());
    }

    private static ProductionPayload view(GameTestHelper helper, BlockPos spot) {
        // ProductionView works on level positions, so the relative spot is made absolute first.
        // Each call asks ProductionView again, so the tests call view() after changing state
        // rather than keep an older payload.
        return ProductionView.of(helper.getLevel(), helper.absolutePos(spot));
    }

    private static DataNetwork line(GameTestHelper helper) {
        // Reads the data network at (5, 2, 2), the point just below the terminal.
        return DataLines.at(helper, new BlockPos(5, 2, 2));
    }

    private static final ItemKey PLANKS = ItemKey.of(new ItemStack(Items.OAK_PLANKS));
    private static final ItemKey IRON = ItemKey.of(new ItemStack(Items.IRON_INGOT));

    /** One buffered transfer for an order: expected, landed and arrived. */
    private static void buffer(CpuBlockEntity cpu, long transfer, int order, ItemKey item, int count) {
        // The last argument is the item's own stack limit, taken from a one-item stack; planks and
        // iron ingots both give 64.
        cpu.buffer().expect(transfer, order, item, count, item.stack(1).getMaxStackSize());
        // The three calls run in a fixed order: the transfer is expected, its items landed, then
        // it is marked arrived, so the CPU row shows an arrived line rather than a pending one.
        cpu.buffer().land(item, count);
        cpu.buffer().arrived(transfer);
    }

    /**
     * A 3x2x2 CPU box shows its size, its slots and the buffer's totals, and
     * each buffered item with its count and order.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void cpuRowsShowSlotsAndBuffer(GameTestHelper helper) {
        // No slotted CPU here, because this test builds its own larger box at the CPU spot.
        world(helper, false);
        // a big box: 3 wide, 2 high, 2 deep.
        var cells = Set.of(new BlockPos(0, 0, 0),
            new BlockPos(1, 0, 0),
            new BlockPos(2, 0, 0),
            new BlockPos(0, 1, 0));
        // The box has 3 * 2 * 2 = 12 offsets. The predicate is false for the four offsets in cells
        // and true for the other eight, and the asserts below expect 4 CPU blocks and 8 buffer
        // blocks, with 4 slots and room for 8 stacks.
        CpuBuild.box(helper, CPU, 3, 2, 2, offset -> !cells.contains(offset));
        CpuBuild.formed(helper, CPU);
        // The body runs only once CpuOrders lists exactly one CPU on the line; until then the
        // orders below would have no CPU to go to.
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                var cpu = CpuBuild.cpu(helper, CPU);
                // Two orders for 8 sticks each, so the row should show 2 slots in use and none
                // waiting.
                int first = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0).created().order().id();
                int second = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0).created().order().id();
                // two lines buffered: four planks for the first order, two
                // ingots for the second.
                buffer(cpu, 1L, first, PLANKS, 4);
                // A different transfer id and order from the first line, so the two buffered lines
                // stay apart.
                buffer(cpu, 2L, second, IRON, 2);
                // Only one CPU stands on the line, so its row is the first one.
                var row = view(helper, TERMINAL).cpus().get(0);
                helper.assertTrue(row.sizeX() == 3 && row.sizeY() == 2 && row.sizeZ() == 2,
                    "a 3x2x2 box, got " + row);
                helper.assertTrue(row.slots() == 4 && row.inUse() == 2 && row.waiting() == 0,
                    "2 of 4 slots, got " + row);
                // Each line fits in one stack (4 planks and 2 ingots, both under 64), so two lines
                // use 2 of the 8 stacks.
                helper.assertTrue(row.room() == 8 && row.used() == 2
                        && row.cpuBlocks() == 4 && row.bufferBlocks() == 8,
                    "2 of 8 stacks, got " + row);
                // both items, with their counts and orders, none leaving.
                helper.assertTrue(row.buffered().size() == 2
                        && row.buffered().get(0).item().is(Items.OAK_PLANKS) && row.buffered().get(0).count() == 4
                        && row.buffered().get(0).order() == first
                        && row.buffered().get(1).item().is(Items.IRON_INGOT) && row.buffered().get(1).count() == 2
                        && !row.buffered().get(1).leaving(),
                    "planks and ingots with counts, got " + row.buffered());
                helper.succeed();
            });
    }

    /** Items buffered for an order show on its job as a line for the machine that uses them. */
    @ServusGameTest(timeoutTicks = 100)
    public static void jobShowsBufferedItems(GameTestHelper helper) {
        // This test needs the slotted CPU, because the order has to land on it.
        world(helper, true);
        // patterns for planks and for the crafting table.
        PatternStorageBlockEntity patterns = helper.getBlockEntity(PATTERNS, PatternStorageBlockEntity.class);
        // Slot 0 already holds sticks from world(); these fill slots 1 and 2.
        patterns.set(1, StationJobs.planks());
        patterns.set(2, StationJobs.craftingTable());
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                var cpu = CpuBuild.cpu(helper, CPU);
                // a table needs planks: the order gets a planks step first.
                var placed = CpuOrders.create(helper.getLevel(), line(helper),
                    ItemKey.of(new ItemStack(Items.CRAFTING_TABLE)), 1, 0);
                // Two steps expected: the planks step comes first, then the table.
                helper.assertTrue(placed.made() && placed.created().order().steps().size() == 2,
                    "a planks and a table step, refused " + placed.refusal());
                // Planks go into the buffer for the table order; the view should show them as one
                // line under the machine that uses them.
                buffer(cpu, 1L, placed.created().order().id(), PLANKS, 4);
                var view = view(helper, TERMINAL).jobs().get(0);
                helper.assertTrue(view.buffer().size() == 1,
                    "one buffer line, got " + view.buffer());
                var line = view.buffer().get(0);
                // The machine is matched by the crafting station block's display name, the same
                // text a player would read.
                helper.assertTrue(line.machine().equals(ServusShuttlesBlocks.CRAFTING_STATION.get().getName().getString())
                        && line.items().size() == 1
                        && line.items().get(0).item().is(Items.OAK_PLANKS) && line.items().get(0).count() == 4,
                    "In CPU buffer for Crafting Station: 4 Oak Planks, got " + line);
                helper.assertTrue(view.overflow().isEmpty(),
                    "no overflow, got " + view.overflow());
                helper.succeed();
            });
    }

    /** Overflow recorded on the order shows on its job. */
    @ServusGameTest(timeoutTicks = 100)
    public static void jobShowsOverflow(GameTestHelper helper) {
        world(helper, true);
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                var placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
                helper.assertTrue(placed.made(),
                    "the order should be made, refused " + placed.refusal());
                // The overflow is recorded on the order directly, with nothing going through the
                // CPU buffer, so the job's overflow list can only come from the order.
                placed.created().order().overflowed(PLANKS, 16);
                var view = view(helper, TERMINAL).jobs().get(0);
                helper.assertTrue(view.overflow().size() == 1
                        && view.overflow().get(0).item().is(Items.OAK_PLANKS) && view.overflow().get(0).count() == 16,
                    "Buffer full: 16 Oak Planks went to storage, got " + view.overflow());
                helper.succeed();
            });
    }

    /** Without a CPU there are no CPU rows. */
    @ServusGameTest(timeoutTicks = 60)
    public static void cpusTabWithoutCpu(GameTestHelper helper) {
        // No CPU, so no condition to wait for: a fixed delay gives the line time to form before
        // the rows are read.
        world(helper, false);
        helper.runAfterDelay(20L, () -> {
            var view = view(helper, TERMINAL);
            helper.assertTrue(view.cpus().isEmpty(), "no CPU rows, got " + view.cpus());
            helper.succeed();
        });
    }

    /**
     * The terminal's lamp lights, and the terminal is found among the network's LINK members at
     * its level position.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void productionTerminalJoinsLineAndLights(GameTestHelper helper) {
        world(helper, true);
        Waits.when(helper, () -> WarehouseFixtures.lit(helper, TERMINAL), 60, () -> "the lamp should light", () -> {
            // Members are compared by absolute position, since dataMembers reports level
            // positions.
            helper.assertTrue(line(helper).dataMembers(DataRole.LINK).stream()
                    .anyMatch(member -> member.pos().equals(helper.absolutePos(TERMINAL))),
                "the terminal should be a link member");
            helper.succeed();
        });
    }

    /** With nothing else on the line there is nothing to watch. */
    @ServusGameTest(timeoutTicks = 60)
    public static void productionTerminalAloneIsDark(GameTestHelper helper) {
        // Only the terminal is placed, with no warehouse, ducts or machines near it.
        terminal(helper, LONE);
        helper.runAfterDelay(25L, () -> {
            // Without a condition that turns true, the test waits a fixed 25 ticks before checking
            // that the lamp is still off.
            helper.assertTrue(!WarehouseFixtures.lit(helper, LONE), "the lamp should stay dark");
            var view = view(helper, LONE);
            // not "the view stayed empty" (that alone proves nothing) but
            // the reason naming what is missing.
            helper.assertTrue(!view.online() && view.reason().equals("nothing"),
                "offline with nothing on its own line, got " + view.reason());
            helper.succeed();
        });
    }

    /**
     * The idle station is listed with its own icon, and its row follows
     * once the station starts a job.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void productionTerminalListsIdleStation(GameTestHelper helper) {
        // Waits until the station has a machine row; before that, get(0) would have nothing to
        // return.
        world(helper, false);
        Waits.when(helper, () -> !view(helper, TERMINAL).machines().isEmpty(), 40,
            () -> "the station should be listed", () -> {
                var machine = view(helper, TERMINAL).machines().get(0);
                helper.assertTrue(machine.pos().equals(helper.absolutePos(STATION)) && machine.state().equals("idle"),
                    "the station should be idle, got " + machine.state());
                // no single job yet: any of its patterns, with the
                // station's own icon.
                helper.assertTrue(machine.makes() == -1
                        && machine.icon().is(ServusShuttlesBlocks.CRAFTING_STATION.get().asItem()),
                    "any pattern with the station icon, got " + machine);
                // once the station works, its row follows the work.
                var station = helper.getBlockEntity(STATION, CraftingStationBlockEntity.class);
                // A job of two sticks crafts is set on the station directly, and the next view()
                // must show crafting, sticks and 2 left at once.
                StationJobs.sticksJob(station, 2);
                var working = view(helper, TERMINAL).machines().get(0);
                helper.assertTrue(working.state().equals("crafting") && working.item().is(Items.STICK) && working.left() == 2,
                    "crafting sticks, 2 left, got " + working.state() + " " + working.left());
                helper.succeed();
            });
    }

    /** A placed order shows as a CPU row and an open job. */
    @ServusGameTest(timeoutTicks = 100)
    public static void productionTerminalListsCpuJob(GameTestHelper helper) {
        // The slotted CPU built by world() has two slots, which the asserts below rely on.
        world(helper, true);
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                var placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
                helper.assertTrue(placed.made(),
                    "the order should be made, refused " + placed.refusal());
                var view = view(helper, TERMINAL);
                helper.assertTrue(view.online() && view.cpus().size() == 1,
                    "one CPU row, got " + view.cpus());
                var cpu = view.cpus().get(0);
                // The row's CPU position must equal the block position of the CPU block entity at
                // CPU.
                helper.assertTrue(cpu.cpu().equals(CpuBuild.cpu(helper, CPU).getBlockPos())
                        && cpu.slots() == 2 && cpu.inUse() == 1 && cpu.waiting() == 0,
                    "1 of 2 slots, 0 waiting, got " + cpu);
                helper.assertTrue(view.jobs().size() == 1,
                    "one job, got " + view.jobs());
                var job = view.jobs().get(0);
                // requestId is expected to be 0, the same value given as create's last argument.
                helper.assertTrue(job.item().is(Items.STICK) && job.amount() == 8 && job.crafted() == 0
                        && job.open() && job.requestId() == 0,
                    "an open manual job for 8 sticks, got " + job);
                // A job still running has a status but doneAt of -1; productionTerminalJobWording
                // checks that a finished job gets a time of 0 or more.
                helper.assertTrue(!job.status().isEmpty() && job.doneAt() == -1L,
                    "a status and no end time, got " + job);
                helper.succeed();
            });
    }

    /**
     * A running job names its crafting step; the finished job shows as done
     * with its end time.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void productionTerminalJobWording(GameTestHelper helper) {
        world(helper, true);
        // Four planks in the rack before the order, so the job can run through to done; the test
        // expects 8 sticks crafted over a step counter of 2.
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, 4));
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                var placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
                helper.assertTrue(placed.made(),
                    "the order should be made, refused " + placed.refusal());
                // A one-element array, because the lambda below can only change effectively final
                // locals through their contents.
                boolean[] sawWorking = {false};
                // Keeps each distinct status and args pair in the order seen, so a failure message
                // shows how the job moved.
                java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                Waits.when(helper, () -> {
                    var job = view(helper, TERMINAL).jobs().get(0);
                    seen.add(job.status() + job.args());
                    // The args check runs only while the status is working; the other states the
                    // job passes through are just recorded in seen.
                    if (job.status().equals("working")) {
                        // the station, what it is doing, and the step
                        // counter.
                        helper.assertTrue(job.args().size() == 4
                                    && job.args().get(1).equals("crafting")
                                    && job.args().get(3).equals("2"),
                                "Crafting Station: crafting n of 2, got " + job.args());
                        sawWorking[0] = true;
                    }
                    // Polling ends once the job's state is done; the 500 passed here stays under
                    // the test's 600 tick timeout.
                    return job.state().equals("done");
                }, 500, () -> "the job should finish, got " + view(helper, TERMINAL).jobs(), () -> {
                    var done = view(helper, TERMINAL).jobs().get(0);
                    // Seeing done is not enough: the job must also have shown the working step at
                    // least once during the wait.
                    helper.assertTrue(sawWorking[0],
                        "the job should have shown the crafting step, saw " + seen);
                    helper.assertTrue(done.status().equals("done") && done.crafted() == 8
                        && done.doneAt() >= 0L && !done.open(),
                        "done with a full bar and an end time, got " + done);
                    helper.succeed();
                });
            });
    }

    /** Three jobs on a two-slot CPU: the one left over waits for a CPU. */
    @ServusGameTest(timeoutTicks = 100)
    public static void productionTerminalWaitingForCpu(GameTestHelper helper) {
        world(helper, true);
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                // Three orders of 4 sticks for a CPU with two slots, so exactly one should be left
                // waiting.
                for (int i = 0; i < 3; i++) {
                    helper.assertTrue(CpuOrders.create(helper.getLevel(), line(helper), STICK, 4, 0).made(),
                        "order " + i + " should be made");
                }
                var jobs = view(helper, TERMINAL).jobs();
                helper.assertTrue(jobs.size() == 3, "three jobs, got " + jobs);
                // Exactly one job should be in waiting_cpu; the message lists every status for a
                // failed run.
                helper.assertTrue(jobs.stream().filter(job -> job.status().equals("waiting_cpu")).count() == 1,
                    "one job waits for a CPU, got " + jobs.stream().map(ProductionRows.JobRow::status).toList());
                helper.succeed();
            });
    }

    /**
     * Machines with a problem come first: the empty furnace adapter, out of
     * fuel, named and shown as the furnace, before the idle station.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void productionTerminalMachinesProblemsFirst(GameTestHelper helper) {
        world(helper, false);
        // The furnace and the adapter stand side by side in test coordinates, on the z axis.
        BlockPos furnace = new BlockPos(5, 1, 1);
        BlockPos adapter = new BlockPos(5, 1, 2);
        helper.setBlock(furnace, Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.WEST));
        // The adapter at z 2 faces north, toward negative z, which is the furnace's spot at z 1.
        helper.setBlock(adapter, AdapterContent.BLOCK.get().defaultBlockState().setValue(MachineAdapterBlock.FACING, Direction.NORTH));
        // Two rows are expected: the station from world() and the adapter.
        Waits.when(helper, () -> view(helper, TERMINAL).machines().size() == 2, 60,
            () -> "station and adapter should be listed", () -> {
                var machines = view(helper, TERMINAL).machines();
                var first = machines.get(0);
                // The adapter must be the first row despite being placed after the station,
                // because it reports a problem.
                helper.assertTrue(first.pos().equals(helper.absolutePos(adapter)) && first.state().equals("out_of_fuel")
                        && first.problem(),
                    "the empty furnace adapter should come first as out of fuel, got " + machines);
                helper.assertTrue(first.name().endsWith("(adapter)") && first.icon().is(Items.FURNACE),
                    "named and shown as the furnace, got " + first);
                // what the furnace can smelt, and its coal upkeep, still
                // empty.
                helper.assertTrue(first.makes() > 10 && first.upkeep().is(Items.COAL)
                        && first.upkeepCount() == 0 && first.upkeepLevel() > 0,
                    "a count of smeltable items and an empty coal upkeep, got " + first);
                // the station follows, idle.
                helper.assertTrue(machines.get(1).state().equals("idle"),
                    "the station follows as idle, got " + machines.get(1));
                helper.succeed();
            });
    }

    /** The cancel through the menu: the order is cancelled and its reservations released. */
    @ServusGameTest(timeoutTicks = 100)
    public static void productionTerminalCancelsOrder(GameTestHelper helper) {
        world(helper, true);
        // Planks go into the rack before the order, so the order has stock it can hold; the
        // asserts below then check that no reservation stays.
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, 10));
        // A survival mock player supplies the inventory the menu needs.
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1, 40,
            () -> "the CPU should be on the line", () -> {
                var placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
                helper.assertTrue(placed.made(), "the order should be made");
                var order = placed.created().order();
                var terminal = helper.getBlockEntity(TERMINAL, ProductionTerminalBlockEntity.class);
                // The menu is built directly on the terminal's block entity, with 1 as its
                // container id.
                var menu = new ProductionTerminalMenu(1, player.getInventory(), terminal);
                // The cancel names both the CPU the order was placed on and the order's id.
                helper.assertTrue(menu.cancel(placed.cpu(), order.id()), "the cancel should go through");
                helper.assertTrue(order.state() == WorkOrder.State.CANCELLED,
                    "the order should be cancelled, got " + order.state());
                // After the cancel, the CPU's reservation book must hold nothing.
                helper.assertTrue(CpuBuild.cpu(helper, CPU).book().reservedTotal().isEmpty(),
                    "reservations released, got " + CpuBuild.cpu(helper, CPU).book().reservedTotal());
                helper.succeed();
            });
    }

    /** Without a CPU the terminal is online and shows no CPU rows. */
    @ServusGameTest(timeoutTicks = 100)
    public static void productionTerminalNoCpuRows(GameTestHelper helper) {
        world(helper, false);
        // The lamp lighting shows the warehouse is on the line; only then are the online flag and
        // the empty CPU rows read.
        Waits.when(helper, () -> WarehouseFixtures.lit(helper, TERMINAL), 60, () -> "the warehouse should light the lamp", () -> {
            var view = view(helper, TERMINAL);
            helper.assertTrue(view.online() && view.cpus().isEmpty(),
                "online without CPU rows, got " + view.cpus());
            helper.succeed();
        });
    }

    /**
     * The storage rows: one warehouse of two racks lists as one row with its
     * bays, slots, usage, name and zones.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void storageListsTheWarehouse(GameTestHelper helper) {
        world(helper, false);
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.COBBLESTONE, 64));
        // The slot count of one rack; with two racks of s slots each, the row's total should be 2
        // * s.
        int slots = helper.getBlockEntity(RACK, HeavyRackBlockEntity.class).items().getSlots();
        // Both conditions are awaited, since the row may appear before the 64 cobblestone are
        // counted; one full stack fills one slot, so used should be 1.
        Waits.when(helper, () -> view(helper, TERMINAL).storage().size() == 1
                && view(helper, TERMINAL).storage().get(0).used() == 1, 60,
            () -> "one warehouse with one slot in use, got " + view(helper, TERMINAL).storage(), () -> {
                var row = view(helper, TERMINAL).storage().get(0);
                helper.assertTrue(row.bays() == 2 && row.total() == 2L * slots,
                    "two racks of " + slots + " slots, got " + row);
                // Only a non-empty name is checked; its wording is not fixed here.
                helper.assertTrue(!row.name().isEmpty(), "named after its site, got " + row);
                // no zones set up: a single unzoned row.
                helper.assertTrue(row.zones().size() == 1 && row.zones().get(0).unzoned(),
                    "one unzoned row, got " + row.zones());
                helper.succeed();
            });
    }

    /** On the warehouse line, station and pattern storage light their lamps. */
    @ServusGameTest(timeoutTicks = 100)
    public static void stationAndPatternStorageLampsLight(GameTestHelper helper) {
        world(helper, true);
        // The test ends as soon as both lamps are lit, by passing helper::succeed as the body.
        Waits.when(helper, () -> WarehouseFixtures.lit(helper, STATION) && WarehouseFixtures.lit(helper, PATTERNS),
            60, () -> "station and pattern storage lamps should light", helper::succeed);
    }

    /** Without a warehouse line, station and pattern storage stay dark. */
    @ServusGameTest(timeoutTicks = 60)
    public static void stationAndPatternStorageAloneDark(GameTestHelper helper) {
        BlockPos station = LONE;
        // One east and two west leave (9, 1, 10), the block just west of LONE.
        BlockPos patterns = LONE.east(1).south(0).west(2);
        StationJobs.craftingStation(helper, station);
        StationJobs.patternStorage(helper, patterns);
        // Nothing will light, so the test waits a fixed 25 ticks and then checks that both lamps
        // are still dark.
        helper.runAfterDelay(25L, () -> {
            helper.assertTrue(!WarehouseFixtures.lit(helper, station), "the station lamp should stay dark");
            helper.assertTrue(!WarehouseFixtures.lit(helper, patterns), "the pattern storage lamp should stay dark");
            helper.succeed();
        });
    }
}
