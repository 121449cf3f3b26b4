/*
 * Game tests for item packets sent over a data line with DataPackets.send, and for the blocks that
 * take them in through packet inlets. The destinations covered are the packing station, the
 * terminal's output and input rows, a crafting station's inputs, a machine adapter feeding a
 * furnace, and a CPU order collecting its ingredients. One test checks that a field head exposes
 * neither a packet inlet nor upkeep. Most tests build the shared line, wait 10 ticks for it to
 * settle, send a stack between relative positions, then poll with Waits.when until the destination
 * shows the expected counts.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlock;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.data.packet.PacketInlets;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Packets on the data line and the blocks that take them in.
 */
public final class PacketInletGameTests {
    /**
     * STATION, HEAD and ADAPTER sit at x 4, 5 and 6 on row z 3, directly under the ducts that line
     * lays at y 2. FURNACE sits at x 7, just east of the adapter.
     */
    private static final BlockPos ORIGIN = new BlockPos(2, 1, 2);
    private static final BlockPos STATION = new BlockPos(4, 1, 3);
    private static final BlockPos HEAD = new BlockPos(5, 1, 3);
    private static final BlockPos ADAPTER = new BlockPos(6, 1, 3);
    private static final BlockPos FURNACE = new BlockPos(7, 1, 3);

    private PacketInletGameTests() {
    }

