/*
 * Game tests that build small warehouse layouts and check how inbound and outbound stations
 * behave, asserting on block entities and dropped items after scheduled delays. Each test places
 * blocks through the WarehouseFixtures, TerminalWiring and MiniWarehouse helpers at fixed
 * positions declared at the end of the class. The tests then wait with runAfterDelay or
 * Waits.when. Checks are nested in callbacks, so a later check runs only after the earlier
 * assertions in the chain have passed, and helper.succeed() is called only in the innermost
 * callback. Inbound tests share stationSetup; outbound tests share outboundSetup and outboundRack.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.InboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.zone.PutAwayPlan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Inbound and outbound stations: stock refusal, docking, menu intake and the buffer contract. */
public final class StationGameTests {

    /** Controller, inbound station facing north and a rail below it; no storage is attached. */
    private static InboundStationBlockEntity stationSetup(GameTestHelper helper) {
        // The controller sits one block west of the station and the chest one block east (x 9, 10
        // and 11 on the same row), so any container in those tests is a direct neighbour.
        WarehouseFixtures.controller(helper, ST_CONTROLLER);
        WarehouseFixtures.inbound(helper, ST_STATION, Direction.NORTH);
        TerminalWiring.railUnder(helper, ST_STATION);
        // The station is fetched only after the controller, the station and the rail are all
        // placed, so callers get it already surrounded by its wiring.
        return helper.getBlockEntity(ST_STATION, InboundStationBlockEntity.class);
    }

    /**
     * Any container beside or within the inbound station is not warehouse stock.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void chestOnStationIsNotStock(GameTestHelper helper) {
        var station = stationSetup(helper);
        // The chest is placed at ST_CHEST, the station's east neighbour, and given 30 bread
        // directly in slot 0.
        helper.setBlock(ST_CHEST, Blocks.CHEST.defaultBlockState());
        var chest = helper.getBlockEntity(ST_CHEST, ChestBlockEntity.class);
        chest.setItem(0, new ItemStack(Items.BREAD, 30));

        // The key is built once from a single bread stack and reused for the index lookup after
        // both delays.
        var bread = ItemKey.of(new ItemStack(Items.BREAD));
        // Five ticks pass before the insert and fifteen more before the checks, giving the network
        // 20 ticks in total to index and to try a put-away.
        helper.runAfterDelay(5, () -> {
            // The false flag makes this a real insert rather than a simulated one, so ten bread
            // actually enter the buffer.
            Transfer.insertItem(station.intake(), new ItemStack(Items.BREAD, 10), false);
            helper.runAfterDelay(15, () -> {
                var controller = helper.getBlockEntity(ST_CONTROLLER, WarehouseControllerBlockEntity.class);
                // orElseThrow makes the test fail with an exception if the controller still has no
                // network after 20 ticks.
                var network = controller.network().orElseThrow();
                // Forty bread sit in or beside the station (30 in the chest, 10 in the buffer),
                // and the index must count none of them.
                helper.assertTrue(network.index().count(bread) == 0,
                        "bread beside or inside the station must not be indexed");
                helper.assertTrue(!station.isEmpty(),
                        "with no storage the bread waits in the buffer");
                // Both the bread staying in the buffer and the exact reason NO_STORAGE are
                // required; a different blocked reason fails the test.
                helper.assertTrue(station.blockedReason() == PutAwayPlan.Reason.NO_STORAGE,
                        "reason should be no storage");
                helper.succeed();
            });
        });
    }

    /** Rails around a station dock towards it; a carrot dismantles it including the buffer contents. */
    @ServusGameTest(timeoutTicks = 100)
    public static void stationDocksAndDismantles(GameTestHelper helper) {
        // Stone goes under each of the four horizontal neighbours, so every rail position has a
        // solid block beneath it.
        for (var direction : Direction.Plane.HORIZONTAL) {
            helper.setBlock(DK_STATION.relative(direction).below(), Blocks.STONE.defaultBlockState());
        }
        WarehouseFixtures.inbound(helper, DK_STATION, Direction.NORTH);
        // four rails around the station
        for (var direction : Direction.Plane.HORIZONTAL) {
            // Rails are placed after the station on all four sides, including its north-facing
            // front.
            WarehouseFixtures.rail(helper, DK_STATION.relative(direction));
        }
        var station = helper.getBlockEntity(DK_STATION, InboundStationBlockEntity.class);
        // with nowhere to stow it the bread stays in the buffer and drops on dismantling
        Transfer.insertItem(station.intake(), new ItemStack(Items.BREAD, 10), false);
        helper.runAfterDelay(2, () -> {
            for (var direction : Direction.Plane.HORIZONTAL) {
                var rail = helper.getBlockState(DK_STATION.relative(direction));
                // For the rail on a given side, the dock property towards the opposite direction
                // must be true; for example, the rail north of the station must dock towards the
                // south.
                helper.assertTrue(rail.getValue(RailBlock.dock(direction.getOpposite())),
                        "rail " + direction + " of the station should dock towards it");
            }
            var player = helper.makeMockPlayer(GameType.SURVIVAL);
            player.setShiftKeyDown(true);
            // A sneaking survival mock player uses the carrot on the station's top face.
            GameTestSteps.useCarrot(helper, player, DK_STATION, Direction.UP);
            helper.runAfterDelay(2, () -> {
                helper.assertBlockPresent(Blocks.AIR, DK_STATION);
                // Both drops are searched within 2.0 blocks of the removed station: the station
                // item itself and the bread from its buffer.
                helper.assertItemEntityPresent(
                        ServusShuttlesItems.INBOUND_STATION.get(), DK_STATION, 2.0);
                helper.assertItemEntityPresent(Items.BREAD, DK_STATION, 2.0);
                helper.succeed();
            });
        });
    }

