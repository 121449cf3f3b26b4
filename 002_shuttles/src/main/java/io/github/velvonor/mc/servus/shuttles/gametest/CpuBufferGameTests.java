/*
 * Game tests for a crafting CPU's item buffer and for where crafted items end up. Each test builds
 * a line or a bare CPU box, drives it through orders, terminal requests, block breaks or a reload,
 * and then checks the results. It checks order states, buffer contents, warehouse stock, item
 * counts at the terminal and item entities lying in the world. Later steps run as continuations
 * nested inside Waits.when, CpuLine.whenBuffered or runAfterDelay, so each check runs only after
 * the earlier condition has held. The shared helper droppedNear counts dropped items of one kind
 * in a box around a block.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Holds only static test methods; the private constructor below keeps it from being instantiated.
 */
public final class CpuBufferGameTests {
    private CpuBufferGameTests() {
    }

    /**
     * The two waits inside are given limits of 60 and 1200, which sum to 1260 and stay under this
     * 1400-tick timeout.
     */
    @ServusGameTest(timeoutTicks = 1400)
    public static void bufferedPlanksNotForOthers(GameTestHelper helper) {
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 6, 1);
        // Waits.when takes a condition, a limit, a message supplier and a continuation, so the
        // failure text is built only when it is needed.
        Waits.when(helper, () -> CpuLine.lineReady(helper), 60, () -> "the station and the CPU should join the line", () -> {
            OrderBook book = cpu.book();
            // create returns a Created whose order() can be null, which is why the next line
            // asserts it before use.
            WorkOrder order = book.create(CpuLine.CRAFTING_TABLE, 1, 0).order();
            helper.assertTrue(order != null, "the crafting table order should be made");
            // Everything below runs through CpuLine.whenBuffered for this order and PLANKS, so the
            // checks start only with the first order's planks in the CPU buffer.
            CpuLine.whenBuffered(helper, cpu, order, CpuLine.PLANKS, () -> {
                // A preview for 4 sticks must take no planks from stock, because planks held for
                // one order are not counted as stock for others.
                OrderBook.Preview preview = book.preview(CpuLine.STICK, 4);
                helper.assertTrue(preview.fromStock().getOrDefault(CpuLine.PLANKS, 0) == 0,
                        "the buffered planks are no stock for others: " + preview.fromStock());
                // The second order is still made, but it reserves no planks and waits in BLOCKED;
                // made() is checked first so that order() is read only for a created order.
                OrderBook.Created blocked = book.create(CpuLine.STICK, 4, 0);
                helper.assertTrue(blocked.made()
                                && blocked.order().reserved().getOrDefault(CpuLine.PLANKS, 0) == 0
                                && blocked.order().state() == WorkOrder.State.BLOCKED,
                        "the second order misses planks: " + blocked.order().state());
                // The buffer is keyed by order id, and the first order must still hold exactly its
                // 4 planks after the competing order was created.
                helper.assertTrue(cpu.buffer().held(order.id(), CpuLine.PLANKS) == 4,
                        "the first order keeps its 4 planks, has " + cpu.buffer().held(order.id(), CpuLine.PLANKS));
                // Cancelling the blocked stick order leaves only the crafting table order open
                // while the test waits for it to finish.
                book.cancel(blocked.order().id());
                Waits.when(helper, () -> order.state() == WorkOrder.State.DONE, 1200,
                        () -> "the crafting table should be made", helper::succeed);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 1400)
    public static void cancelSendsBufferToStorage(GameTestHelper helper) {
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 6, 1);
        Waits.when(helper, () -> CpuLine.lineReady(helper), 60, () -> "the station and the CPU should join the line", () -> {
            WorkOrder order = cpu.book().create(CpuLine.CRAFTING_TABLE, 1, 0).order();
            CpuLine.whenBuffered(helper, cpu, order, CpuLine.PLANKS, () -> {
                // cancelling returns the buffer to storage
                helper.assertTrue(cpu.book().cancel(order.id()), "the order can be cancelled");
                // Both parts must hold together: 4 planks back in the warehouse and no buffer use
                // left, so items that are counted in storage but still booked in the buffer fail
                // the test.
                Waits.when(helper, () -> CpuLine.warehouse(helper).available(CpuLine.PLANKS) == 4
                                && cpu.bufferUsed() == 0, 600,
                        () -> "the 4 planks should be put away, warehouse has "
                                + CpuLine.warehouse(helper).available(CpuLine.PLANKS)
                                + ", buffer " + cpu.buffer(), helper::succeed);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 1400)
    public static void unformPutsBufferAway(GameTestHelper helper) {
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 6, 1);
        Waits.when(helper, () -> CpuLine.lineReady(helper), 60, () -> "the station and the CPU should join the line", () -> {
            WorkOrder order = cpu.book().create(CpuLine.CRAFTING_TABLE, 1, 0).order();
            CpuLine.whenBuffered(helper, cpu, order, CpuLine.PLANKS, () -> {
                // break a Buffer block: the CPU unforms, the order is cancelled, the items return
                BlockPos buffer = CpuLine.CPU_A.offset(1, 1, 0);
                // The broken position is asserted to be a Buffer block first, so the test really
                // covers losing a buffer and not a CPU block.
                helper.assertTrue(helper.getBlockState(buffer).is(ServusShuttlesBlocks.CPU_BUFFER.get()),
                        "a Buffer block is broken");
                helper.setBlock(buffer, Blocks.AIR.defaultBlockState());
                // These checks run right after setBlock with no delay, so unforming and cancelling
                // must happen while the block is removed, not on a later tick.
                helper.assertTrue(!helper.getBlockState(CpuLine.CPU_A).getValue(CpuBlock.FORMED),
                        "the CPU unforms");
                helper.assertTrue(order.state() == WorkOrder.State.CANCELLED, "the order is cancelled");
                Waits.when(helper, () -> CpuLine.warehouse(helper).available(CpuLine.PLANKS) == 4, 600,
                        () -> "the 4 planks should be put away, warehouse has "
                                + CpuLine.warehouse(helper).available(CpuLine.PLANKS), () -> {
                            // Once the planks are back in storage, none may lie within 3 blocks of
                            // the CPU, which shows that they were routed and not dropped.
                            helper.assertTrue(droppedNear(helper, CpuLine.CPU_A, 3, Items.OAK_PLANKS) == 0,
                                    "no planks dropped at the CPU");
                            helper.succeed();
                        });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 1400)
    public static void unformFullPackingStationDrops(GameTestHelper helper) {
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 6, 1);
        Waits.when(helper, () -> CpuLine.lineReady(helper), 60, () -> "the station and the CPU should join the line", () -> {
            WorkOrder order = cpu.book().create(CpuLine.CRAFTING_TABLE, 1, 0).order();
            CpuLine.whenBuffered(helper, cpu, order, CpuLine.PLANKS, () -> {
                // fill the Packing Station with something else, then unform the CPU
                PackingStationBlockEntity point = helper.getBlockEntity(CpuLine.ACCESS,
                        PackingStationBlockEntity.class);
                // Every slot of the Packing Station buffer is filled with 64 cobblestone, so it
                // has no room left for the returned planks.
                for (int slot = 0; slot < point.buffer().getSlots(); slot++) {
                    point.buffer().setStackInSlot(slot, new ItemStack(Items.COBBLESTONE, 64));
                }
                // Unlike the previous test, the removed block is not asserted to be a buffer; only
                // where the planks land is checked.
                helper.setBlock(CpuLine.CPU_A.offset(1, 1, 1), Blocks.AIR.defaultBlockState());
                // All 4 planks must appear as item entities within 2 blocks of the Packing
                // Station, and the failure message also reports the count at the CPU.
                Waits.when(helper, () -> droppedNear(helper, CpuLine.ACCESS, 2, Items.OAK_PLANKS) == 4, 100,
                        () -> "the 4 planks should drop beside the Packing Station, found "
                                + droppedNear(helper, CpuLine.ACCESS, 2, Items.OAK_PLANKS) + " there and "
                                + droppedNear(helper, CpuLine.CPU_A, 3, Items.OAK_PLANKS) + " at the CPU",
                        helper::succeed);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void unformWithoutPackingStationDrops(GameTestHelper helper) {
        TerminalWiring.dataDuct(helper, new BlockPos(5, 2, 2));
        // formSlotted builds a 2 x 2 x 2 box in which index x + 2z + 4y below 2 is a CPU block;
        // the block later broken at (1,1,1) has index 1 + 2 + 4 = 7, so it is a buffer.
        CpuBlockEntity cpu = CpuBuild.formSlotted(helper, CpuLine.CPU_A);
        // The second argument of expect matches the id that held is queried with in the inlet
        // test, and land then puts 4 planks into the buffer with no real order running.
        cpu.buffer().expect(1, 7, CpuLine.PLANKS, 4, 64);
        cpu.buffer().land(CpuLine.PLANKS, 4);
        BlockPos broken = CpuLine.CPU_A.offset(1, 1, 1);
        // After 5 ticks the buffer block is replaced with air, and the drop is checked on the same
        // tick within 1 block of it.
        helper.runAfterDelay(5, () -> {
            helper.setBlock(broken, Blocks.AIR.defaultBlockState());
            helper.assertTrue(droppedNear(helper, broken, 1, Items.OAK_PLANKS) == 4,
                    "the 4 planks drop at the broken block, found "
                            + droppedNear(helper, broken, 1, Items.OAK_PLANKS));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void inletRefusesHopper(GameTestHelper helper) {
        CpuBlockEntity cpu = CpuBuild.formSlotted(helper, CpuLine.CPU_A);
        cpu.buffer().expect(1, 7, CpuLine.PLANKS, 4, 64);
        // The hopper sits on top of the CPU block at (0,1,0), which has index 0 + 0 + 4 = 4 in the
        // slotted layout, so it is a buffer; a default hopper faces down into it.
        BlockPos hopperPos = CpuLine.CPU_A.offset(0, 2, 0);
        helper.setBlock(hopperPos, Blocks.HOPPER.defaultBlockState());
        HopperBlockEntity hopper = helper.getBlockEntity(hopperPos, HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.OAK_PLANKS, 4));
        var absUp = helper.absolutePos(CpuLine.CPU_A.offset(0, 1, 0));
        // The UP face must expose no item handler, so the hopper has nothing to push into, while a
        // packet inlet is still offered on the same face.
        helper.assertTrue(helper.getLevel().getCapability(Capabilities.Item.BLOCK, absUp, Direction.UP) == null,
                "a CPU block has no item capability");
        helper.assertTrue(helper.getLevel().getCapability(ServusFoundationCapabilities.PACKET_INLET, absUp,
                Direction.UP) != null, "a formed CPU block has a packet inlet");
        // After 40 ticks the hopper must still hold all 4 planks and order 7 must hold none.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(hopper.getItem(0).getCount() == 4, "the hopper keeps its planks");
            helper.assertTrue(cpu.buffer().held(7, CpuLine.PLANKS) == 0, "nothing reached the buffer");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void summaryShowsBuffer(GameTestHelper helper) {
        CpuLine.setup(helper, false);
        CpuBlockEntity cpu = CpuBuild.formSlotted(helper, CpuLine.CPU_A);
        helper.runAfterDelay(10, () -> {
            // Three stick orders of 8 are made on a box with two CPU blocks, so one of them has to
            // wait.
            for (int i = 0; i < 3; i++) {
                helper.assertTrue(cpu.book().create(CpuLine.STICK, 8, 0).made(),
                        "order " + i + " should be made");
            }
            // Orders 1 to 3 each expect 4 planks, and landing 12 (3 x 4) fills all three
            // expectations.
            cpu.buffer().expect(1, 1, CpuLine.PLANKS, 4, 64);
            cpu.buffer().expect(2, 2, CpuLine.PLANKS, 4, 64);
            cpu.buffer().expect(3, 3, CpuLine.PLANKS, 4, 64);
            cpu.buffer().land(CpuLine.PLANKS, 12);
            Component summary = cpu.summary();
            // The arguments 2, 2, 1, 3 and 6 match the box: 2 of its 2 CPU blocks busy, 1 order
            // waiting, and 3 planks stacks held across the 6 buffer blocks (8 blocks minus 2 CPU
            // blocks).
            helper.assertTrue(summary.getContents() instanceof TranslatableContents contents
                            && Arrays.equals(contents.getArgs(), new Object[]{2, 2, 1, 3, 6}),
                    "summary should say 2 of 2 in use, 1 waiting and 3 of 6 buffer stacks, got " + summary.getString());
            helper.succeed();
        });
    }

    /// A direct request for sticks is crafted by a CPU and sent straight to the
    /// terminal — the Warehouse never holds one.
    @ServusGameTest(timeoutTicks = 1000)
    public static void sticksGoStraightToTerminal(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A one-element array lets the tick lambda keep the highest stick count the warehouse
        // network ever reported.
        int[] stockedSticks = {0};
        helper.onEachTick(() -> {
            var controller = helper.getBlockEntity(CpuLine.CONTROLLER, BlockEntity.class);
            // The controller is checked with instanceof, and network() is optional, so ticks with
            // no linked network record nothing.
            if (controller instanceof WarehouseControllerBlockEntity linked) {
                linked.network().ifPresent(network -> stockedSticks[0] = Math.max(stockedSticks[0],
                        (int) network.available(CpuLine.STICK)));
            }
        });
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            // The request goes through a StorageTerminalMenu opened with the mock player's
            // inventory, as a player request would.
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(CpuLine.STICK, 8);
            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            WorkOrder order = cpu.book().orders().get(0);
            // deliverTo holds the absolute position of the terminal, so the expected value is
            // converted with absolutePos.
            helper.assertTrue(helper.absolutePos(TerminalWiring.terminalPos(CpuLine.ACCESS)).equals(order.deliverTo()),
                    "the order should remember the terminal, got " + order.deliverTo());
            // The wait needs all 8 sticks at the terminal and no order still open, so the checks
            // below run only after the work is finished.
            Waits.when(helper, () -> terminal.outputCount(Items.STICK) == 8
                            && cpu.book().orders().stream().noneMatch(WorkOrder::open), 900,
                    () -> "eight sticks should reach the terminal, had " + terminal.outputCount(Items.STICK),
                    () -> {
                        // A peak of 0 over every tick means no stick ever entered storage on its
                        // way to the terminal.
                        helper.assertTrue(stockedSticks[0] == 0,
                                "no stick should ever be in the warehouse, saw " + stockedSticks[0]);
                        helper.assertTrue(order.directSent() == 8, "all eight sent directly, got " + order.directSent());
                        helper.assertTrue(menu.stock().requests().isEmpty(),
                                "the request should be done: " + menu.stock().requests());
                        helper.succeed();
                    });
        });
    }

    /// The CPU crafts four sticks but only two were asked for. Two land at the terminal,
    /// two follow into storage.
    @ServusGameTest(timeoutTicks = 1000)
    public static void surplusIsPutAway(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(CpuLine.STICK, 2);
            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            // Success needs 2 sticks at the terminal, 2 in the warehouse and no open order at the
            // same time, so surplus left in the buffer fails the test.
            Waits.when(helper, () -> terminal.outputCount(Items.STICK) == 2
                            && CpuLine.warehouse(helper).available(CpuLine.STICK) == 2
                            && cpu.book().orders().stream().noneMatch(WorkOrder::open), 900,
                    () -> "two sticks at the terminal and two in storage, had "
                            + terminal.outputCount(Items.STICK) + " and "
                            + CpuLine.warehouse(helper).available(CpuLine.STICK),
                    () -> {
                        helper.assertTrue(terminal.outputCount(Items.STICK) == 2,
                                "the terminal gets only what it asked for");
                        helper.succeed();
                    });
        });
    }

    /// Logs become planks, which pass through storage; the sticks made from them go
    /// straight to the terminal and never into the Warehouse.
    @ServusGameTest(timeoutTicks = 1400)
    public static void chainDeliversOnlyFinal(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        PatternStorageBlockEntity patterns = helper.getBlockEntity(CpuLine.PATTERNS, PatternStorageBlockEntity.class);
        // Pattern slot 1 gets the planks recipe, so sticks can be made from logs through an
        // intermediate craft.
        patterns.set(1, StationJobs.planks());
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_LOG, 2);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // seen[0] and seen[1] hold the highest counts of planks and sticks in the network over all
        // ticks.
        int[] seen = {0, 0}; // peak planks, peak sticks
        helper.onEachTick(() -> {
            var controller = helper.getBlockEntity(CpuLine.CONTROLLER, BlockEntity.class);
            if (controller instanceof WarehouseControllerBlockEntity linked) {
                linked.network().ifPresent(network -> {
                    seen[0] = Math.max(seen[0], (int) network.available(CpuLine.PLANKS));
                    seen[1] = Math.max(seen[1], (int) network.available(CpuLine.STICK));
                });
            }
        });
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(CpuLine.STICK, 8);
            CpuLine.cpu(helper, CpuLine.CPU_A);
            Waits.when(helper, () -> terminal.outputCount(Items.STICK) == 8, 1300,
                    () -> "eight sticks should reach the terminal, had " + terminal.outputCount(Items.STICK),
                    () -> {
                        // Planks must show up in storage at least once, while sticks never may,
                        // and the terminal must receive no planks.
                        helper.assertTrue(seen[0] > 0, "the planks should pass through storage");
                        helper.assertTrue(seen[1] == 0, "no stick should be in the warehouse, saw " + seen[1]);
                        helper.assertTrue(terminal.outputCount(Items.OAK_PLANKS) == 0, "no planks at the terminal");
                        helper.succeed();
                    });
        });
    }

    /// An order's delivery target must survive a reload.
    @ServusGameTest(timeoutTicks = 200)
    public static void deliverToSaved(GameTestHelper helper) {
        CpuLine.setup(helper, true);
        CpuLine.stock(helper, CpuLine.RACK_A, Items.OAK_PLANKS, 10);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, CpuLine.ACCESS);
            new StorageTerminalMenu(1, player.getInventory(), terminal).request(CpuLine.STICK, 8);
            CpuBlockEntity cpu = CpuLine.cpu(helper, CpuLine.CPU_A);
            int id = cpu.book().orders().get(0).id();
            // getBlockPos is absolute, so subtracting absolutePos(ZERO) gives the test-relative
            // position that reload is passed.
            CpuBlockEntity loaded = (CpuBlockEntity) PersistGameTests.reload(helper, cpu.getBlockPos()
                    .subtract(helper.absolutePos(BlockPos.ZERO)));
            // The order is looked up by its saved id on the reloaded entity, and the null check
            // comes first so a lost order fails with the message.
            WorkOrder order = loaded.book().order(id);
            helper.assertTrue(order != null
                            && helper.absolutePos(TerminalWiring.terminalPos(CpuLine.ACCESS)).equals(order.deliverTo()),
                    "the order should still name the terminal after a reload");
            helper.succeed();
        });
    }

    // helpers

    static int droppedNear(GameTestHelper helper, BlockPos cpuPos, int radius, Item item) {
        // new AABB(origin) spans the one block at origin, and inflate grows it by radius on every
        // side; a radius of 1 covers 3 x 3 x 3 blocks.
        BlockPos origin = helper.absolutePos(cpuPos);
        AABB box = new AABB(origin).inflate(radius);
        int count = 0;
        for (var entity : helper.getLevel().getEntitiesOfClass(ItemEntity.class, box)) {
            // Stack counts are summed, so four entities of 1 plank and one entity of 4 planks both
            // give 4.
            if (entity.getItem().is(item)) {
                count += entity.getItem().getCount();
            }
        }
        return count;
    }
}
