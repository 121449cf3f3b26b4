/*
 * Game tests that build a small warehouse with a controller on rails, two east-facing racks, a
 * garage and an access terminal. They add a south-facing furnace, a machine adapter beside it, a
 * three-duct data line and a formed CPU cube, then check how the adapter serves the furnace. Every
 * test calls setup first. Most then poll ready() through Waits.when before placing or previewing a
 * CpuOrders request on the network found at LINE. Success is judged by polling the vanilla furnace
 * slots (0 input, 1 fuel, 2 output) and the order's state until a timeout.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlock;
import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlockEntity;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/**
 * A furnace's upkeep has a profile the adapter follows, and it turns the line's
 * orders by putting the warehouse's stock into the furnace.
 */
public final class AdapterOrderGameTests {
    /**
     * Positions are relative to the test structure; helper.absolutePos converts one wherever it is
     * compared with world data, such as an order step's producer.
     */
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
    private static final BlockPos COBBLE_RACK = new BlockPos(1, 0, 2);
    private static final BlockPos COAL_RACK = new BlockPos(1, 0, 3);
    private static final BlockPos GARAGE = new BlockPos(2, 0, 1);
    private static final BlockPos ADAPTER = new BlockPos(4, 1, 3);
    private static final BlockPos FURNACE = new BlockPos(5, 1, 3);
    private static final BlockPos CPU = new BlockPos(6, 1, 1);
    private static final BlockPos LINE = new BlockPos(4, 2, 3);
    /**
     * Key for the product that the smelting orders ask for.
     */
    private static final ItemKey STONE = ItemKey.of(new ItemStack(Items.STONE));

    private AdapterOrderGameTests() {}

    /**
     * The default material is 16 cobblestone, which smelts into the STONE the orders request.
     */
    private static void setup(GameTestHelper helper) {
        setup(helper, new ItemStack(Items.COBBLESTONE, 16));
    }