    /**
     * The menu feeds the buffer by shift click, and its state reports the online warehouse, the
     * idle buffer and why a stack is blocked.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void stationMenuFeedsBuffer(GameTestHelper helper) {
        var station = stationSetup(helper);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(5, () -> {
            // The menu is built directly with container id 1 and the player's inventory, after a
            // 5-tick wait, so its state already reflects the network.
            var menu = new InboundStationMenu(1, player.getInventory(), station);
            helper.assertTrue(menu.state().online(), "the station should see an online warehouse");
            helper.assertTrue(menu.state().idle(), "an empty buffer reads idle");

            // Inventory slot 0 is the first hotbar slot.
            player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 20));
            // shift click moves the whole stack into the buffer
            menu.quickMoveStack(player, menu.inventoryStart() + 27);

            // All 20 cobblestone must land together in buffer slot 0, and the player's slot must
            // be empty afterwards.
            helper.assertTrue(station.buffer().getStackInSlot(0).getCount() == 20
                            && station.buffer().getStackInSlot(0).is(Items.COBBLESTONE),
                    "shift click should move the cobblestone into the buffer");
            helper.assertTrue(player.getInventory().getItem(0).isEmpty(),
                    "the inventory slot should be empty");

            // the mover cannot stow it: no storage is attached in this network
            helper.runAfterDelay(10, () -> {
                // Both conditions must hold: a non-empty blocked reason and cobblestone as the
                // blocked stack; the whole state goes into the message to help with debugging.
                helper.assertTrue(!menu.state().blockedReason().isEmpty()
                        && menu.state().blockedStack().is(Items.COBBLESTONE),
                        "cobblestone has no storage and the state should say so: " + menu.state());
                helper.succeed();
            });
        });
    }

    // ---- outbound feeding -----

    private static OutboundStationBlockEntity outboundSetup(GameTestHelper helper) {
        // The station at (3, 1, 5) faces west and sits one block east and one block south of the
        // warehouse origin.
        MiniWarehouse.build(helper, OS_ORIGIN);
        return WarehouseFixtures.outbound(helper, OS_STATION, Direction.WEST);
    }

    private static HeavyRackBlockEntity outboundRack(GameTestHelper helper) {
        // The rack is the block north of OS_ORIGIN, inside the mini warehouse, and is where the
        // stock for the outbound tests is placed.
        return helper.getBlockEntity(OS_ORIGIN.north(), HeavyRackBlockEntity.class);
    }

    /** Filling the keep list tops the buffer up from storage without anyone asking. */
    @ServusGameTest(timeoutTicks = 200)
    public static void outboundKeepsBufferStocked(GameTestHelper helper) {
        var station = outboundSetup(helper);
        var rack = outboundRack(helper);
        WarehouseFixtures.stock(helper, OS_ORIGIN.north(), new ItemStack(Items.STICK, 50));
        // Keep slot 0 asks for 16 sticks while the rack holds 50, so the station can reach its
        // target from stock.
        station.setKeep(0, new ItemStack(Items.STICK), 16);

        // The wait allows at most one outbound check interval plus one shuttle trip for the buffer
        // to reach exactly 16.
        Waits.when(helper,
                () -> station.bufferCount(ItemKey.of(new ItemStack(Items.STICK))) == 16,
                ShuttlesStatsManager.INSTANCE.outboundCheckInterval() + MiniWarehouse.TRIP_TICKS,
                () -> "16 sticks should be in the buffer, had "
                        + station.bufferCount(ItemKey.of(new ItemStack(Items.STICK))),
                () -> {
                    // 50 sticks minus the 16 moved into the buffer leaves 34.
                    helper.assertTrue(WarehouseFixtures.count(rack, Items.STICK) == 34,
                            "34 sticks should remain in the rack, had "
                                    + WarehouseFixtures.count(rack, Items.STICK));
                    // An empty short stack means the keep target was met in full.
                    helper.assertTrue(station.shortStack().isEmpty(), "nothing should be short");
                    helper.succeed();
                });
    }