    /** A warehouse with a data duct running over the station, head and adapter tiles. */
    private static MiniWarehouse line(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).withTerminal();
        // Lays three ducts, at (4,2,3), (5,2,3) and (6,2,3), one above each tile a test may fill.
        for (int x = 4; x <= 6; x++) {
            TerminalWiring.dataDuct(helper, new BlockPos(x, 2, 3));
        }
        return warehouse;
    }

    /**
     * Converts both relative positions to absolute ones. If DataPackets.send returns an empty
     * Optional, the test fails at once with an AssertionError rather than waiting out its timeout.
     */
    private static Delivery send(GameTestHelper helper, BlockPos from, BlockPos to, ItemStack stack) {
        return DataPackets.send(helper.getLevel(), helper.absolutePos(from), helper.absolutePos(to), stack)
                .orElseThrow(() -> new AssertionError("the send should start"));
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void packetsIntoPackingStation(GameTestHelper helper) {
        MiniWarehouse warehouse = line(helper);
        helper.runAfterDelay(10, () -> {
            Delivery delivery = send(helper, warehouse.terminalPos(), warehouse.packingPos(),
                    new ItemStack(Items.COBBLESTONE, 16));
            // Passes only when all 16 cobblestone reach the rack and the packing station buffer is
            // empty again. The delivery's text is added to the failure message.
            Waits.when(helper, () -> warehouse.rackCount(Items.COBBLESTONE) == 16, 350,
                    () -> "a shuttle should put the 16 cobblestone away, rack has "
                            + warehouse.rackCount(Items.COBBLESTONE) + ", " + delivery,
                    () -> {
                        helper.assertTrue(helper.getBlockEntity(warehouse.packingPos(),
                                        PackingStationBlockEntity.class).isEmpty(),
                                "the To storage buffer is empty again");
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void packetsIntoTerminalOutput(GameTestHelper helper) {
        MiniWarehouse warehouse = line(helper);
        StationJobs.craftingStation(helper, STATION);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = warehouse.terminal();
            // A request for 4 sticks is opened before the send, so the arriving sticks have
            // something asking for them and should end in the output. This is the opposite of the
            // bread test.
            terminal.newRequest(helper.getLevel(), ItemKey.of(new ItemStack(Items.STICK)), 4);
            send(helper, STATION, warehouse.terminalPos(), new ItemStack(Items.STICK, 4));
            Waits.when(helper, () -> terminal.outputCount(Items.STICK) == 4, 100,
                    () -> "the sticks should land in the output, it has "
                            + terminal.outputCount(Items.STICK),
                    helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void packetsIntoTerminalInput(GameTestHelper helper) {
        // Nothing asks for the bread, so it goes through the Input row into the rack.
        MiniWarehouse warehouse = line(helper);
        StationJobs.craftingStation(helper, STATION);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = warehouse.terminal();
            send(helper, STATION, warehouse.terminalPos(), new ItemStack(Items.BREAD, 5));
            Waits.when(helper, () -> warehouse.rackCount(Items.BREAD) == 5, 350,
                    () -> "the bread should go through the Input row into the rack, rack has "
                            + warehouse.rackCount(Items.BREAD),
                    () -> {
                        // Besides all 5 bread reaching the rack, none of it may sit in the
                        // terminal's output.
                        helper.assertTrue(terminal.outputCount(Items.BREAD) == 0,
                                "nothing landed in the output");
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void packetsFeedCraftingStation(GameTestHelper helper) {
        // Full outputs keep the job from using up the planks.
        MiniWarehouse warehouse = line(helper);
        CraftingStationBlockEntity station = StationJobs.craftingStation(helper, STATION);
        StationJobs.sticksJob(station, 4);
        // Every output slot, counted through getSlots(), gets a full stack of 64 sticks, so the
        // wait can expect exactly 6 planks still in input slot 0.
        for (int slot = 0; slot < station.outputs().getSlots(); slot++) {
            station.outputs().setStackInSlot(slot, new ItemStack(Items.STICK, 64));
        }
        helper.runAfterDelay(10, () -> {
            send(helper, warehouse.terminalPos(), STATION, new ItemStack(Items.OAK_PLANKS, 6));
            // All 6 planks must be in the first input slot with the exact count. A partial or
            // split arrival keeps waiting until the 60-tick limit.
            Waits.when(helper, () -> station.inputs().getStackInSlot(0).getCount() == 6, 60,
                    () -> "the planks should reach the station, inputs "
                            + station.inputs().getStackInSlot(0),
                    helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void headIsNotOnTheDataLine(GameTestHelper helper) {
        line(helper);
        // The head is placed after line, so it sits under the middle duct at x 5 and is touched by
        // the data line.
        helper.setBlock(HEAD, ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
        helper.runAfterDelay(5, () -> {
            BlockPos head = helper.absolutePos(HEAD);
            // Every one of the six directions must give neither a packet inlet handler nor the
            // UPKEEP capability.
            for (Direction side : Direction.values()) {
                helper.assertTrue(PacketInlets.handler(helper.getLevel(), head, side) == null,
                        "the head has no packet inlet on " + side);
                helper.assertTrue(helper.getLevel().getCapability(ServusFoundationCapabilities.UPKEEP,
                                head, side) == null, "the head has no upkeep on " + side);
            }
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void adapterStillTakesPackets(GameTestHelper helper) {
        // The adapter passes a packet on into the furnace's input slot.
        MiniWarehouse warehouse = line(helper);
        // The furnace faces south and the adapter faces east, toward the furnace at x 7, so the
        // adapter can pass packets into it.
        helper.setBlock(FURNACE, Blocks.FURNACE.defaultBlockState()
                .setValue(FurnaceBlock.FACING, Direction.SOUTH));
        helper.setBlock(ADAPTER, AdapterContent.BLOCK.get().defaultBlockState()
                .setValue(MachineAdapterBlock.FACING, Direction.EAST));
        AbstractFurnaceBlockEntity furnace =
                helper.getBlockEntity(FURNACE, AbstractFurnaceBlockEntity.class);
        helper.runAfterDelay(10, () -> {
            send(helper, warehouse.terminalPos(), ADAPTER, new ItemStack(Items.COBBLESTONE, 4));
            // Passes only once furnace slot 0 holds cobblestone with a count of exactly 4.
            Waits.when(helper, () -> furnace.getItem(0).is(Items.COBBLESTONE)
                            && furnace.getItem(0).getCount() == 4, 60,
                    () -> "the cobblestone should reach the furnace, it has " + furnace.getItem(0),
                    helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 1200)
    public static void cpuCollectsThroughInlet(GameTestHelper helper) {
        // The CPU order collects its planks through a packet inlet.
        CpuLine.setup(helper, true);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);
        // Waits up to 60 ticks for exactly one CPU to show on the line before placing an order.
        Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(), CpuLine.line(helper)).size() == 1,
                60, () -> "the CPU should be on the line", () -> {
                    // Asks for 8 of CpuLine.STICK. If the order is refused, the refusal is
                    // reported.
                    CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), CpuLine.line(helper),
                            CpuLine.STICK, 8, 0);
                    helper.assertTrue(placed.made(), "the order should be made, refused "
                            + placed.refusal());
                    WorkOrder order = placed.created().order();
                    // The order must reach DONE and the warehouse must show exactly 8 sticks
                    // available. A finished state alone is not enough.
                    Waits.when(helper, () -> order.state() == WorkOrder.State.DONE
                                    && CpuLine.warehouse(helper).available(CpuLine.STICK) == 8L, 1100,
                            () -> "the order should finish with 8 sticks in storage, state "
                                    + order.state() + ", stock "
                                    + CpuLine.warehouse(helper).available(CpuLine.STICK),
                            helper::succeed);
                });
    }
}