    /**
     * The material goes into COBBLE_RACK, so tests that need another input, such as logs, pass it
     * here. The coal rack always gets 32 coal, which supplies the furnace's fuel upkeep.
     */
    private static void setup(GameTestHelper helper, ItemStack material) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        for (BlockPos rail : List.of(CONTROLLER.below(), ACCESS.below())) {
            WarehouseFixtures.rail(helper, rail);
        }
        for (BlockPos pos : List.of(COBBLE_RACK, COAL_RACK)) {
            WarehouseFixtures.rack(helper, pos, Direction.EAST);
        }
        WarehouseFixtures.stock(helper, COBBLE_RACK, material);
        WarehouseFixtures.stock(helper, COAL_RACK, new ItemStack(Items.COAL, 32));
        WarehouseFixtures.garage(helper, GARAGE, Direction.NORTH, 1);
        TerminalWiring.place(helper, ACCESS);
        // The furnace is the adapter's east neighbour, so the adapter's EAST facing points at it.
        helper.setBlock(FURNACE, Blocks.FURNACE.defaultBlockState()
            .setValue(FurnaceBlock.FACING, Direction.SOUTH));
        helper.setBlock(ADAPTER, AdapterContent.BLOCK.get().defaultBlockState()
            .setValue(MachineAdapterBlock.FACING, Direction.EAST));
        // The data link: a bare line from the adapter to the CPU's socket wall.
        for (BlockPos pos : List.of(new BlockPos(3, 2, 3), LINE, new BlockPos(5, 2, 3))) {
            TerminalWiring.dataDuct(helper, pos);
        }
        // The cube is formed here, not just placed, because an unformed cube carries nothing onto
        // a network.
        CpuBuild.formCube(helper, CPU);
    }

    private static boolean ready(GameTestHelper helper) {
        return DataLines.ready(helper, LINE, 1);
    }

    private static DataNetwork line(GameTestHelper helper) {
        return DataLines.at(helper, LINE);
    }

    private static AbstractFurnaceBlockEntity furnace(GameTestHelper helper) {
        return helper.getBlockEntity(FURNACE, AbstractFurnaceBlockEntity.class);
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void adapterUpkeepFromWarehouse(GameTestHelper helper) {
        setup(helper);
        MachineAdapterBlockEntity adapter =
            helper.getBlockEntity(ADAPTER, MachineAdapterBlockEntity.class);
        // No order is placed in this test. The adapter alone must bring the fuel slot to 16 coal
        // from the warehouse within 500 ticks. Only then is its upkeep profile checked for coal at
        // level 16, and the failure text reports what the adapter expected.
        Waits.when(helper, () -> furnace(helper).getItem(1).is(Items.COAL)
                && furnace(helper).getItem(1).getCount() == 16, 500,
            () -> "the furnace should get 16 coal, has " + furnace(helper).getItem(1)
                + ", expected " + adapter.expected(), () -> {
            helper.assertTrue(adapter.upkeepItem().is(Items.COAL) && adapter.upkeepLevel() == 16,
                "coal at 16 from the profile");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 2400)
    public static void adapterSmeltsAnOrder(GameTestHelper helper) {
        setup(helper);
        // Orders are placed only after the adapter and CPU have joined the line, because the plan
        // must route the step to the adapter.
        Waits.when(helper, () -> ready(helper), 60,
            () -> "the adapter and the CPU should join the line", () -> {
                CpuOrders.Placed placed =
                    CpuOrders.create(helper.getLevel(), line(helper), STONE, 4, 0);
                helper.assertTrue(placed.made(), "the order should be made, refused "
                    + placed.refusal());
                WorkOrder order = placed.created().order();
                OrderStep step = order.steps().get(0);
                // Members report world positions, so the adapter's relative position is made
                // absolute before the comparison.
                helper.assertTrue(step.producer().equals(helper.absolutePos(ADAPTER)),
                    "the step runs on the adapter, got " + step.producer());
                // Coal must not appear among the step's inputs: fuel is handled as upkeep, so the
                // only input is the material being smelted.
                helper.assertTrue(step.inputs().size() == 1
                    && step.inputs().containsKey(ItemKey.of(new ItemStack(Items.COBBLESTONE))),
                    "the step needs cobblestone only, got " + step.inputs());
                // Stock to the furnace, coal for the heat, and out: the whole loop.
                Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 2300,
                    () -> "the order should finish, state " + order.state() + " "
                        + order.reason() + ", step " + step.state() + " " + step.reason()
                        + ", fed " + step.fed(ItemKey.of(new ItemStack(Items.COBBLESTONE)))
                        + ", collected " + step.collected(STONE)
                        + ", furnace " + furnace(helper).getItem(0) + " / "
                        + furnace(helper).getItem(1) + " / " + furnace(helper).getItem(2),
                    helper::succeed);
            });
    }

    @ServusGameTest(timeoutTicks = 2400)
    public static void adapterStepKeepsRunning(GameTestHelper helper) {
        setup(helper);
        // The fuel is already in.
        furnace(helper).setItem(1, new ItemStack(Items.COAL, 16));
        WarehouseControllerBlockEntity controller =
            helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class);
        Waits.when(helper, () -> ready(helper), 60,
            () -> "the adapter and the CPU should join the line", () -> {
                CpuOrders.Placed placed =
                    CpuOrders.create(helper.getLevel(), line(helper), STONE, 4, 0);
                helper.assertTrue(placed.made(), "the order should be made, refused "
                    + placed.refusal());
                // Energy is cut only once cobblestone has reached the input slot; cutting it
                // earlier would leave the furnace with nothing to smelt.
                Waits.when(helper,
                    () -> furnace(helper).getItem(0).is(Items.COBBLESTONE), 2000,
                    () -> "the cobblestone should reach the furnace, has "
                        + furnace(helper).getItem(0), () -> {
                        // Drain the warehouse, then wait for output: a running
                        // furnace keeps smelting with its own fuel and stock.
                        controller.setEnergy(0);
                        // The output count is captured when power is cut, so only smelting done
                        // afterwards counts. The collected check also passes if the adapter had
                        // already pulled stone out of slot 2, where the count might not rise.
                        int before = furnace(helper).getItem(2).getCount();
                        Waits.when(helper,
                            () -> furnace(helper).getItem(2).getCount() > before
                                || placed.created().order().steps().get(0)
                                    .collected(STONE) > 0, 400,
                            () -> "the furnace keeps smelting without warehouse power, output "
                                + furnace(helper).getItem(2), helper::succeed);
                    });
            });
    }

    /**
     * Used only by the preview test, as a second, west-facing stock location.
     */
    private static final BlockPos SECOND_RACK = new BlockPos(3, 0, 2);
    private static final ItemKey CHARCOAL =
        ItemKey.of(new ItemStack(Items.CHARCOAL));

    @ServusGameTest(timeoutTicks = 2400)
    public static void charcoalFromBirchOnly(GameTestHelper helper) {
        setup(helper, new ItemStack(Items.BIRCH_LOG, 8));
        // The wait also requires the preview to report nothing missing, which shows that the eight
        // birch logs in the rack are indexed before the order is placed.
        Waits.when(helper, () -> ready(helper)
                && CpuOrders.preview(helper.getLevel(), line(helper), CHARCOAL, 4)
                    .missing().isEmpty(), 100,
            () -> "the line and the indexed birch logs should be ready", () -> {
                CpuOrders.Placed placed =
                    CpuOrders.create(helper.getLevel(), line(helper), CHARCOAL, 4, 0);
                helper.assertTrue(placed.made(),
                    "the order should be made, refused " + placed.refusal());
                WorkOrder order = placed.created().order();
                // Only birch logs are stocked, so the plan must be a single smelting step fed by
                // birch and nothing else.
                helper.assertTrue(order.steps().size() == 1,
                    "one step, got " + order.steps().size());
                OrderStep step = order.steps().get(0);
                helper.assertTrue(step.inputs().keySet()
                        .equals(Set.of(ItemKey.of(new ItemStack(Items.BIRCH_LOG)))),
                    "the step should smelt birch logs, got " + step.inputs());
                // Rack to furnace, coal in, charcoal out.
                Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 2300,
                    () -> "the order should finish, state " + order.state() + " "
                        + order.reason() + ", step " + step.state() + " " + step.reason()
                        + ", collected " + step.collected(CHARCOAL),
                    helper::succeed);
            });
    }

    /**
     * No smelting happens here, only a preview, so 200 ticks suffice.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void charcoalPreviewSplitsLogs(GameTestHelper helper) {
        // The test stocks 6 oak logs in the main rack and 4 birch logs in SECOND_RACK, and
        // previews 10 charcoal. Each log smelts into one charcoal, so the plan must take all 6 oak
        // and all 4 birch from stock (6 + 4 = 10) and list 10 charcoal to craft.
        setup(helper, new ItemStack(Items.OAK_LOG, 6));
        WarehouseFixtures.rack(helper, SECOND_RACK, Direction.WEST);
        WarehouseFixtures.stock(helper, SECOND_RACK, new ItemStack(Items.BIRCH_LOG, 4));
        Waits.when(helper, () -> ready(helper), 60,
            () -> "the adapter and the CPU should join the line", () ->
                Waits.when(helper, () -> CpuOrders.preview(helper.getLevel(), line(helper),
                        CHARCOAL, 10).missing().isEmpty(), 100,
                    () -> "nothing should be missing, got "
                        + CpuOrders.preview(helper.getLevel(), line(helper), CHARCOAL, 10),
                    () -> {
                        // The preview is computed again after the wait, and the assertions run on
                        // this fresh result.
                        OrderBook.Preview preview =
                            CpuOrders.preview(helper.getLevel(), line(helper), CHARCOAL, 10);
                        helper.assertTrue(preview.fromStock()
                                .getOrDefault(ItemKey.of(new ItemStack(Items.OAK_LOG)), 0) == 6
                            && preview.fromStock()
                                .getOrDefault(ItemKey.of(new ItemStack(Items.BIRCH_LOG)), 0) == 4,
                            "6 oak and 4 birch logs from stock, got " + preview.fromStock());
                        helper.assertTrue(preview.toCraft().getOrDefault(CHARCOAL, 0) == 10,
                            "10 charcoal to craft, got " + preview.toCraft());
                        helper.succeed();
                    }));
    }
}
