/*
 * Builds small warehouses inside the test structure and checks, tick by tick, that goods move
 * between racks, inbound stations and storage terminals only on shuttles that leave a garage and
 * ride the rails. Each test places a controller, rails, racks, stations, terminals or garages
 * through fixture helpers and waits about ten ticks for the warehouse network to form. It then
 * starts a terminal request, a shift-click or an intake insert, and checks the result at scheduled
 * delays. Positions passed to the helper are relative to the test structure, while the network's
 * garage queries take absolute positions from helper.absolutePos. Several tests share static
 * position constants, and three of them share the layout built by recallSetup.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlock;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.zone.PutAwayPlan;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** GameTests of the shuttle layer. */
public final class ShuttleGameTests {

    /**
     * Holds only static test methods and is never instantiated.
     */
    private ShuttleGameTests() {}

    // Pick: rack -> shuttle -> terminal away from the rack.
    private static final BlockPos SH_CONTROLLER = new BlockPos(2, 1, 6);
    private static final BlockPos SH_TERMINAL = new BlockPos(3, 1, 7);
    private static final BlockPos SH_FAR_RACK = new BlockPos(7, 1, 7);
    private static final BlockPos SH_GARAGE = new BlockPos(3, 1, 5);

    /**
     * The 400-tick budget covers the initial 10-tick wait plus the 360-tick polling window, which
     * ends at tick 370 at the latest.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void shuttlePicksFromRail(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, SH_CONTROLLER);
        TerminalWiring.place(helper, SH_TERMINAL);
        WarehouseFixtures.railRow(helper, 3, 7, 6);
        // The rack handle is kept so the final step can check that the whole stack left it.
        HeavyRackBlockEntity far = WarehouseFixtures.rack(helper, SH_FAR_RACK, Direction.NORTH);
        WarehouseFixtures.stock(helper, SH_FAR_RACK, new ItemStack(Items.COBBLESTONE, 40));
        WarehouseFixtures.garage(helper, SH_GARAGE, Direction.NORTH, 1);
        // The mock survival player only supplies the inventory that the terminal menu is built
        // with.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // Ten ticks let the network form first, and the online assertion below confirms that it
        // did before any request is made.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, SH_TERMINAL);
            // The menu is built directly on the terminal block entity, with no screen, so the test
            // can call request and read stock() itself.
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "warehouse should be online");
            // A deliberately oversized ask: the menu must cap it at what the rack holds.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 64);
            // The request asks for 64 while the rack holds 40, so exactly one row with min(64, 40)
            // = 40 requested is expected.
            List<RequestRow> asked = menu.stock().requests();
            helper.assertTrue(asked.size() == 1 && asked.get(0).requested() == 40,
                    "the request is capped at the 40 in stock, got " + asked);
            // The terminal output stays empty while the shuttle rides.
            helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 0, "cobblestone must not arrive at once");
            // This delay counts from the inner tick, so at 10 + 20 = 30 ticks the output must
            // still be empty, which shows the goods travel and do not jump across.
            helper.runAfterDelay(20, () -> helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 0,
                    "shuttle is still on its way after 20 ticks"));
            // Both the 40 delivered items and an empty request list must hold in the same check,
            // so a delivery that leaves a stale row still times out after 360 ticks; the failure
            // message is built only when needed.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.COBBLESTONE) == 40 && menu.stock().requests().isEmpty(), 360,
                    () -> "40 cobblestone should arrive and the capped request settle, had "
                            + terminal.outputCount(Items.COBBLESTONE) + ", rows " + menu.stock().requests(),
                    () -> {
                        // Runs only once the condition has passed, and confirms the 40 came out of
                        // this rack.
                        helper.assertTrue(far.isEmpty(), "far rack should be empty");
                        helper.succeed();
                    });
        });
    }

    // Put-Away: station -> shuttle -> rack, and the shuttle really travels before anything lands.
    private static final BlockPos PA_CONTROLLER = new BlockPos(2, 1, 1);
    /**
     * The station at x=4 sits between the garage at x=3 and the rack at x=8, so the shuttle must
     * ride four tiles along the rail to reach the rack.
     */
    private static final BlockPos PA_STATION = new BlockPos(4, 1, 2);
    private static final BlockPos PA_RACK = new BlockPos(8, 1, 2);
    private static final BlockPos PA_GARAGE = new BlockPos(3, 1, 2);

