/*
 * Game tests build small warehouses out of racks, rails, controllers, terminals, garages and
 * chests at fixed positions in the test structure, then check after a delay what the warehouse
 * sees. Most checks read stock through a freshly built StorageTerminalMenu, so each one reflects
 * the network as it stands at that tick. Others query the WarehouseNetwork, the controller's
 * capabilities or a server command directly. A change such as breaking a rail or adding items is
 * followed by another delay before the next assertions, and each test calls succeed in its last
 * callback. The helpers sectionRailSetup and placeRackByHand build the three-rack section that
 * several tests share.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.StockProvider;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Game tests for how rails, racks, chests and controllers link into a warehouse. */
public final class WarehouseLinkGameTests {

    /**
     * Layout for the rail test, all at y = 1. The rack at x = 2 faces east onto the rail at x = 3.
     * Rails at x = 3 and 4 lead to the controller at x = 5, with the terminal beyond it at x = 6.
     * The chest sits south of the first rail, so it touches a rail but no rack.
     */
    private static final BlockPos RAIL_RACK = new BlockPos(2, 1, 3);
    private static final BlockPos RAIL_A = new BlockPos(3, 1, 3);
    private static final BlockPos RAIL_B = new BlockPos(4, 1, 3);
    private static final BlockPos RAIL_CONTROLLER = new BlockPos(5, 1, 3);
    private static final BlockPos RAIL_TERMINAL = new BlockPos(6, 1, 3);
    private static final BlockPos RAIL_CHEST = new BlockPos(3, 1, 4);
    /**
     * Layout shared by the heavy-rack test and the no-front-rail test. The rack at x = 8 stands
     * directly beside the controller at x = 9, so the two touch whether or not any rails are laid.
     */
    private static final BlockPos RACK = new BlockPos(8, 1, 2);
    private static final BlockPos RACK_CONTROLLER = new BlockPos(9, 1, 2);
    private static final BlockPos RACK_TERMINAL = new BlockPos(10, 1, 2);

    /**
     * The class only holds static test methods and is never instantiated.
     */
    private WarehouseLinkGameTests() {
    }