    /**
     * After sticks are taken out through an output side, the keep cycle tops the buffer up again;
     * the output side accepts no input.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void outboundToppedUpAfterExtraction(GameTestHelper helper) {
        var station = outboundSetup(helper);
        var rack = outboundRack(helper);
        WarehouseFixtures.stock(helper, OS_ORIGIN.north(), new ItemStack(Items.STICK, 50));
        station.setKeep(0, new ItemStack(Items.STICK), 16);
        // The interval is read once and reused for both waits.
        var interval = ShuttlesStatsManager.INSTANCE.outboundCheckInterval();
        Waits.when(helper,
                () -> station.bufferCount(ItemKey.of(new ItemStack(Items.STICK))) == 16,
                interval + MiniWarehouse.TRIP_TICKS, () -> "16 sticks should be in the buffer first",
                () -> {
                    // For a west-facing station, the bottom is neither the front nor the back, so
                    // it starts off and exposes no handler.
                    helper.assertTrue(station.handlerFor(Direction.DOWN) == null, "the bottom is off by default");
                    helper.assertTrue(station.cycleFace(Direction.DOWN) == SideMode.PUSH,
                            "the first cycle turns the bottom to push");
                    helper.assertTrue(station.cycleFace(Direction.DOWN) == SideMode.OUTPUT,
                            "the second cycle turns the bottom to output");
                    // The handler is requested through the level at the absolute position and on
                    // the down face, the same way a neighbouring block would query it.
                    var bottom = ItemView.of(helper.getLevel()
                            .getCapability(Capabilities.Item.BLOCK, helper.absolutePos(OS_STATION), Direction.DOWN));
                    helper.assertTrue(bottom != null, "the extract side exposes a handler");
                    // Taking 5 from slot 0 drops the buffer from 16 to 11, below the keep target.
                    helper.assertTrue(bottom.extractItem(0, 5, false).getCount() == 5, "5 sticks can be taken");
                    // The returned remainder must be all 3 cobblestone, which means the output
                    // side refused the whole stack.
                    helper.assertTrue(bottom.insertItem(1, new ItemStack(Items.COBBLESTONE, 3), false).getCount() == 3,
                            "nothing goes in");
                    // The second wait allows an interval plus 240 ticks for the buffer to refill
                    // from 11 to 16.
                    Waits.when(helper,
                            () -> station.bufferCount(ItemKey.of(new ItemStack(Items.STICK))) == 16,
                            interval + 240, () -> "the buffer should be topped up to 16, had "
                                    + station.bufferCount(ItemKey.of(new ItemStack(Items.STICK))),
                            () -> {
                                // 50 sticks minus the first 16 and the 5-stick refill leaves 29 in
                                // the rack.
                                helper.assertTrue(WarehouseFixtures.count(rack, Items.STICK) == 29,
                                        "29 sticks should remain in the rack, had "
                                                + WarehouseFixtures.count(rack, Items.STICK));
                                helper.succeed();
                            });
                });
    }

    /** A filled buffer is pushed into the chest beside the station. */
    @ServusGameTest(timeoutTicks = 100)
    public static void outboundPushesIntoFront(GameTestHelper helper) {
        var station = outboundSetup(helper);
        // OS_FRONT is the east neighbour, which is the back for a west-facing station;
        // outboundSideModes shows that the back defaults to push.
        helper.setBlock(OS_FRONT, Blocks.CHEST.defaultBlockState());
        // The ingots are written straight into buffer slot 0, so the test does not depend on a
        // shuttle delivery.
        station.buffer().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 8));
        // Twenty ticks are allowed for all 8 ingots to be pushed into the chest.
        helper.runAfterDelay(20, () -> {
            var chest = helper.getBlockEntity(OS_FRONT, ChestBlockEntity.class);
            helper.assertTrue(chest.countItem(Items.IRON_INGOT) == 8,
                    "the chest should hold the 8 ingots, had " + chest.countItem(Items.IRON_INGOT));
            helper.assertTrue(station.isEmpty(), "the buffer should be empty");
            helper.succeed();
        });
    }

    /**
     * Feeding a station sends a shuttle from the garage to bring the ingots from the rack into the
     * buffer; nothing arrives at once.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void feedOutboundByShuttle(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, FD_CONTROLLER);
        WarehouseFixtures.railRow(helper, 2, 7, 7);
        WarehouseFixtures.rack(helper, FD_RACK, Direction.NORTH);
        WarehouseFixtures.garage(helper, FD_GARAGE, Direction.SOUTH, 0);
        WarehouseFixtures.outbound(helper, FD_STATION, Direction.SOUTH);
        var rack = helper.getBlockEntity(FD_RACK, HeavyRackBlockEntity.class);
        // Ten ingots go straight into rack slot 0; the feed below asks for only 4 of them.
        rack.items().insertItem(0, new ItemStack(Items.IRON_INGOT, 10), false);
        var garage = helper.getBlockEntity(FD_GARAGE, ShuttleGarageBlockEntity.class);
        // The garage starts with one shuttle, the only carrier available for the feed.
        garage.addShuttle();
        var station = helper.getBlockEntity(FD_STATION, OutboundStationBlockEntity.class);
        var controller = helper.getBlockEntity(FD_CONTROLLER, WarehouseControllerBlockEntity.class);
        helper.runAfterDelay(10, () -> {
            var network = controller.network().orElseThrow();
            // An empty result means the network accepted the request rather than refusing it.
            var refused = network.feedStation(station, ItemKey.of(new ItemStack(Items.IRON_INGOT)), 4);
            helper.assertTrue(refused.isEmpty(), "the feed should go through, got " + refused);
            // This is checked right after the call, so the delivery must not complete
            // synchronously.
            helper.assertTrue(station.isEmpty(), "nothing arrives at once from a rack");
            helper.runAfterDelay(120, () -> {
                // After 120 ticks the buffer must hold exactly 4 ingots, not the full 10 from the
                // rack.
                helper.assertTrue(station.bufferCount(ItemKey.of(new ItemStack(Items.IRON_INGOT))) == 4,
                        "the shuttle should have brought 4 ingots, buffer has "
                                + station.bufferCount(ItemKey.of(new ItemStack(Items.IRON_INGOT))));
                helper.succeed();
            });
        });
    }

    /**
     * Outbound side options: the back defaults to push and lets neighbours extract, the front is
     * fixed off, other sides cycle off → push → output → off.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void outboundSideModes(GameTestHelper helper) {
        var station = outboundSetup(helper);
        // East is checked both ways: its mode is push, and relativeSide maps it to the back.
        helper.assertTrue(station.sideMode(Direction.EAST) == SideMode.PUSH,
                "the back starts as push");
        helper.assertTrue(station.relativeSide(Direction.EAST) == RelativeSide.BACK,
                "east is the back of a station facing west");
        helper.assertTrue(station.handlerFor(Direction.EAST) != null, "a push side also lets neighbours extract");

        // For the west-facing front, cycling returns DISABLED and leaves the mode off.
        helper.assertTrue(station.sideMode(Direction.WEST) == SideMode.DISABLED
                        && station.cycleFace(Direction.WEST) == SideMode.DISABLED,
                "the front is fixed off");

        helper.assertTrue(station.sideMode(Direction.UP) == SideMode.DISABLED
                        && station.handlerFor(Direction.UP) == null,
                "other sides start off");
        // Three cycles bring the top through push and output back to off, and the handler appears
        // only while the side is not off.
        helper.assertTrue(station.cycleFace(Direction.UP) == SideMode.PUSH, "off cycles to push");
        helper.assertTrue(station.cycleFace(Direction.UP) == SideMode.OUTPUT, "push cycles to output");
        helper.assertTrue(station.handlerFor(Direction.UP) != null, "an output side exposes the buffer");
        helper.assertTrue(station.cycleFace(Direction.UP) == SideMode.DISABLED, "output cycles to off");
        helper.assertTrue(station.handlerFor(Direction.UP) == null, "an off side exposes nothing");

        // stored settings are clamped to the supported modes
        station.sideConfig().set(RelativeSide.TOP, SideMode.BOTH);
        helper.assertTrue(station.sideMode(Direction.UP) == SideMode.DISABLED,
                "an unsupported mode falls back to off");
        helper.succeed();
    }

    // ---- inbound side options -----

    /**
     * Station sides cycle, only the fixed front accepts nothing. Here a side is turned off: the
     * hopper above delivers nothing, after re-enabling it gets through.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void inboundSideOff(GameTestHelper helper) {
        // No controller or rail is placed, so the test only checks side handling, not put-away.
        var station = WarehouseFixtures.inbound(helper, IS_STATION, Direction.NORTH);
        helper.assertTrue(station.sideMode(Direction.NORTH) == SideMode.DISABLED
                        && station.cycleFace(Direction.NORTH) == SideMode.DISABLED,
                "the front is fixed off");
        helper.assertTrue(station.cycleFace(Direction.UP) == SideMode.PULL, "input cycles to pull");
        helper.assertTrue(station.cycleFace(Direction.UP) == SideMode.DISABLED, "pull cycles to off");

        // The hopper goes above the station only once the top is off; a hopper's default state
        // faces down, into the station.
        helper.setBlock(IS_STATION.above(), Blocks.HOPPER.defaultBlockState());
        var hopper = helper.getBlockEntity(IS_STATION.above(), HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.BREAD, 10));
        helper.runAfterDelay(40, () -> {
            // After 40 ticks, all 10 bread must still be in the hopper and the station must be
            // empty.
            helper.assertTrue(station.isEmpty() && hopper.getItem(0).getCount() == 10,
                    "the hopper should not get through an off side");
            helper.assertTrue(station.cycleFace(Direction.UP) == SideMode.INPUT, "off cycles to input");
            // Another 40 ticks after switching back to input, some bread must have reached the
            // station.
            helper.runAfterDelay(40, () -> {
                helper.assertTrue(!station.isEmpty(), "the hopper should feed the accepting side");
                helper.succeed();
            });
        });
    }

    /**
     * A side set to PULL lets the station pull from whatever container sits there.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void inboundPullsFromChest(GameTestHelper helper) {
        var station = WarehouseFixtures.inbound(helper, IP_STATION, Direction.NORTH);
        helper.setBlock(IP_STATION.south(), Blocks.CHEST.defaultBlockState());
        var chest = helper.getBlockEntity(IP_STATION.south(), ChestBlockEntity.class);
        chest.setItem(0, new ItemStack(Items.BREAD, 30));
        // the back of a station facing north is south
        helper.assertTrue(station.relativeSide(Direction.SOUTH) == RelativeSide.BACK,
                "south is the back of a station facing north");
        // The back is set to PULL directly through the side config instead of by cycling.
        station.sideConfig().set(RelativeSide.BACK, SideMode.PULL);
        helper.runAfterDelay(40, () -> {
            // All 30 bread must leave the chest within 40 ticks and end up together in buffer slot
            // 0.
            helper.assertTrue(chest.countItem(Items.BREAD) == 0,
                    "the chest should be emptied, has " + chest.countItem(Items.BREAD));
            helper.assertTrue(station.buffer().getStackInSlot(0).getCount() == 30,
                    "the bread should be in the buffer");
            helper.succeed();
        });
    }

    /**
     * Each test group uses its own name prefix and its own positions inside the test structure.
     */
    private static final BlockPos ST_CONTROLLER = new BlockPos(9, 1, 3);
    private static final BlockPos ST_STATION = new BlockPos(10, 1, 3);
    private static final BlockPos ST_CHEST = new BlockPos(11, 1, 3);

    private static final BlockPos DK_STATION = new BlockPos(5, 1, 5);

    /**
     * The outbound station is offset by one on x and one on z from the mini warehouse origin.
     */
    private static final BlockPos OS_ORIGIN = new BlockPos(2, 1, 4);
    private static final BlockPos OS_STATION = new BlockPos(3, 1, 5);
    private static final BlockPos OS_FRONT = new BlockPos(4, 1, 5);

    private static final BlockPos FD_CONTROLLER = new BlockPos(1, 1, 7);
    private static final BlockPos FD_RACK = new BlockPos(4, 1, 8);
    private static final BlockPos FD_GARAGE = new BlockPos(2, 1, 8);
    private static final BlockPos FD_STATION = new BlockPos(7, 1, 8);

    private static final BlockPos IS_STATION = new BlockPos(5, 1, 10);
    private static final BlockPos IP_STATION = new BlockPos(8, 1, 10);

    /**
     * The class only holds static tests and helpers, so it is never instantiated.
     */
    private StationGameTests() {
    }
}
