/*
 * Game tests that build a small crafting line in the test area, place a work order through
 * CpuOrders.create and follow it until it reports DONE, then check where the intermediate items
 * went. Each test first builds blocks and stock, then waits for the producers and CPU to join the
 * data line, then creates the order, waits on its state and finally asserts. Per-tick hooks
 * registered with onEachTick record the largest count ever seen into one-element arrays, which the
 * final assertions read. putAway and helper.succeed end a test, so they come last in each chain of
 * Waits.when callbacks.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlock;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBuffer;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Step handoffs, end to end: chains whose steps run on different producers, the CPU's
 * buffer between steps, and a reload in the middle of a hand-off.
 */
public final class ChainHandoffGameTests {

    /** The second crafting station of the two-station line. */
    private static final BlockPos STATION_B = new BlockPos(5, 1, 2);

    /**
     * Keys for the smelt chain: STONE is the item watched in the warehouse and STONE_BRICKS is the
     * item ordered.
     */
    private static final ItemKey STONE = ItemKey.of(new ItemStack(Items.STONE));
    private static final ItemKey STONE_BRICKS = ItemKey.of(new ItemStack(Items.STONE_BRICKS));

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private ChainHandoffGameTests() {}

    /**
     * The two-producer line of the planks chains: a second station beside the first, a
     * planks pattern in its patterns rack, two oak logs.
     */
    private static void twoStations(GameTestHelper helper) {
        // The shared line is built first: STATION_B sits beside it, and the patterns rack at
        // CpuLine.PATTERNS must exist before its block entity is fetched below.
        CpuLine.setup(helper, true);
        helper.setBlock(STATION_B, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
                .setValue(CraftingStationBlock.FACING, Direction.NORTH));

        PatternStorageBlockEntity patterns =
                helper.getBlockEntity(CpuLine.PATTERNS, PatternStorageBlockEntity.class);
        // The planks pattern goes into slot 1, leaving slot 0 as CpuLine.setup left it.
        patterns.set(1, StationJobs.planks());

        // The oak logs are the raw input for the planks step; without them the first step of the
        // sticks chain has nothing to craft from.
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_LOG, 2);
    }

    /** Both stations and the CPU are on the line. */
    private static boolean twoProducers(GameTestHelper helper) {
        // The position is a point on the shared data line, and the result is passed to Waits.when
        // as the start condition for placing orders.
        return DataLines.ready(helper, new BlockPos(4, 2, 2), 2);
    }

    /**
     * Watches the controller's view of one item for the whole test.
     *
     * <p>The returned array holds the largest count seen. This is how the suite proves
     * nothing ever reached the warehouse, rather than sampling at two or three moments.
     */
    private static int[] watch(GameTestHelper helper, BlockPos controller, ItemKey key) {
        // A one-element array because the tick lambda cannot assign a captured local; the caller
        // keeps the same array and reads the maximum at the end.
        int[] seen = {0};
        // The hook runs on every tick from now until the test ends, so a count that appears for a
        // single tick still raises the maximum.
        helper.onEachTick(() -> {
            BlockEntity blockEntity = helper.getBlockEntity(controller, BlockEntity.class);
            // The pattern check skips ticks where the position holds no controller block entity,
            // and ifPresent skips ticks where the controller has no network yet; neither case
            // changes the maximum.
            if (blockEntity instanceof WarehouseControllerBlockEntity block) {
                // available returns a long, cast to int for the array; Math.max keeps the peak
                // rather than the latest value.
                block.network().ifPresent(network ->
                        seen[0] = Math.max(seen[0], (int) network.available(key)));
            }
        });
        return seen;
    }

    /** Waits until the given number of sticks is in the warehouse, then succeeds. */
    private static void putAway(GameTestHelper helper, int count) {
        // The check uses ==, so the test only passes when the warehouse holds exactly count
        // sticks, not more. The last action is helper.succeed, so this must be the final step of a
        // test.
        Waits.when(helper, () -> CpuLine.warehouse(helper).available(CpuLine.STICK) == count, 240,
                () -> count + " sticks should be put away, warehouse has "
                        + CpuLine.warehouse(helper).available(CpuLine.STICK), helper::succeed);
    }

    /**
     * Builds the text for failure messages: the order's state and reason, then each step as
     * item@producer:state/reason, with the producer written by toShortString as "x, y, z".
     */
    private static String steps(WorkOrder order) {
        return order.state() + " " + order.reason() + " "
                + order.steps().stream()
                .map(step -> step.output().getItem() + "@" + step.producer().toShortString()
                        + ":" + step.state() + "/" + step.reason())
                .toList();
    }

    // ---------------------------------------------------------------------------------------
    // step to step
    // ---------------------------------------------------------------------------------------

    /**
     * Planks handed from one station to the other: the two steps run on different
     * stations, the planks step hands off, and no planks reach the warehouse.
     */
    @ServusGameTest(timeoutTicks = 1400)
    public static void planksHandedToSecondStation(GameTestHelper helper) {
        // Two stations share the line, so the planner can put the planks step and the sticks step
        // on different producers.
        twoStations(helper);
        int[] planks = watch(helper, CpuLine.CONTROLLER, CpuLine.PLANKS);
        // The order only exists inside the later callback, but the tick hook is registered now;
        // the hook sees null until the order is published and checks for it.
        WorkOrder[] placedOrder = {null};
        boolean[] handed = {false};
        // Record whether the first step ever hands off.
        helper.onEachTick(() -> handed[0] |= placedOrder[0] != null
                && placedOrder[0].steps().get(0).handing().isPresent());
        // Nothing is ordered until twoProducers reports the line ready, since an order placed
        // earlier could not see both stations.
        Waits.when(helper, () -> twoProducers(helper), 60,
                () -> "both stations and the CPU should join the line", () -> {
                    DataNetwork line = CpuLine.line(helper);
                    // Asks the line for 8 sticks; placed.made() reports whether the CPU accepted
                    // the order.
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line, CpuLine.STICK, 8, 0);
                    // On refusal the message carries placed.refusal(), so a failed setup shows why
                    // the order was turned down.
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder order = placed.created().order();
                    // From here on the tick hook above can look at the first step's handing state.
                    placedOrder[0] = order;
                    Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 1300,
                            () -> "the order should finish, " + steps(order), () -> {
                                List<OrderStep> steps = order.steps();
                                // Step 0 and step 1 must name different producers, otherwise the
                                // hand-off between stations was never exercised.
                                helper.assertTrue(!steps.get(0).producer().equals(steps.get(1).producer()),
                                        "the steps should run on two stations");
                                // handed is latched with |=, so a hand-off that was present on
                                // only one tick still counts.
                                helper.assertTrue(handed[0], "the planks step should hand off");
                                // planks holds the highest count over the whole test, so zero
                                // means no planks were in the warehouse on any tick.
                                helper.assertTrue(planks[0] == 0,
                                        "no planks should enter the warehouse, saw " + planks[0]);
                                // The sticks must then be put away, 8 of them, which also ends the
                                // test.
                                putAway(helper, 8);
                            });
                });
    }

    /**
     * A smelted item feeding a crafting step: a furnace behind an adapter smelts stone, a
     * station crafts it into stone bricks, and none of the stone touches the warehouse.
     */
    @ServusGameTest(timeoutTicks = 2400)
    public static void stoneHandedFromFurnaceToStation(GameTestHelper helper) {
        // This test builds its own warehouse instead of using CpuLine, because the line needs a
        // furnace behind an adapter as one of its producers.
        BlockPos controller = new BlockPos(2, 1, 2);
        WarehouseFixtures.controller(helper, controller);

        // The access point beside the controller, both on rails.
        BlockPos access = new BlockPos(2, 1, 3);
        // Rails go under the controller and under the access point.
        for (BlockPos rail : List.of(controller.below(), access.below())) {
            WarehouseFixtures.rail(helper, rail);
        }

        // The inputs: cobblestone for the smelt, coal for the furnace.
        BlockPos cobbleRack = new BlockPos(1, 0, 2);
        // Both racks face east, toward the controller column at x = 2.
        BlockPos coalRack = new BlockPos(1, 0, 3);
        for (BlockPos rack : List.of(cobbleRack, coalRack)) {
            WarehouseFixtures.rack(helper, rack, Direction.EAST);
        }
        // 16 cobblestone is enough for the four stone the order needs, and 32 coal fuels the
        // furnace.
        WarehouseFixtures.stock(helper, cobbleRack, new ItemStack(Items.COBBLESTONE, 16));
        WarehouseFixtures.stock(helper, coalRack, new ItemStack(Items.COAL, 32));

        BlockPos garagePos = new BlockPos(2, 0, 1);
        // The garage sits north of the controller at y = 0, facing north.
        WarehouseFixtures.garage(helper, garagePos, Direction.NORTH, 1);

        // A terminal at the access point.
        TerminalWiring.place(helper, access);

        // The furnace, with an adapter on the shared line.
        helper.setBlock(new BlockPos(5, 1, 3),
                Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.SOUTH));
        // The adapter at x = 4 faces east toward the furnace at x = 5, which is how the furnace
        // joins the line as a producer.
        helper.setBlock(new BlockPos(4, 1, 3), AdapterContent.BLOCK.get().defaultBlockState()
                .setValue(MachineAdapterBlock.FACING, Direction.EAST));

        // The line point sits above the adapter; ducts at x = 3, 4 and 5 run over the station, the
        // adapter and the furnace.
        BlockPos line = new BlockPos(4, 2, 3);
        for (BlockPos pos : List.of(new BlockPos(3, 2, 3), line, new BlockPos(5, 2, 3))) {
            // The data ducts connect the station, the adapter, the patterns rack and the CPU into
            // one network.
            TerminalWiring.dataDuct(helper, pos);
        }

        // The target station with the pattern: stone bricks from 2x2 stone.
        helper.setBlock(new BlockPos(3, 1, 3), ServusShuttlesBlocks.CRAFTING_STATION.get()
                .defaultBlockState().setValue(CraftingStationBlock.FACING, Direction.NORTH));
        // The patterns rack sits above the line point so the station can read its pattern from the
        // same network.
        BlockPos patternsPos = new BlockPos(4, 3, 3);
        helper.setBlock(patternsPos, ServusShuttlesBlocks.PATTERN_STORAGE.get()
                .defaultBlockState().setValue(PatternStorageBlock.FACING, Direction.NORTH));
        PatternStorageBlockEntity patterns =
                helper.getBlockEntity(patternsPos, PatternStorageBlockEntity.class);
        ItemStack stone = new ItemStack(Items.STONE);
        // Slot 0 gets a pattern with four stone entries and one empty entry that yields four stone
        // bricks, so the order below for 4 bricks needs one craft and four smelted stone.
        patterns.set(0, new EncodedPattern(Identifier.withDefaultNamespace("stone_bricks"),
                List.of(stone, stone, ItemStack.EMPTY, stone, stone),
                new ItemStack(Items.STONE_BRICKS, 4)));

        // The CPU cube is formed apart from the rest, at (6, 1, 1).
        BlockPos cpuPos = new BlockPos(6, 1, 1);
        CpuBuild.formCube(helper, cpuPos);

        // The stone peak is watched from before any order exists, so a stone entering the
        // warehouse at any point fails the test.
        int[] seen = watch(helper, controller, STONE);

        // Ready means two producers, the adapter and the station, plus exactly one CPU on the
        // network found at the line point; before the network exists the map yields nothing and
        // orElse gives false.
        Waits.when(helper, () -> DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(line))
                        .map(network -> network.dataMembers(DataRole.PRODUCER).size() == 2
                                && CpuOrders.cpus(helper.getLevel(), network).size() == 1)
                        .orElse(false),
                60, () -> "the adapter, the station and the CPU should join the line", () -> {
                    DataNetwork network = DataLines.at(helper, line);
                    // 4 stone bricks is exactly one output of the pattern.
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), network, STONE_BRICKS, 4, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder order = placed.created().order();
                    // Exactly two steps are expected: the smelt at the furnace and the craft at
                    // the station.
                    helper.assertTrue(order.steps().size() == 2,
                            "a smelt step and a craft step, got " + steps(order));
                    Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 2300,
                            () -> "the order should finish, " + steps(order), () -> {
                                // seen is the peak over the whole test, so zero proves the stone
                                // went from furnace to station without touching storage.
                                helper.assertTrue(seen[0] == 0,
                                        "no stone should enter the warehouse, saw " + seen[0]);
                                helper.succeed();
                            });
                });
    }

    // ---------------------------------------------------------------------------------------
    // the CPU's buffer
    // ---------------------------------------------------------------------------------------

    /**
     * A single station runs both steps: the planks wait in the CPU's buffer between them,
     * no planks reach storage, and the buffer is empty again at the end.
     */
    @ServusGameTest(timeoutTicks = 1400)
    public static void chainOnOneStationUsesBuffer(GameTestHelper helper) {
        // Returns the CPU of the buffered line so its buffer can be sampled every tick.
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 6, 1);
        // The returned array holds the peak plank count in storage over the test.
        int[] planks = CpuLine.watchStorage(helper, Items.OAK_PLANKS);
        int[] buffered = {0};
        // The peak buffer use is kept, because the buffer is empty again by the time the order is
        // done.
        helper.onEachTick(() -> buffered[0] = Math.max(buffered[0], cpu.bufferUsed()));

        Waits.when(helper, () -> CpuLine.lineReady(helper), 60,
                () -> "the station and the CPU should join the line", () -> {
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(),
                            CpuLine.line(helper), CpuLine.CRAFTING_TABLE, 1, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder order = placed.created().order();
                    // Both steps must name the same producer; only then must the planks wait in
                    // the CPU's buffer between steps.
                    helper.assertTrue(order.steps().size() == 2
                                    && order.steps().get(0).producer().equals(order.steps().get(1).producer()),
                            "a planks step and a table step on the one station, got " + steps(order));
                    // The wait also requires the table in the warehouse, since DONE alone does not
                    // show it was put away.
                    Waits.when(helper, () -> order.state() == WorkOrder.State.DONE
                                    && CpuLine.warehouse(helper).available(CpuLine.CRAFTING_TABLE) == 1,
                            1300, () -> "the crafting table should be made and put away, " + steps(order), () -> {
                                // A positive peak proves the planks passed through the buffer.
                                helper.assertTrue(buffered[0] > 0, "the planks should wait in the buffer");
                                helper.assertTrue(planks[0] == 0,
                                        "no planks at the Packing Station or in the warehouse, saw " + planks[0]);
                                // An empty overflow map shows the buffer had room for the whole
                                // batch.
                                helper.assertTrue(order.overflowed().isEmpty(),
                                        "nothing overflowed: " + order.overflowed());
                                // The buffer must be drained once the order is finished.
                                helper.assertTrue(cpu.bufferUsed() == 0, "the buffer is empty again");
                                helper.succeed();
                            });
                });
    }

    /**
     * The next producer stays busy: the planks wait in the CPU's buffer past the hand-off
     * wait and never go to storage. Once the producer is released the order finishes.
     */
    @ServusGameTest(timeoutTicks = 1600)
    public static void busyProducerUsesBuffer(GameTestHelper helper) {
        // The same two-station layout as twoStations, but the CPU is formed with formSlotted at
        // CPU_A.
        CpuLine.setup(helper, false);
        CpuBuild.formSlotted(helper, CpuLine.CPU_A);
        helper.setBlock(STATION_B, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
                .setValue(CraftingStationBlock.FACING, Direction.NORTH));
        PatternStorageBlockEntity patterns =
                helper.getBlockEntity(CpuLine.PATTERNS, PatternStorageBlockEntity.class);
        patterns.set(1, StationJobs.planks());
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_LOG, 2);

        // Keep the second station busy with a sticks job.
        CraftingStationBlockEntity second =
                helper.getBlockEntity(STATION_B, CraftingStationBlockEntity.class);
        // sticksJob keeps the second station busy and returns the owner needed to release it
        // later.
        Object owner = StationJobs.sticksJob(second, 1);

        // The plank peak is watched from before the order exists.
        int[] planks = watch(helper, CpuLine.CONTROLLER, CpuLine.PLANKS);

        Waits.when(helper, () -> twoProducers(helper), 60,
                () -> "both stations and the CPU should join the line", () -> {
                    CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
                    // The same 8-stick order as the hand-off test, but here the receiving station
                    // is already taken.
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), CpuLine.line(helper), CpuLine.STICK, 8, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder order = placed.created().order();
                    // Wait until four planks are in the buffer.
                    Waits.when(helper, () -> cpu.buffer().held(order.id(), CpuLine.PLANKS) >= 4, 900,
                            () -> "the planks should wait in the buffer, " + steps(order), () -> {
                                // The check runs 60 ticks past the configured hand-off wait, so
                                // the planks are seen still in the buffer after the wait has run
                                // out instead of having gone to storage.
                                helper.runAfterDelay(ShuttlesStatsManager.INSTANCE.handoffWaitTicks() + 60, () -> {
                                    helper.assertTrue(cpu.buffer().held(order.id(), CpuLine.PLANKS) >= 4,
                                            "the planks stay in the buffer, " + steps(order));
                                    helper.assertTrue(planks[0] == 0,
                                            "no planks in storage, saw " + planks[0]);
                                    helper.assertTrue(order.overflowed().isEmpty(),
                                            "nothing overflowed: " + order.overflowed());

                                    // Let the producer go: the order should finish.
                                    second.release(owner);
                                    Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 900,
                                            () -> "the order should finish, " + steps(order), () -> {
                                                // The peak is still zero, so the planks went
                                                // straight from the buffer to the second station.
                                                helper.assertTrue(planks[0] == 0,
                                                        "no planks ever in storage, saw " + planks[0]);
                                                putAway(helper, 8);
                                            });
                                });
                            });
                });
    }

    /**
     * A full buffer is not an error: with one stack of room, the planks that do not fit
     * overflow into the warehouse and are used from there.
     */
    @ServusGameTest(timeoutTicks = 3600)
    public static void fullBufferOverflowsToStorage(GameTestHelper helper) {
        // The returned CPU is read every tick below.
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 1, 20);
        int[] most = {0};
        // Each tick the largest single buffer entry is recorded; the null check skips ticks where
        // the CPU has no buffer.
        helper.onEachTick(() -> {
            if (cpu.buffer() != null) {
                for (CpuBuffer.Entry<ItemKey> entry : cpu.buffer().entries()) {
                    most[0] = Math.max(most[0], entry.count());
                }
            }
        });

        Waits.when(helper, () -> CpuLine.lineReady(helper), 60,
                () -> "the station and the CPU should join the line", () -> {
                    // The CPU must have exactly one stack of room before the order, which the
                    // overflow numbers below depend on.
                    helper.assertTrue(cpu.room() == 1, "one stack of room, got " + cpu.room());
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(),
                            CpuLine.line(helper), CpuLine.CRAFTING_TABLE, 20, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder order = placed.created().order();
                    Waits.when(helper, () -> order.state() == WorkOrder.State.DONE
                                    && CpuLine.warehouse(helper).available(CpuLine.CRAFTING_TABLE) == 20,
                            3400, () -> "20 crafting tables should be made, "
                                    + steps(order) + " overflow " + order.overflowed(), () -> {
                                // A peak of exactly 64 proves the buffer filled its single stack.
                                helper.assertTrue(most[0] == 64, "the buffer held one full stack, most " + most[0]);
                                // The overflow map records 16 planks; getOrDefault gives 0 if no
                                // plank entry exists, which fails the check.
                                helper.assertTrue(order.overflowed().getOrDefault(CpuLine.PLANKS, 0) == 16,
                                        "16 planks overflowed, got " + order.overflowed());
                                // Zero planks left in storage proves the overflowed 16 were read
                                // back and used.
                                helper.assertTrue(CpuLine.warehouse(helper).available(CpuLine.PLANKS) == 0,
                                        "the stored planks were used");
                                helper.succeed();
                            });
                });
    }

    /**
     * A busy next producer is fine too: the step waits for it, gives up after the grace
     * and completes - the batch goes to storage and the next step reads it back from there.
     */
    @ServusGameTest(timeoutTicks = 1600)
    public static void busyNextProducerFallsBack(GameTestHelper helper) {
        twoStations(helper);
        CraftingStationBlockEntity second =
                helper.getBlockEntity(STATION_B, CraftingStationBlockEntity.class);
        // The second station is busy from the start, so the planks step finds its next producer
        // taken.
        Object owner = StationJobs.sticksJob(second, 1);
        int[] planks = watch(helper, CpuLine.CONTROLLER, CpuLine.PLANKS);

        Waits.when(helper, () -> twoProducers(helper), 60,
                () -> "both stations and the CPU should join the line", () -> {
                    DataNetwork line = CpuLine.line(helper);
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line, CpuLine.STICK, 8, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder order = placed.created().order();
                    // Release the producer only once planks have reached storage.
                    Waits.when(helper, () -> planks[0] > 0, 900,
                            () -> "the planks should go to storage after the wait, " + steps(order), () -> {
                                second.release(owner);
                                // After release the sticks step reads the planks back from storage
                                // and the order can finish.
                                Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 600,
                                        () -> "the order should finish, " + steps(order),
                                        () -> putAway(helper, 8));
                            });
                });
    }

    /**
     * A reload in the middle of a hand-off: the order survives the reload, finishes, and
     * leaves no planks in storage.
     */
    @ServusGameTest(timeoutTicks = 1600)
    public static void reloadMidHandoffCompletes(GameTestHelper helper) {
        twoStations(helper);

        Waits.when(helper, () -> twoProducers(helper), 60,
                () -> "both stations and the CPU should join the line", () -> {
                    DataNetwork line = CpuLine.line(helper);
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line, CpuLine.STICK, 8, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());

                    WorkOrder before = placed.created().order();
                    // The id is kept because after the reload the order must be looked up again in
                    // the CPU's book.
                    int id = before.id();
                    // Wait until the first step hands off.
                    Waits.when(helper, () -> before.steps().get(0).handing().isPresent(), 900,
                            () -> "a handoff should start, " + steps(before), () -> {
                                CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
                                // The CPU's absolute position is turned into a test-relative one,
                                // the form the reload call takes.
                                BlockPos cpuRel = cpu.getBlockPos().subtract(helper.absolutePos(BlockPos.ZERO));
                                // The CPU is reloaded together with both stations, so every side
                                // of the hand-off is restored.
                                CpuBlockEntity loaded = (CpuBlockEntity) PersistGameTests.reload(helper, cpuRel);
                                PersistGameTests.reload(helper, CpuLine.STATION);
                                PersistGameTests.reload(helper, STATION_B);

                                // The order is fetched by id from the reloaded CPU's book; the
                                // object held in before is not the one checked from here on.
                                WorkOrder order = loaded.book().order(id);
                                helper.assertTrue(order != null, "the order should survive the reload");
                                Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 1300,
                                        () -> "the order should finish, " + steps(order), () -> {
                                            // Nothing is left in storage.
                                            long planks = CpuLine.warehouse(helper).available(CpuLine.PLANKS);
                                            // No planks may remain in storage after the order
                                            // finishes, whether or not they passed through it on
                                            // the way.
                                            helper.assertTrue(planks == 0,
                                                    "no planks should be left over in storage, has " + planks);
                                            // The test ends once exactly 8 sticks are in the
                                            // warehouse.
                                            putAway(helper, 8);
                                        });
                            });
                });
    }
}