    /**
     * The last checkpoint falls at 10 + 180 = 190 ticks, well inside the 400-tick budget.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void shuttleCarriesPutAway(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, PA_CONTROLLER);
        WarehouseFixtures.railRow(helper, 3, 8, 1);
        WarehouseFixtures.inbound(helper, PA_STATION, Direction.NORTH);
        WarehouseFixtures.rack(helper, PA_RACK, Direction.NORTH);
        // The block entities are fetched once here so the scheduled lambdas can capture them.
        InboundStationBlockEntity station =
                helper.getBlockEntity(PA_STATION, InboundStationBlockEntity.class);
        HeavyRackBlockEntity crate = helper.getBlockEntity(PA_RACK, HeavyRackBlockEntity.class);
        WarehouseControllerBlockEntity controller =
                helper.getBlockEntity(PA_CONTROLLER, WarehouseControllerBlockEntity.class);
        // Dock the shuttle last.
        WarehouseFixtures.garage(helper, PA_GARAGE, Direction.SOUTH, 1);

        helper.runAfterDelay(10, () -> {
            // The 40 cobblestone enter the station's intake at tick 10, and every later delay in
            // this test counts from this moment.
            Transfer.insertItem(station.intake(), new ItemStack(Items.COBBLESTONE, 40), false);
            // The shuttle is still on its way two ticks later: nothing has been loaded yet.
            helper.runAfterDelay(2, () -> helper.assertTrue(!station.isEmpty(),
                    "the stack waits in the buffer until the shuttle arrives"));
            // Loaded and en route: the buffer is drained well before the rack is delivered into.
            helper.runAfterDelay(70, () -> {
                // At 70 ticks after the insert, the station and the rack are both empty, so the
                // stack can only be aboard the shuttle.
                helper.assertTrue(station.isEmpty(), "the shuttle should have loaded the stack by now");
                helper.assertTrue(crate.isEmpty(), "the rack must still be empty while the shuttle travels");
            });
            // By 180 ticks after the insert, the whole stack must be in the rack and none of it
            // back in the station.
            helper.runAfterDelay(180, () -> {
                helper.assertTrue(WarehouseFixtures.count(crate, Items.COBBLESTONE) == 40,
                        "the shuttle should have delivered 40 cobblestone, rack has "
                                + WarehouseFixtures.count(crate, Items.COBBLESTONE));
                helper.assertTrue(station.isEmpty(), "nothing should ride back");
                // Idle state is read from the text of the network summary, so changing the wording
                // of "0 busy" breaks this check.
                helper.assertTrue(controller.network().orElseThrow().summary().getString().contains("0 busy"),
                        "the shuttle should be home and idle: " + controller.network().orElseThrow().summary().getString());
                helper.succeed();
            });
        });
    }

    // Put-Away into a rack beside the station's own rail tile.
    @ServusGameTest(timeoutTicks = 400)
    public static void shuttlePutAwayOnStationRail(GameTestHelper helper) {
        // Reuses the put-away controller, rail and station positions, and only the rack position
        // differs.
        WarehouseFixtures.controller(helper, PA_CONTROLLER);
        WarehouseFixtures.railRow(helper, 3, 8, 1);
        // The rack shares the station's x=4 but sits at z=0 while the station sits at z=2; the
        // station faces north and the rack faces south, so both face the tile at z=1 between them.
        BlockPos rackBeside = new BlockPos(4, 1, 0);
        WarehouseFixtures.inbound(helper, PA_STATION, Direction.NORTH);
        WarehouseFixtures.rack(helper, rackBeside, Direction.SOUTH);
        InboundStationBlockEntity station =
                helper.getBlockEntity(PA_STATION, InboundStationBlockEntity.class);
        HeavyRackBlockEntity crate = helper.getBlockEntity(rackBeside, HeavyRackBlockEntity.class);
        WarehouseControllerBlockEntity controller =
                helper.getBlockEntity(PA_CONTROLLER, WarehouseControllerBlockEntity.class);
        // The garage is again placed after the station and the rack, with one shuttle.
        WarehouseFixtures.garage(helper, PA_GARAGE, Direction.SOUTH, 1);

        // Same 10-tick wait for the network as in the other tests, then a 40-item insert.
        helper.runAfterDelay(10, () -> {
            Transfer.insertItem(station.intake(), new ItemStack(Items.COBBLESTONE, 40), false);
            // A single check at 70 ticks expects the stack delivered and the shuttle already idle,
            // much sooner than the 180 ticks allowed when the rack stands four tiles along the
            // rail.
            helper.runAfterDelay(70, () -> {
                helper.assertTrue(WarehouseFixtures.count(crate, Items.COBBLESTONE) == 40,
                        "the shuttle should have delivered 40 cobblestone, rack has "
                                + WarehouseFixtures.count(crate, Items.COBBLESTONE));
                // Same summary-text check for an idle shuttle as in the previous put-away test.
                helper.assertTrue(controller.network().orElseThrow().summary().getString().contains("0 busy"),
                        "the shuttle should be home and idle: "
                                + controller.network().orElseThrow().summary().getString());
                helper.succeed();
            });
        });
    }

    // Garage: holds Shuttle items, opens its GUI, and survives the dismantle shortcut while full.
    @ServusGameTest(timeoutTicks = 100)
    public static void garageHoldsShuttles(GameTestHelper helper) {
        // A standalone garage with no controller; only the garage's own slots and the block's
        // dismantle behaviour are tested.
        final BlockPos pos = new BlockPos(5, 1, 11);
        // The garage starts empty (last fixture argument 0), so the loop below fills it from
        // nothing.
        ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, pos, Direction.SOUTH, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // Capacity is read from the block entity rather than written into the test, so the
        // assertions follow any slot count.
        int capacity = garage.capacity();
        // The garage menu is built directly on the block entity, like the terminal menus in the
        // other tests.
        var menu = new ShuttleGarageMenu(
                1, player.getInventory(), garage);
        // Shift-clicking stocks the garage one shift operation per shuttle; a surplus item
        // stays in the inventory, and only shuttles fit the slots.
        player.getInventory().setItem(0,
                new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get(), capacity + 1));
        // Runs capacity + 1 times with capacity + 1 shuttles; for a capacity of 4 that is five
        // clicks, four shuttles stored and one left behind.
        for (int i = 0; i <= capacity; i++) {
            // The offset of 27 past inventoryStart is used as the menu slot that shows player
            // inventory slot 0, where the stack was placed.
            menu.quickMoveStack(player, menu.inventoryStart() + 27);
        }
        // Exactly capacity shuttles must be stored, no fewer and no more.
        helper.assertTrue(garage.shuttleCount() == capacity,
                "one shift click per shuttle should fill every slot, filled " + garage.shuttleCount());
        // The one surplus shuttle must stay in inventory slot 0.
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 1,
                "one shuttle item should not fit");
        // Slot validation is checked directly, with bread standing for any item that is not a
        // shuttle.
        helper.assertTrue(!garage.shuttles().isItemValid(0, new ItemStack(Items.BREAD)),
                "only shuttles fit the slots");
        // Both calls must return true, which needs a capacity of at least two.
        helper.assertTrue(garage.takeShuttle() && garage.takeShuttle(), "two shuttles can be taken back");
        // Because of the short-circuit &&, two shuttles are removed only when the first take
        // succeeded.
        helper.assertTrue(garage.shuttleCount() == capacity - 2, "count should drop by two");

        // The dismantle shortcut may not swallow a filled garage.
        player.setShiftKeyDown(true);
        // Sneaking while using the carrot on the top face is the dismantle shortcut, and the
        // garage still holds capacity - 2 shuttles here.
        GameTestSteps.useCarrot(helper, player, pos, Direction.UP);
        // The block must still be a garage, so an occupied garage is neither broken nor dropped.
        helper.assertTrue(helper.getBlockState(pos).getBlock() instanceof ShuttleGarageBlock,
                "an occupied garage must not be dismantled");

        // Calls takeShuttle until it returns false, which leaves the garage with no shuttles; the
        // loop body is empty on purpose.
        while (garage.takeShuttle()) {
            // Empty it again, then dismantle.
        }
        // The same sneaking use, now on an empty garage.
        GameTestSteps.useCarrot(helper, player, pos, Direction.UP);
        // After two ticks the block must be air and a garage item must lie within 2.0 blocks of
        // it.
        helper.runAfterDelay(2, () -> {
            helper.assertBlockPresent(Blocks.AIR, pos);
            helper.assertItemEntityPresent(ServusShuttlesItems.SHUTTLE_GARAGE.get(), pos, 2.0);
            helper.succeed();
        });
    }

    // The rail behind a garage connects to it as an arm; the rail in front does not connect.
    @ServusGameTest(timeoutTicks = 100)
    public static void garageRailIsAnArm(GameTestHelper helper) {
        // A lone garage and two rail tiles, with no controller, to check only the block-state
        // connections.
        final BlockPos pos = new BlockPos(5, 1, 6);
        // Stone under both rail tiles.
        helper.setBlock(pos.north().below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(pos.south().below(), Blocks.STONE.defaultBlockState());
        // Facing north with no shuttles, so the tile to the north is its front and the tile to the
        // south is behind it.
        WarehouseFixtures.garage(helper, pos, Direction.NORTH, 0);
        WarehouseFixtures.rail(helper, pos.north());
        WarehouseFixtures.rail(helper, pos.south());
        // Two ticks let the rails update their connection properties to the neighbouring garage.
        helper.runAfterDelay(2, () -> {
            // The garage lies north of this tile, so the check reads this tile's NORTH and
            // DOCK_NORTH properties.
            BlockState behind = helper.getBlockState(pos.south());
            // Connected toward the garage while DOCK_NORTH stays false is what the test counts as
            // an arm rather than a dock.
            helper.assertTrue(behind.getValue(ConnectableBlock.NORTH),
                    "the rail behind should connect to the garage");
            helper.assertTrue(!behind.getValue(RailBlock.DOCK_NORTH),
                    "the rail behind should show an arm, not a dock");
            // The rail in front neither connects nor docks to the garage.
            BlockState front = helper.getBlockState(pos.north());
            // The garage lies south of the front tile, so the check reads SOUTH and DOCK_SOUTH
            // there.
            helper.assertTrue(!front.getValue(ConnectableBlock.SOUTH),
                    "the rail in front must not connect to the garage");
            helper.assertTrue(!front.getValue(RailBlock.DOCK_SOUTH),
                    "the rail in front must not dock onto the garage");
            helper.succeed();
        });
    }

    // Two garages at opposite ends of the rail: garage B's shuttle is the nearer one, drives out,
    // and delivers, while garage A's shuttle stays parked inside — fully hidden — until needed.
    private static final BlockPos TG_CONTROLLER = new BlockPos(1, 1, 3);
    /**
     * The rack at x=9 is one tile from garage B at x=10 and seven tiles from garage A at x=2, so B
     * is the nearer garage by 1 against 7.
     */
    private static final BlockPos TG_TERMINAL = new BlockPos(1, 1, 4);
    private static final BlockPos TG_GARAGE_A = new BlockPos(2, 1, 5);
    private static final BlockPos TG_GARAGE_B = new BlockPos(10, 1, 5);
    private static final BlockPos TG_RACK = new BlockPos(9, 1, 5);