    /** A rail touches the rack, rails join one another and reach the controller; a chest beside a rail is not indexed. */
    @ServusGameTest(timeoutTicks = 200)
    public static void railsLinkRackAndController(GameTestHelper helper) {
        // The rack faces east, so its front is the rail at RAIL_A; breaking that rail later is
        // what cuts it off.
        WarehouseFixtures.rack(helper, RAIL_RACK, Direction.EAST);
        // Each rail gets a stone block beneath it before the rail is set, the same pairing that
        // railOnStone provides elsewhere.
        helper.setBlock(RAIL_A.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(RAIL_B.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(RAIL_A, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        helper.setBlock(RAIL_B, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        WarehouseFixtures.controller(helper, RAIL_CONTROLLER);
        TerminalWiring.place(helper, RAIL_TERMINAL);
        helper.setBlock(RAIL_CHEST, Blocks.CHEST.defaultBlockState());
        WarehouseFixtures.stock(helper, RAIL_RACK, new ItemStack(Items.COBBLESTONE, 40));
        ChestBlockEntity chest = helper.getBlockEntity(RAIL_CHEST, ChestBlockEntity.class);
        chest.setItem(0, new ItemStack(Items.BREAD, 10));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // The ten-tick delay lets the placed blocks link up before anything is read. The whole
        // test, including the second delay, stays well inside the 200-tick timeout.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RAIL_TERMINAL);
            // The menu is built on demand rather than opened by the mock player; its stock view is
            // what the assertions read.
            StorageTerminalMenu menu = new StorageTerminalMenu(
                    1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "warehouse should be online through the rails");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 40,
                    "stock should list 40 cobblestone from the rack");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.BREAD) == 0,
                    "bread beside a rail must not be indexed");

            // RAIL_A is the only rail touching the rack's front. Removing it splits off the rack,
            // while RAIL_B still touches the controller, so the warehouse stays online with an
            // empty index.
            helper.setBlock(RAIL_A, Blocks.AIR.defaultBlockState());
            helper.runAfterDelay(10, () -> {
                // A new menu is built after the delay so the stock is read again instead of
                // reusing the first snapshot.
                StorageTerminalMenu after = new StorageTerminalMenu(
                        1, player.getInventory(), terminal);
                helper.assertTrue(after.stock().online(), "controller side stays online");
                helper.assertTrue(TerminalWiring.stockOf(after, Items.COBBLESTONE) == 0,
                        "rack stock should leave the index after the rail is broken");
                helper.assertTrue(WarehouseFixtures.lit(helper, TerminalWiring.terminalPos(RAIL_TERMINAL)),
                        "terminal lamp stays lit beside the controller");
                helper.succeed();
            });
        });
    }

    /** The heavy rack writes its sample after each change and the terminal reads the live contents. */
    @ServusGameTest(timeoutTicks = 200)
    public static void heavyRackIndexesAndDisplays(GameTestHelper helper) {
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.controller(helper, RACK_CONTROLLER);
        // One rail sits north of the rack, in front of it since it faces north, and one sits north
        // of the controller. The two rails are neighbours, so they join the rack's front to the
        // controller.
        for (BlockPos rail : List.of(RACK.north(), RACK_CONTROLLER.north())) {
            WarehouseFixtures.railOnStone(helper, rail);
        }
        TerminalWiring.place(helper, RACK_TERMINAL);
        HeavyRackBlockEntity rack = helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
        // Five item types with falling counts: 64 cobblestone, 32 dirt, 16 sand, 8 gravel and 1
        // apple. The sample holds four types, so the lone apple is the one left out.
        rack.items().insertItem(0, new ItemStack(Items.COBBLESTONE, 64), false);
        rack.items().insertItem(1, new ItemStack(Items.DIRT, 32), false);
        rack.items().insertItem(2, new ItemStack(Items.SAND, 16), false);
        rack.items().insertItem(3, new ItemStack(Items.GRAVEL, 8), false);
        rack.items().insertItem(4, new ItemStack(Items.APPLE, 1), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RACK_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(
                    1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "warehouse should be online");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 64
                            && TerminalWiring.stockOf(menu, Items.APPLE) == 1,
                    "terminal lists the rack contents");
            List<ItemStack> sample = rack.displayed();
            // Worked order for the sample: cobblestone 64, dirt 32, sand 16, gravel 8. The first
            // and last entries are checked against that order.
            helper.assertTrue(sample.size() == 4, "sample shows four types, had " + sample.size());
            helper.assertTrue(sample.get(0).is(Items.COBBLESTONE) && sample.get(3).is(Items.GRAVEL),
                    "sample is ordered by count");

            // Adding 64 and 36 apples brings apples to 1 + 64 + 36 = 101, ahead of cobblestone's
            // 64. The new top four are apple, cobblestone, dirt and sand, which pushes gravel at 8
            // out of the sample.
            rack.items().insertItem(5, new ItemStack(Items.APPLE, 64), false);
            rack.items().insertItem(6, new ItemStack(Items.APPLE, 36), false);
            helper.runAfterDelay(10, () -> {
                List<ItemStack> after = rack.displayed();
                helper.assertTrue(after.get(0).is(Items.APPLE), "apples lead the sample after the refill");
                helper.assertTrue(after.stream().noneMatch(stack -> stack.is(Items.GRAVEL)),
                        "gravel dropped out of the sample");
                helper.succeed();
            });
        });
    }

    /**
     * Two warehouses around one north-facing rack at (5, 1, 9). The side chain runs east at z = 9
     * from the rail beside the rack. The front chain runs west at z = 8 from the rail directly
     * north of the rack, so the two chains never touch.
     */
    private static final BlockPos FR_RACK = new BlockPos(5, 1, 9);
    private static final BlockPos FR_SIDE_RAIL = new BlockPos(6, 1, 9);
    private static final BlockPos FR_SIDE_CONTROLLER = new BlockPos(7, 1, 9);
    private static final BlockPos FR_SIDE_TERMINAL = new BlockPos(8, 1, 9);
    private static final BlockPos FR_FRONT_RAIL = new BlockPos(5, 1, 8);
    private static final BlockPos FR_FRONT_CONTROLLER = new BlockPos(4, 1, 8);
    private static final BlockPos FR_FRONT_TERMINAL = new BlockPos(3, 1, 8);

    /** A rail at the rack's front links it and docks onto it; a rail at its side does neither. */
    @ServusGameTest(timeoutTicks = 200)
    public static void rackLinksRailOnlyFromFront(GameTestHelper helper) {
        WarehouseFixtures.rack(helper, FR_RACK, Direction.NORTH);
        WarehouseFixtures.railOnStone(helper, FR_SIDE_RAIL);
        WarehouseFixtures.controller(helper, FR_SIDE_CONTROLLER);
        TerminalWiring.place(helper, FR_SIDE_TERMINAL);
        HeavyRackBlockEntity rack = helper.getBlockEntity(FR_RACK, HeavyRackBlockEntity.class);
        rack.items().insertItem(0, new ItemStack(Items.SAND, 20), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity sideTerminal = TerminalWiring.at(helper, FR_SIDE_TERMINAL);
            StorageTerminalMenu sideMenu = new StorageTerminalMenu(
                    1, player.getInventory(), sideTerminal);
            helper.assertTrue(sideMenu.stock().online(), "side warehouse is online");
            helper.assertTrue(TerminalWiring.stockOf(sideMenu, Items.SAND) == 0,
                    "a rail at the rack's side must not link it");
            // The side rail is east of the rack, so the rack lies on its west side. The state
            // property is cast to boolean because the negation needs a primitive value.
            helper.assertTrue(!(boolean) helper.getBlockState(FR_SIDE_RAIL).getValue(RailBlock.DOCK_WEST),
                    "no dock onto the rack's side");

            // The front warehouse is added only after the side checks pass, so the first
            // assertions see the rack with nothing but the side rail next to it.
            WarehouseFixtures.railOnStone(helper, FR_FRONT_RAIL);
            WarehouseFixtures.controller(helper, FR_FRONT_CONTROLLER);
            TerminalWiring.place(helper, FR_FRONT_TERMINAL);
            helper.runAfterDelay(10, () -> {
                StorageTerminalBlockEntity frontTerminal = TerminalWiring.at(helper, FR_FRONT_TERMINAL);
                StorageTerminalMenu frontMenu = new StorageTerminalMenu(
                        1, player.getInventory(), frontTerminal);
                helper.assertTrue(frontMenu.stock().online(), "front warehouse is online");
                helper.assertTrue(TerminalWiring.stockOf(frontMenu, Items.SAND) == 20,
                        "a rail at the rack's front links it");
                // The front rail is north of the rack, so the rack lies on the rail's south side,
                // and that dock flag must be set.
                helper.assertTrue(helper.getBlockState(FR_FRONT_RAIL).getValue(RailBlock.DOCK_SOUTH),
                        "dock onto the rack's front");
                helper.succeed();
            });
        });
    }

    /** Places a heavy rack through the real use path, so the section scan sees it like any in-game placement. */
    private static void placeRackByHand(GameTestHelper helper, Player player, BlockPos pos) {
        // The use context needs world coordinates, so the structure-relative position is converted
        // first.
        BlockPos absolute = helper.absolutePos(pos);
        // The hit lands on the top face at the block's centre, and the placement goes through
        // ItemStack.useOn. The player's facing therefore feeds into how the rack is oriented.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false);
        ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
        // The stack is put in the main hand before use, because the use context names that hand
        // and the placement reads the held item.
        player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
        rackItem.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** A chest beside the controller is neither indexed, a stock source, nor a put-away target. */
    @ServusGameTest(timeoutTicks = 100)
    public static void chestBesideControllerIsNotStock(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 5), false);
        // The chest goes directly east of the controller, touching it but no rail or rack front.
        BlockPos chestPos = warehouse.controllerPos().east();
        helper.setBlock(chestPos, Blocks.CHEST.defaultBlockState());
        helper.getBlockEntity(chestPos, ChestBlockEntity.class).setItem(0, new ItemStack(Items.BREAD, 30));
        helper.runAfterDelay(20, () -> {
            WarehouseNetwork network = warehouse.network();
            // Thirty bread in the chest must show as zero in the network index.
            helper.assertTrue(network.index().count(ItemKey.of(new ItemStack(Items.BREAD))) == 0,
                    "bread beside the controller is not stock");
            // The single source counted is the rack built by MiniWarehouse; the chest would make
            // it two.
            helper.assertTrue(network.sourceCount() == 1, "only the rack is a source, got " + network.sourceCount());
            // The check accepts every position, so any target the network offers passes. Filtering
            // that result by the chest's absolute position must then leave nothing: either no
            // target exists or the target is somewhere other than the chest.
            helper.assertTrue(network.putAwayTarget(new ItemStack(Items.BREAD, 5), pos -> true)
                            .filter(pos -> pos.equals(helper.absolutePos(chestPos))).isEmpty(),
                    "the chest is no put-away target");
            helper.succeed();
        });
    }

    /** A chest beside the rack is not indexed. */
    @ServusGameTest(timeoutTicks = 100)
    public static void chestBesideRackIsNotStock(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 5), false);
        // The chest is placed west of the rack, touching the rack itself rather than the
        // controller.
        BlockPos chestPos = warehouse.rackPos().west();
        helper.setBlock(chestPos, Blocks.CHEST.defaultBlockState());
        helper.getBlockEntity(chestPos, ChestBlockEntity.class).setItem(0, new ItemStack(Items.BREAD, 30));
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(warehouse.network().index().count(ItemKey.of(new ItemStack(Items.BREAD))) == 0,
                    "bread beside the rack is not stock");
            helper.succeed();
        });
    }

    /**
     * Layout for the section tests. The racks stand at z = 5 from x = 2 to x = 4. The controller
     * at (8, 1, 7) sits north of the last rail, and the garage at (6, 1, 7) sits north of a rail
     * in the line.
     */
    private static final int SR_Z = 5;
    private static final BlockPos SR_CONTROLLER = new BlockPos(8, 1, 7);
    private static final BlockPos SR_TERMINAL = new BlockPos(9, 1, 8);
    private static final BlockPos SR_GARAGE = new BlockPos(6, 1, 7);

    /**
     * Places three racks by hand as one section, lays a rail line from its front to a controller and adds a
     * terminal and a garage.
     */
    private static Player sectionRailSetup(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A yaw of 180 faces the player north. The rail line starts at z = 6, south of the racks,
        // which these tests treat as the racks' front.
        player.setYRot(180);
        // The three racks are placed in a row by hand so that they form one section, as the
        // section-size assertion checks.
        for (int x = 2; x <= 4; x++) {
            placeRackByHand(helper, player, new BlockPos(x, 1, SR_Z));
        }
        // The only rail line starts in front of the rack at x = 4 and runs to the controller.
        List<BlockPos> rails = List.of(
                new BlockPos(4, 1, 6), new BlockPos(4, 1, 7), new BlockPos(4, 1, 8),
                new BlockPos(5, 1, 8), new BlockPos(6, 1, 8), new BlockPos(7, 1, 8), new BlockPos(8, 1, 8));
        // Each rail is laid on stone. The list runs from (4, 1, 6) south to (4, 1, 8), then east
        // to (8, 1, 8), so only the rack at x = 4 touches a rail.
        for (BlockPos rail : rails) {
            helper.setBlock(rail.below(), Blocks.STONE.defaultBlockState());
            helper.setBlock(rail, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        }
        WarehouseFixtures.controller(helper, SR_CONTROLLER);
        TerminalWiring.place(helper, SR_TERMINAL);
        // A garage with one shuttle, going by the tests that expect a delivery, sits on the rail
        // line so requests can be carried out.
        WarehouseFixtures.garage(helper, SR_GARAGE, Direction.NORTH, 1);
        return player;
    }

    /**
     * A section of three racks hangs off one front rail: the terminal lists a bay's bread and a request has a
     * shuttle bring all of it to the terminal's output.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void rackSectionServedFromOneRail(GameTestHelper helper) {
        Player player = sectionRailSetup(helper);
        // The rack at x = 2 is two racks away from the only front rail at x = 4, so its stock can
        // only be reached through the section.
        BlockPos rightRack = new BlockPos(2, 1, SR_Z);
        // The section is looked up with absolute coordinates; a size of 3 confirms that all three
        // hand-placed racks joined.
        helper.assertTrue(HeavyRackBlock.section(helper.getLevel(), helper.absolutePos(rightRack)).size() == 3,
                "the three racks form one section");
        HeavyRackBlockEntity right = helper.getBlockEntity(rightRack, HeavyRackBlockEntity.class);
        right.items().insertItem(0, new ItemStack(Items.BREAD, 30), false);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, SR_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(
                    1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "online");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.BREAD) == 30,
                    "the terminal lists the right bay's bread");
            // Requesting exactly the thirty bread listed should be accepted, and an empty message
            // is the sign of that.
            menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 30);
            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request should go through, got " + menu.stock().message());
            // The wait covers the shuttle's trip from the garage to the far bay and on to the
            // terminal. With the first delay this comes to 230 ticks, inside the 400-tick timeout.
            helper.runAfterDelay(220, () -> {
                helper.assertTrue(terminal.outputCount(Items.BREAD) == 30,
                        "the shuttle should have brought 30 bread, output has " + terminal.outputCount(Items.BREAD));
                // The bay must end up empty, which shows the delivered bread came out of this
                // rack.
                helper.assertTrue(right.isEmpty(), "the right bay should be empty");
                helper.succeed();
            });
        });
    }

    /** A rack beside the connected section that forms no section with it does not join the warehouse. */
    @ServusGameTest(timeoutTicks = 100)
    public static void rackBesideSectionNotServed(GameTestHelper helper) {
        Player player = sectionRailSetup(helper);
        BlockPos lonePos = new BlockPos(1, 1, SR_Z); // side by side with the left bay
        // The fourth rack is placed with the same player and facing as the others.
        placeRackByHand(helper, player, lonePos);
        // Confirming that the rack stands alone first means the zero-bread check below tests
        // linking, not section building.
        helper.assertTrue(HeavyRackBlock.section(helper.getLevel(), helper.absolutePos(lonePos)).size() == 1,
                "the fourth rack stands alone");
        HeavyRackBlockEntity lone = helper.getBlockEntity(lonePos, HeavyRackBlockEntity.class);
        lone.items().insertItem(0, new ItemStack(Items.BREAD, 30), false);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, SR_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(
                    1, player.getInventory(), terminal);
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.BREAD) == 0,
                    "the lone rack's bread is not listed");
            helper.succeed();
        });
    }

    /**
     * The one front rail alone keeps the far bay reachable: breaking it takes the whole section, and with it the
     * stock of the bay that touches no rail itself.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void frontRailConnectsSection(GameTestHelper helper) {
        Player player = sectionRailSetup(helper);
        // The bay at x = 2 touches no rail itself; twelve bread there can only reach the index
        // through the section and the rail at x = 4.
        HeavyRackBlockEntity left = helper.getBlockEntity(new BlockPos(2, 1, SR_Z), HeavyRackBlockEntity.class);
        left.items().insertItem(0, new ItemStack(Items.BREAD, 12), false);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, SR_TERMINAL);
            helper.assertTrue(TerminalWiring.stockOf(
                    new StorageTerminalMenu(1, player.getInventory(), terminal),
                    Items.BREAD) == 12, "the far bay's bread is listed through the one front rail");
            // The position (4, 1, 6) is the first rail in the line, the one in front of the rack
            // at x = 4. Removing it leaves the section with no rail at all.
            helper.setBlock(new BlockPos(4, 1, SR_Z + 1), Blocks.AIR.defaultBlockState());
            helper.runAfterDelay(10, () -> {
                // The second menu uses container id 2 and is built after the delay, so the count
                // is taken from the network after the rail is gone.
                helper.assertTrue(TerminalWiring.stockOf(
                                new StorageTerminalMenu(2, player.getInventory(), terminal),
                                Items.BREAD) == 0, "breaking the front rail takes the section out");
                helper.succeed();
            });
        });
    }

    /** A rack that touches the controller but stands without a front rail is not part of the warehouse. */
    @ServusGameTest(timeoutTicks = 100)
    public static void rackTouchingControllerNotListed(GameTestHelper helper) {
        // Same rack and controller as the heavy-rack test, but no rails are laid. The rack
        // touching the controller is the only contact.
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.controller(helper, RACK_CONTROLLER);
        TerminalWiring.place(helper, RACK_TERMINAL);
        HeavyRackBlockEntity rack = helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
        rack.items().insertItem(0, new ItemStack(Items.BREAD, 9), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            // Here the menu comes from TerminalWiring.menu instead of being built inline as in the
            // other tests.
            StorageTerminalMenu menu = TerminalWiring.menu(helper, player, RACK_TERMINAL);
            helper.assertTrue(menu.stock().online(), "online");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.BREAD) == 0,
                    "a rack without a front rail is not listed");
            helper.succeed();
        });
    }

    /** A chest behind the rack does not join the warehouse. */
    @ServusGameTest(timeoutTicks = 100)
    public static void chestBehindRackNotLinked(GameTestHelper helper) {
        Player player = sectionRailSetup(helper);
        // With z = 4 the chest sits north of the middle rack, on the side away from the rail line.
        BlockPos chestPos = new BlockPos(3, 1, SR_Z - 1); // behind the middle rack
        helper.setBlock(chestPos, Blocks.CHEST.defaultBlockState());
        helper.getBlockEntity(chestPos, ChestBlockEntity.class).setItem(0, new ItemStack(Items.APPLE, 7));
        helper.runAfterDelay(10, () -> {
            StorageTerminalMenu menu = TerminalWiring.menu(helper, player, SR_TERMINAL);
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.APPLE) == 0,
                    "the chest behind the rack is not listed");
            helper.succeed();
        });
    }

    private static final BlockPos SS_CONTROLLER = new BlockPos(5, 1, 3);
    private static final BlockPos SS_RACK = new BlockPos(6, 1, 3);
    private static final BlockPos SS_TERMINAL = new BlockPos(9, 1, 4);
    private static final BlockPos SS_GARAGE = new BlockPos(3, 1, 3);

    /** A rail running along the rack's side connects nothing. */
    @ServusGameTest(timeoutTicks = 100)
    public static void rackSideRailDoesNotReach(GameTestHelper helper) {
        // The rack faces west, so its front meets the controller at x = 5 rather than a rail. Any
        // rail in this row can only run past one of its other sides.
        WarehouseFixtures.railRow(helper, 2, 8, 4);
        WarehouseFixtures.controller(helper, SS_CONTROLLER);
        TerminalWiring.place(helper, SS_TERMINAL);
        WarehouseFixtures.garage(helper, SS_GARAGE, Direction.NORTH, 1);
        // The rack is placed after the rails, controller, terminal and garage, so it is added to a
        // layout that is already built.
        HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, SS_RACK, Direction.WEST);
        rack.items().insertItem(0, new ItemStack(Items.BREAD, 30), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, SS_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(
                    1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "online");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.BREAD) == 0,
                    "a side rail must not join the rack");
            helper.succeed();
        });
    }

    /** The controller's stock provider counts the racks' stock but hands none out, and it offers no stock sink. */
    @ServusGameTest(timeoutTicks = 100)
    public static void controllerProviderGivesNothing(GameTestHelper helper) {
        // MiniWarehouse stocks its rack with 80 cobblestone, and that count is what the provider
        // must report.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(4, 1, 7), false)
                .stock(new ItemStack(Items.COBBLESTONE, 80));
        helper.runAfterDelay(10, () -> {
            BlockPos absolute = helper.absolutePos(warehouse.controllerPos());
            // The provider is queried at the controller's absolute position from the up side; a
            // null result fails the next assertion.
            StockProvider provider = helper.getLevel().getCapability(
                    ServusFoundationCapabilities.STOCK_PROVIDER, absolute, Direction.UP);
            helper.assertTrue(provider != null, "the controller should expose its stock provider");
            helper.assertTrue(provider.count(new ItemStack(Items.COBBLESTONE)) == 80,
                    "count should be 80, was " + provider.count(new ItemStack(Items.COBBLESTONE)));
            // Asking for 20 must return an empty stack and leave the rack at 80, so the provider
            // counts stock but never hands it out.
            ItemStack taken = provider.extract(new ItemStack(Items.COBBLESTONE), 20);
            helper.assertTrue(taken.isEmpty() && warehouse.rackCount(Items.COBBLESTONE) == 80,
                    "extract gives nothing and the rack keeps 80");
            // The sink lookup passes a null side and must find no capability at all.
            helper.assertTrue(helper.getLevel().getCapability(
                    ServusFoundationCapabilities.STOCK_SINK, absolute, null) == null,
                    "the controller has no stock sink");
            helper.succeed();
        });
    }

    /** The warehouse take command removes stock from the racks. */
    @ServusGameTest(timeoutTicks = 60)
    public static void takeCommandReadsRacks(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 4), false)
                .stock(new ItemStack(Items.COBBLESTONE, 30));
        helper.runAfterDelay(10, () -> {
            BlockPos at = helper.absolutePos(warehouse.controllerPos());
            // The command source is bound to the test level and given owner permission, with its
            // output suppressed.
            CommandSourceStack source = helper.getLevel().getServer().createCommandSourceStack()
                    .withLevel(helper.getLevel())
                    .withPermission(LevelBasedPermissionSet.OWNER)
                    .withSuppressedOutput();
            // The command takes world coordinates, so the controller's absolute position is
            // written into it. It runs at once, which lets the count be checked right after.
            helper.getLevel().getServer().getCommands().performPrefixedCommand(source,
                    "servus_warehouse take " + at.getX() + " " + at.getY() + " " + at.getZ()
                            + " minecraft:cobblestone 12");
            // Worked count: 30 stocked minus 12 taken leaves 18 in the rack.
            helper.assertTrue(warehouse.rackCount(Items.COBBLESTONE) == 18,
                    "the command takes 12 from the rack, it holds " + warehouse.rackCount(Items.COBBLESTONE));
            helper.succeed();
        });
    }
}