    @ServusGameTest(timeoutTicks = 400)
    public static void shuttlesParkAtTheirGarage(GameTestHelper helper) {
        // The controller and terminal stand next to each other at the west end, near garage A, not
        // near the rack.
        WarehouseFixtures.controller(helper, TG_CONTROLLER);
        TerminalWiring.place(helper, TG_TERMINAL);
        WarehouseFixtures.railRow(helper, 2, 10, 4);
        // Both garages start empty, and each is given exactly one shuttle by addShuttle below.
        WarehouseFixtures.garage(helper, TG_GARAGE_A, Direction.SOUTH, 0);
        WarehouseFixtures.garage(helper, TG_GARAGE_B, Direction.SOUTH, 0);
        WarehouseFixtures.rack(helper, TG_RACK, Direction.NORTH);
        ShuttleGarageBlockEntity garageA =
                helper.getBlockEntity(TG_GARAGE_A, ShuttleGarageBlockEntity.class);
        ShuttleGarageBlockEntity garageB =
                helper.getBlockEntity(TG_GARAGE_B, ShuttleGarageBlockEntity.class);
        // Both adds must succeed, so the network sees two garages with one shuttle each.
        helper.assertTrue(garageA.addShuttle() && garageB.addShuttle(), "each garage takes a shuttle");
        // Thirty cobblestone in the rack is what the later 64-item request can be served from.
        WarehouseFixtures.stock(helper, TG_RACK, new ItemStack(Items.COBBLESTONE, 30));
        WarehouseControllerBlockEntity controller =
                helper.getBlockEntity(TG_CONTROLLER, WarehouseControllerBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = controller.network().orElseThrow();
            // The summary text must count both garages and both shuttles before any job starts.
            helper.assertTrue(network.summary().getString().contains("2 garages, 2 shuttles"),
                    "summary should count both garages: " + network.summary().getString());
            // A parked shuttle stays inside its garage and is not drawn.
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, TG_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            // Asks for 64, but only the 30 in stock are later expected at the terminal.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 64);
            // Six ticks after the request, only the shuttle that set out should be visible.
            helper.runAfterDelay(6, () -> {
                // shuttleViews takes absolute garage positions, and an empty list means nothing
                // from that garage is drawn on the rails.
                List<ShuttleView> a = network.shuttleViews(helper.absolutePos(TG_GARAGE_A));
                List<ShuttleView> b = network.shuttleViews(helper.absolutePos(TG_GARAGE_B));
                helper.assertTrue(a.isEmpty(), "garage A's shuttle should stay inside its garage and not be drawn");
                // Exactly one view for garage B, and it is moving.
                helper.assertTrue(b.size() == 1 && b.get(0).moving(), "garage B's shuttle, the nearer one, should be on its way");
            });
            // Garage B's shuttle delivers 30 cobblestone and parks back inside its garage.
            helper.runAfterDelay(220, () -> {
                // At 220 ticks after the request, all 30 are in the terminal output.
                helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 30,
                        "the cobblestone should have been delivered into the output slots");
                // An empty view list for B means its shuttle is back inside and no longer drawn.
                helper.assertTrue(network.shuttleViews(helper.absolutePos(TG_GARAGE_B)).isEmpty(),
                        "garage B's shuttle should be back inside its garage");
                // The summary text must show both shuttles present and none of them busy.
                helper.assertTrue(network.summary().getString().contains("2 shuttles, 0 busy"),
                        "both shuttles idle: " + network.summary().getString());
                helper.succeed();
            });
        });
    }

    // A rack needs a shuttle: without a garage a terminal push does not fill it, even when the
    // rack stands right next to the controller.
    private static final BlockPos RS_CONTROLLER = new BlockPos(1, 1, 8);
    /**
     * The terminal at z=9 and the rack at z=7 flank the controller at z=8 from the south and the
     * north.
     */
    private static final BlockPos RS_TERMINAL = new BlockPos(1, 1, 9);
    private static final BlockPos RS_RACK = new BlockPos(1, 1, 7);

    @ServusGameTest(timeoutTicks = 100)
    public static void rackNeedsShuttle(GameTestHelper helper) {
        // This warehouse has no garage anywhere, so no shuttle exists.
        WarehouseFixtures.controller(helper, RS_CONTROLLER);
        TerminalWiring.place(helper, RS_TERMINAL);
        // A rack right next to the controller — and no garage anywhere in the warehouse.
        WarehouseFixtures.rack(helper, RS_RACK, Direction.NORTH);
        // A connected rail component through the stocking cells: the push is refused for the
        // missing garage, not for a missing path.
        for (BlockPos rail : List.of(RS_RACK.north(), RS_RACK.north().east(), RS_RACK.east(), RS_CONTROLLER.east())) {
            // The four tiles run from the rack's north front at (1,1,6) east to (2,1,6), then
            // south through (2,1,7) to (2,1,8) beside the controller, forming one joined path.
            WarehouseFixtures.railOnStone(helper, rail);
        }
        // The rack's handler is used directly so the rack has stock without any shuttle moving it.
        HeavyRackBlockEntity rack = helper.getBlockEntity(RS_RACK, HeavyRackBlockEntity.class);
        // Forty bread go straight into slot 0, and slot 1 stays empty for the check at the end.
        rack.items().insertItem(0, new ItemStack(Items.BREAD, 40), false);
        WarehouseControllerBlockEntity controller =
                helper.getBlockEntity(RS_CONTROLLER, WarehouseControllerBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = controller.network().orElseThrow();
            // The index reports a long count, so it is compared against 40L.
            helper.assertTrue(network.index().count(ItemKey.of(new ItemStack(Items.BREAD))) == 40L,
                    "the rack's bread is indexed");
            // A manual push aimed at the shuttle-less rack is refused: nothing is moved.
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RS_TERMINAL);
            // The terminal menu is built the same way as in the pick tests.
            var menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            // Twenty cobblestone in inventory slot 0 are the stack that the shift-click tries to
            // push.
            player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 20));
            // Here index 27 is the menu slot used for that stack, while the garage menu adds its
            // inventoryStart offset.
            menu.quickMoveStack(player, 27);
            // All 20 staying in the inventory shows the push was refused and no partial amount was
            // moved.
            helper.assertTrue(player.getInventory().getItem(0).getCount() == 20,
                    "a terminal push must not fill the rack");
            // Slot 0 still holding exactly 40 bread and slot 1 staying empty show that nothing was
            // added to the rack.
            helper.assertTrue(rack.items().getStackInSlot(0).getCount() == 40
                    && rack.items().getStackInSlot(1).isEmpty(), "the rack is untouched");
            helper.succeed();
        });
    }

    // A station whose only room is in a rack waits for a shuttle: the buffer holds, red lamp,
    // until a garage with a shuttle is placed.
    private static final BlockPos SW_CONTROLLER = new BlockPos(1, 1, 11);
    /**
     * The station at x=3, the rack at x=5 and the later garage at x=6 all stand along z=10, beside
     * the rail row at z=11.
     */
    private static final BlockPos SW_STATION = new BlockPos(3, 1, 10);
    private static final BlockPos SW_RACK = new BlockPos(5, 1, 10);
    private static final BlockPos SW_GARAGE = new BlockPos(6, 1, 10);

    @ServusGameTest(timeoutTicks = 400)
    public static void stationWaitsForShuttleOnRacks(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, SW_CONTROLLER);
        // Bracing and a connected stub rail, but no garage yet.
        for (int x = 1; x <= 6; x++) {
            helper.setBlock(new BlockPos(x, 0, 11), Blocks.STONE.defaultBlockState());
        }
        // Rail from x=2 to 6 is set as plain default block states at z=11, without the rail
        // fixture.
        for (int x = 2; x <= 6; x++) {
            // The rail blocks are placed in default state, and the network builds on them without
            // any fixture setup.
            helper.setBlock(new BlockPos(x, 1, 11), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        }
        // The station and the rack face the rail from opposite sides, north and south.
        WarehouseFixtures.inbound(helper, SW_STATION, Direction.NORTH);
        WarehouseFixtures.rack(helper, SW_RACK, Direction.SOUTH);
        InboundStationBlockEntity station =
                helper.getBlockEntity(SW_STATION, InboundStationBlockEntity.class);
        HeavyRackBlockEntity rack = helper.getBlockEntity(SW_RACK, HeavyRackBlockEntity.class);

        helper.runAfterDelay(10, () -> {
            // Ten bread are inserted, and only the rack has room for them.
            Transfer.insertItem(station.intake(), new ItemStack(Items.BREAD, 10), false);
            helper.runAfterDelay(10, () -> {
                // Ten ticks after the insert the bread is still buffered in the station.
                helper.assertTrue(!station.isEmpty(), "the bread should wait: only a rack has room");
                // The blocked reason must be exactly NO_SHUTTLE, so the wait is blamed on the
                // missing shuttle and not on a lack of room.
                helper.assertTrue(station.blockedReason() == PutAwayPlan.Reason.NO_SHUTTLE,
                        "reason should be no shuttle, was " + station.blockedReason());
                // The red lamp is read through a fixture from the station's block at its relative
                // position.
                helper.assertTrue(WarehouseFixtures.blocked(helper, SW_STATION), "the lamp should be red");
                // The shuttle arrives and the job proceeds.
                WarehouseFixtures.garage(helper, SW_GARAGE, Direction.NORTH, 1);
                // The 120 ticks are counted from the moment the garage is placed, not from the
                // insert.
                helper.runAfterDelay(120, () -> {
                    // Bread is summed across every rack slot, because the shuttle may store it in
                    // any of them.
                    int inRack = 0;
                    for (int i = 0; i < rack.items().getSlots(); i++) {
                        inRack += rack.items().getStackInSlot(i).is(Items.BREAD)
                                ? rack.items().getStackInSlot(i).getCount() : 0;
                    }
                    // All 10 bread must be in the rack, with none lost and none doubled.
                    helper.assertTrue(inRack == 10, "the shuttle should have carried the bread into the rack, rack has " + inRack);
                    helper.assertTrue(station.isEmpty(), "the buffer should be empty");
                    // Once the job completes, the lamp must go back to normal.
                    helper.assertTrue(!WarehouseFixtures.blocked(helper, SW_STATION), "the lamp should be normal again");
                    helper.succeed();
                });
            });
        });
    }

    // Pick from a rack: no direct insert, a shuttle takes the stack to the terminal.
    private static final BlockPos RP_CONTROLLER = new BlockPos(8, 1, 10);
    /**
     * The garage at x=3 stands at the far side of the rack at x=5 from the controller at x=8.
     */
    private static final BlockPos RP_TERMINAL = new BlockPos(9, 1, 11);
    private static final BlockPos RP_RACK = new BlockPos(5, 1, 10);
    private static final BlockPos RP_GARAGE = new BlockPos(3, 1, 10);

    @ServusGameTest(timeoutTicks = 400)
    public static void rackPickByShuttle(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, RP_CONTROLLER);
        // The rail row, terminal and rack go in before any garage, so the first request finds no
        // shuttle.
        WarehouseFixtures.railRow(helper, 3, 8, 11);
        TerminalWiring.place(helper, RP_TERMINAL);
        HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, RP_RACK, Direction.SOUTH);
        // Thirty bread go straight into the rack's slot 0 to seed the stock.
        rack.items().insertItem(0, new ItemStack(Items.BREAD, 30), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RP_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "online");
            // Without a garage the rack pick is refused.
            menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 30);
            // Refusal is reported through the stock message key "needs_shuttle", which the test
            // compares exactly.
            helper.assertTrue(menu.stock().message().equals("needs_shuttle"),
                    "a rack request without a garage is refused, got " + menu.stock().message());
            // A refused request leaves no row behind that would need a shuttle later.
            helper.assertTrue(menu.stock().requests().isEmpty(), "no request is created");

            // A garage with one shuttle is now added at x=3, at the far end of the rail.
            WarehouseFixtures.garage(helper, RP_GARAGE, Direction.NORTH, 1);
            // Five ticks let the network take the new garage in before the same request is made
            // again.
            helper.runAfterDelay(5, () -> {
            menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 30);
            // An empty message means the repeated request was accepted.
            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request should go through now, got " + menu.stock().message());
            // Carried, not inserted: the terminal gets nothing while the shuttle heads out.
            helper.assertTrue(terminal.outputCount(Items.BREAD) == 0,
                    "nothing arrives at once from a rack");
            // At 220 ticks after the retry, all 30 bread must be delivered.
            helper.runAfterDelay(220, () -> {
                helper.assertTrue(terminal.outputCount(Items.BREAD) == 30,
                        "the shuttle should have brought 30 bread, output has " + terminal.outputCount(Items.BREAD));
                // The rack and the request list must both be empty, so the stock was moved and the
                // row closed.
                helper.assertTrue(rack.isEmpty(), "the rack should be empty");
                helper.assertTrue(menu.stock().requests().isEmpty(), "the request should be settled");
                helper.succeed();
            });
            });
        });
    }

    // Without a garage a request from a rack is refused and the rack keeps its stock.
    @ServusGameTest(timeoutTicks = 100)
    public static void requestWithoutGarageNeedsShuttle(GameTestHelper helper) {
        // withTerminal and stock chain on the built warehouse, which then provides terminal() and
        // rackCount() below.
        var warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 4), false)
                .withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 30));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), warehouse.terminal());
            // The rack is adjacent, but its stack needs a shuttle, and there is none.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 10);
            // Same exact-match check on the message key as in the rack pick test.
            helper.assertTrue(menu.stock().message().equals("needs_shuttle"),
                    "the request needs a shuttle, got " + menu.stock().message());
            helper.assertTrue(menu.stock().requests().isEmpty(), "no request is created");
            // Twenty ticks later the check confirms that nothing moved in either direction.
            helper.runAfterDelay(20, () -> {
                // The rack still holds all 30 and the terminal output holds none.
                helper.assertTrue(warehouse.rackCount(Items.COBBLESTONE) == 30
                                && warehouse.terminal().outputCount(Items.COBBLESTONE) == 0,
                        "the rack keeps its cobblestone");
                helper.succeed();
            });
        });
    }

    // Put-Away needs a shuttle too: an adjacent rack with room, but no garage, means the stack
    // waits in the buffer.
    @ServusGameTest(timeoutTicks = 100)
    public static void putAwayWithoutGarageWaits(GameTestHelper helper) {
        // Same MiniWarehouse layout as the previous test, but with an inbound station and no
        // terminal.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 4), false);
        // withInbound returns the station block entity that this test feeds.
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            // Twenty cobblestone are put into the intake after the network has formed.
            Transfer.insertItem(station.intake(), new ItemStack(Items.COBBLESTONE, 20), false);
            // Thirty ticks later the stack must still be waiting.
            helper.runAfterDelay(30, () -> {
                // The buffer is non-empty and the rack is empty together, so the stack neither
                // moved nor vanished.
                helper.assertTrue(!station.isEmpty() && warehouse.rack().isEmpty(),
                        "the cobblestone waits in the buffer");
                helper.assertTrue(station.blockedReason() == PutAwayPlan.Reason.NO_SHUTTLE,
                        "reason should be no shuttle, was " + station.blockedReason());
                // The lamp is checked at the inbound position that the warehouse reports.
                helper.assertTrue(WarehouseFixtures.blocked(helper, warehouse.inboundPos()), "the lamp should be red");
                helper.succeed();
            });
        });
    }

    // Garage recall: shared setup of one garage with a shuttle, a rail and a stocked rack.
    private static final BlockPos RC_CONTROLLER = new BlockPos(1, 1, 3);
    /**
     * The rack at x=9 is seven tiles along the rail from the garage at x=2, so the pick involves a
     * real trip.
     */
    private static final BlockPos RC_TERMINAL = new BlockPos(1, 1, 4);
    private static final BlockPos RC_GARAGE = new BlockPos(2, 1, 5);
    private static final BlockPos RC_RACK = new BlockPos(9, 1, 5);

    /**
     * Places the controller, terminal, a rail row, a garage that starts empty and a rack, adds one
     * shuttle, stocks 30 cobblestone, and returns the controller; the caller must still wait
     * before calling network().
     */
    private static WarehouseControllerBlockEntity recallSetup(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, RC_CONTROLLER);
        TerminalWiring.place(helper, RC_TERMINAL);
        WarehouseFixtures.railRow(helper, 2, 9, 4);
        WarehouseFixtures.garage(helper, RC_GARAGE, Direction.SOUTH, 0);
        WarehouseFixtures.rack(helper, RC_RACK, Direction.NORTH);
        ShuttleGarageBlockEntity garage =
                helper.getBlockEntity(RC_GARAGE, ShuttleGarageBlockEntity.class);
        // An assertion failure here ends whichever test called the setup.
        helper.assertTrue(garage.addShuttle(), "the garage takes a shuttle");
        HeavyRackBlockEntity rack = helper.getBlockEntity(RC_RACK, HeavyRackBlockEntity.class);
        // Stock goes straight into the rack's handler, without any shuttle.
        rack.items().insertItem(0, new ItemStack(Items.COBBLESTONE, 30), false);
        return helper.getBlockEntity(RC_CONTROLLER, WarehouseControllerBlockEntity.class);
    }

    // A recall brings the shuttle home, and the queued pick is taken up again afterwards.
    @ServusGameTest(timeoutTicks = 400)
    public static void garageRecallBringsShuttlesHome(GameTestHelper helper) {
        // Uses the shared layout, so the only shuttle starts in the garage at x=2.
        WarehouseControllerBlockEntity controller = recallSetup(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = controller.network().orElseThrow();
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RC_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            // Requests exactly the 30 in stock.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 30);
            // The pick is taken up and the shuttle drives out.
            helper.runAfterDelay(8, () -> {
                // Network garage queries need the absolute position, not the relative constant.
                BlockPos garagePos = helper.absolutePos(RC_GARAGE);
                // One shuttle out means the pick was taken up within eight ticks.
                helper.assertTrue(network.garageOut(garagePos) == 1, "the shuttle should be out on the pick");
                network.recallGarage(garagePos);
                // The out count drops to zero within the same tick as recallGarage, without
                // waiting.
                helper.assertTrue(network.garageOut(garagePos) == 0, "after the recall nothing is out");
                helper.assertTrue(network.shuttleViews(garagePos).isEmpty(),
                        "the recalled shuttle sits inside and is not drawn");
                // The queued pick is taken up again and delivered.
                helper.runAfterDelay(280, () -> {
                    // With 10 + 8 + 280 = 298 ticks used, the re-taken pick must have delivered
                    // all 30 inside the 400-tick budget.
                    helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 30,
                            "the queued pick is taken up again and delivered, got "
                                    + terminal.outputCount(Items.COBBLESTONE));
                    helper.succeed();
                });
            });
        });
    }

    // A paused (but nearer) garage takes no new jobs; the active one does the work.
    @ServusGameTest(timeoutTicks = 300)
    public static void pausedGarageTakesNoJobs(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = recallSetup(helper);
        // Garage B at x=8 is one tile from the rack at x=9, against seven tiles for the shared
        // garage at x=2.
        final BlockPos garageBPos = new BlockPos(8, 1, 5);
        // Garage B starts with one shuttle, so it could take the job if it were active.
        ShuttleGarageBlockEntity garageB = WarehouseFixtures.garage(helper, garageBPos, Direction.SOUTH, 1);
        // Paused before the network forms, so it never takes the job.
        garageB.setActive(false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = controller.network().orElseThrow();
            // The garage summary text must say "paused".
            helper.assertTrue(network.garageSummary(helper.absolutePos(garageBPos)).getString().contains("paused"),
                    "the summary says paused");
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RC_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 30);
            helper.runAfterDelay(8, () -> {
                // Eight ticks after the request, the nearer but paused garage has no shuttle out.
                helper.assertTrue(network.garageOut(helper.absolutePos(garageBPos)) == 0,
                        "the paused garage, though nearer, sends nothing");
                // The job went to the farther, active garage instead.
                helper.assertTrue(network.garageOut(helper.absolutePos(RC_GARAGE)) == 1,
                        "the active garage sends its shuttle");
                // Resuming changes the summary at once, and the check runs right after without a
                // delay.
                garageB.setActive(true);
                helper.assertTrue(!network.garageSummary(helper.absolutePos(garageBPos)).getString().contains("paused"),
                        "resumed");
                helper.succeed();
            });
        });
    }

    // Cutting the rail in front of a garage takes it out of the warehouse and recalls its shuttle.
    @ServusGameTest(timeoutTicks = 300)
    public static void losingTheRailRecalls(GameTestHelper helper) {
        // Same shared layout, so the only shuttle belongs to the garage at x=2.
        WarehouseControllerBlockEntity controller = recallSetup(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = controller.network().orElseThrow();
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RC_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 30);
            helper.runAfterDelay(8, () -> {
                BlockPos garagePos = helper.absolutePos(RC_GARAGE);
                // The shuttle must be out before the rail is cut, so the cut strikes a shuttle on
                // a job.
                helper.assertTrue(network.garageOut(garagePos) == 1, "the shuttle should be out on the pick");
                // Cut the rail at the garage's front.
                helper.setBlock(RC_GARAGE.north(), Blocks.AIR.defaultBlockState());
                // Five ticks let the network react to the removed rail tile.
                helper.runAfterDelay(5, () -> {
                    // The network is fetched again from the controller rather than reusing the
                    // reference taken before the cut.
                    WarehouseNetwork after = controller.network().orElseThrow();
                    ShuttleGarageBlockEntity garage =
                            helper.getBlockEntity(RC_GARAGE, ShuttleGarageBlockEntity.class);
                    // The recall leaves the garage's shuttle count at one.
                    helper.assertTrue(garage.shuttleCount() == 1, "the garage still holds its shuttle");
                    // No shuttle is out after the cut.
                    helper.assertTrue(after.garageOut(garagePos) == 0,
                            "without a home the shuttle is recalled, out is " + after.garageOut(garagePos));
                    // No shuttle from this garage is drawn on the rails any more.
                    helper.assertTrue(after.shuttleViews(garagePos).isEmpty(), "nothing is drawn on the rails");
                    // The summary text must say the garage is "not in a warehouse".
                    helper.assertTrue(after.garageSummary(garagePos).getString().contains("not in a warehouse"),
                            "the summary says the garage left: " + after.garageSummary(garagePos).getString());
                    helper.succeed();
                });
            });
        });
    }
}
