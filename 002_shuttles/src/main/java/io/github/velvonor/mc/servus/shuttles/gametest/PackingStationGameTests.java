/*
 * Builds a small warehouse inside the test structure and checks how Packing Stations behave in it.
 * The warehouse has a controller, a rail, a garage, a rack, up to two Packing Stations and a
 * Crafting Station, joined by a data duct. Most tests call setup, wait about ten ticks, then act
 * through block entity buffers, DataPackets sends or ServusShuttlesShipping.ship. They assert with
 * succeedWhen, which retries the check until it passes or the timeout fails the test. Throughput
 * tests compare planks moved against the atLeast and atMost bounds for eight items per second, and
 * the rest drive PackingStationMenu directly or break the block and count the drops.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.ServusShuttlesShipping;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

/** Game tests for Packing Stations on the warehouse data line and for shipping. */
public final class PackingStationGameTests {
    // controller at x=1, rail at z=6 over x=2..9
    private static final BlockPos CONTROLLER = new BlockPos(1, 1, 6);
    /**
     * The garage sits at z=5, on the north side of the rail row, beside its west end at x=2.
     */
    private static final BlockPos GARAGE = new BlockPos(2, 1, 5);
    /**
     * FAR and NEAR both sit at z=7, directly north of the duct run at z=8, which spans x=3..7.
     * Each therefore touches a duct block. NEAR is two blocks west of RACK and FAR is six.
     */
    private static final BlockPos FAR = new BlockPos(3, 1, 7);
    private static final BlockPos NEAR = new BlockPos(7, 1, 7);
    /**
     * The rack stands at z=7 below the rail's east end at x=9. It is outside the duct run, so it
     * reaches the data line only through the warehouse.
     */
    private static final BlockPos RACK = new BlockPos(9, 1, 7);
    /**
     * STATION at z=9 touches DUCT, the duct block at x=5. DataLines.at and DataNetworks.networkAt
     * look the line up from DUCT.
     */
    private static final BlockPos STATION = new BlockPos(5, 1, 9);
    private static final BlockPos DUCT = new BlockPos(5, 1, 8);

    /**
     * Only static test methods live here, so no instance is ever made.
     */
    private PackingStationGameTests() {
    }

    /**
     * Returned by setup so tests can count arrivals in the Crafting Station's inputs and stock
     * left in the rack.
     */
    private record Setup(CraftingStationBlockEntity station, HeavyRackBlockEntity rack) {
    }

    /**
     * Places a Packing Station in its default state. Tests that need no warehouse use it directly,
     * as does setup.
     */
    private static void packingStation(final GameTestHelper helper, final BlockPos pos) {
        helper.setBlock(pos, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
    }

    /** A warehouse with a rack of oak planks, optional Packing Stations and a Crafting Station on a data line. */
    private static Setup setup(final GameTestHelper helper, final int rackPlanks, final boolean far,
            final boolean near) {
        // The controller comes first, then the rail from x=2 to x=9, the garage with one shuttle
        // and the rack. All of them share the rail row at z=6.
        WarehouseFixtures.controller(helper, CONTROLLER);
        for (var x = 2; x <= 9; x++) {
            WarehouseFixtures.railOnStone(helper, new BlockPos(x, 1, 6));
        }
        WarehouseFixtures.garage(helper, GARAGE, Direction.NORTH, 1);
        var rack = WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        // A rackPlanks of 0 skips the stock call, so the rack starts empty.
        if (rackPlanks > 0) {
            WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, rackPlanks));
        }
        if (far) {
            packingStation(helper, FAR);
        }
        if (near) {
            packingStation(helper, NEAR);
        }
        // The Crafting Station is placed facing south, then read back as a block entity so
        // sticksJob and the output fill act on the live entity.
        helper.setBlock(STATION, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
                .setValue(CraftingStationBlock.FACING, Direction.SOUTH));
        var station = helper.getBlockEntity(STATION, CraftingStationBlockEntity.class);
        StationJobs.sticksJob(station, 64);
        // fill every output slot with sticks
        for (var slot = 0; slot < station.outputs().getSlots(); slot++) {
            station.outputs().setStackInSlot(slot, new ItemStack(Items.STICK, 64));
        }
        // The duct run is laid whether or not the optional stations exist. It touches STATION at
        // (5,1,9) and, when placed, FAR and NEAR.
        for (var x = 3; x <= 7; x++) {
            TerminalWiring.dataDuct(helper, new BlockPos(x, 1, 8));
        }
        return new Setup(station, rack);
    }

    /**
     * Positions are turned into absolute level positions because GameTestHelper positions are
     * relative to the test structure. The stack only names oak planks, with a count of one; the
     * amount to ship is the separate argument.
     */
    private static WarehouseNetwork.Shipping ship(final GameTestHelper helper, final int amount) {
        return ServusShuttlesShipping.ship(helper.getLevel(), helper.absolutePos(CONTROLLER),
                helper.absolutePos(STATION), new ItemStack(Items.OAK_PLANKS), amount);
    }

    /**
     * Waits five ticks after placement, then reads the line at DUCT. It maps each LINK member to
     * its position so the absolute FAR and NEAR positions can be found among them, and it requires
     * exactly one PRODUCER.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void packingStationIsLinkMember(final GameTestHelper helper) {
        setup(helper, 0, true, true);
        helper.runAfterDelay(5, () -> {
            var network = DataLines.at(helper, DUCT);
            final var links = network.dataMembers(DataRole.LINK).stream()
                    .map(DataMember::pos)
                    .toList();
            helper.assertTrue(links.contains(helper.absolutePos(FAR)) && links.contains(helper.absolutePos(NEAR)),
                    "both Packing Stations should be link members, got " + network.dataMembers());
            helper.assertTrue(network.dataMembers(DataRole.PRODUCER).size() == 1, "the station is the producer");
            helper.succeed();
        });
    }

    /**
     * Uses FAR only, with 8 planks in the rack. Three diamonds go into slot 0 of the outgoing
     * buffer. The warehouse must be ONLINE, yet its index must count zero diamonds, so buffer
     * contents are not stock. An empty network() fails the test with an AssertionError.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void packingStationJoinsWarehouse(final GameTestHelper helper) {
        setup(helper, 8, true, false);
        helper.runAfterDelay(10, () -> {
            var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
            point.outgoing().setStackInSlot(0, new ItemStack(Items.DIAMOND, 3));
            var network = point.network().orElseThrow(() ->
                    new AssertionError("the Packing Station should be in a warehouse"));
            helper.assertTrue(network.status() == WarehouseNetwork.Status.ONLINE, "the warehouse should be online");
            helper.assertTrue(network.index().count(ItemKey.of(new ItemStack(Items.DIAMOND))) == 0,
                    "items in the Packing Station are not stock");
            helper.succeed();
        });
    }

    /**
     * Sends 16 planks from STATION to FAR over the data line. An empty Optional from send fails at
     * once. The rack starts with 32, so success needs 32 + 16 = 48 planks in the rack and an empty
     * intake at FAR.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void packetsArePutAway(final GameTestHelper helper) {
        var setup = setup(helper, 32, true, false);
        helper.runAfterDelay(10, () -> {
            DataPackets.send(helper.getLevel(), helper.absolutePos(STATION), helper.absolutePos(FAR),
                    new ItemStack(Items.OAK_PLANKS, 16))
                    .orElseThrow(() -> new AssertionError("the send should start"));
            var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
            helper.succeedWhen(() -> {
                helper.assertTrue(WarehouseFixtures.count(setup.rack().items(), Items.OAK_PLANKS) == 48,
                        "48 planks should be in the rack, got "
                                + WarehouseFixtures.count(setup.rack().items(), Items.OAK_PLANKS));
                helper.assertTrue(point.isEmpty(), "the intake should be empty again");
            });
        });
    }

    /**
     * The terminal at (4,1,9) touches the duct block at (4,1,8), and only NEAR is placed. Ten
     * bread put into the terminal's input slot must leave it and show up in the rack as exactly
     * 10.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void inputReachesRack(final GameTestHelper helper) {
        var setup = setup(helper, 0, false, true);
        final var terminalPos = new BlockPos(4, 1, 9);
        helper.setBlock(terminalPos, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        helper.runAfterDelay(10, () -> {
            var terminal = helper.getBlockEntity(terminalPos,
                    StorageTerminalBlockEntity.class);
            terminal.input().setStackInSlot(0, new ItemStack(Items.BREAD, 10));
            helper.succeedWhen(() -> {
                helper.assertTrue(terminal.input().getStackInSlot(0).isEmpty(), "the input should be empty");
                helper.assertTrue(WarehouseFixtures.count(setup.rack().items(), Items.BREAD) == 10,
                        "the rack should hold 10 bread, got "
                                + WarehouseFixtures.count(setup.rack().items(), Items.BREAD));
            });
        });
    }

    /**
     * With 32 planks in the rack and FAR present, shipping 16 must start with 16 planned. The
     * shipment Optional is opened only after shipped() is asserted true. Success needs 16 in the
     * station's inputs, the shipment ended with 16 delivered, and 32 - 16 = 16 planks still in the
     * rack.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void shipFromRack(final GameTestHelper helper) {
        var setup = setup(helper, 32, true, false);
        helper.runAfterDelay(10, () -> {
            var shipping = ship(helper, 16);
            helper.assertTrue(shipping.shipped(), "shipping should start, refused " + shipping.refusal());
            var shipment = shipping.shipment().orElseThrow();
            helper.assertTrue(shipment.planned() == 16, "16 planned, got " + shipment.planned());
            helper.succeedWhen(() -> {
                helper.assertTrue(
                        WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 16,
                        "16 planks should reach the station");
                helper.assertTrue(shipment.delivered() == 16 && shipment.ended(),
                        "the shipment should end with 16 delivered");
                helper.assertTrue(WarehouseFixtures.count(setup.rack().items(), Items.OAK_PLANKS) == 16,
                        "16 planks stay in the rack");
            });
        });
    }

    /**
     * With 16 planks and only NEAR, the station's inputs must still hold zero right after ship
     * returns, so the planks do not move within the same call. Later all 16 must arrive and rack
     * slot 0 must be empty.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void shipFromRackByShuttle(final GameTestHelper helper) {
        var setup = setup(helper, 16, false, true);
        helper.runAfterDelay(10, () -> {
            var shipping = ship(helper, 16);
            helper.assertTrue(shipping.shipped(), "shipping should start, refused " + shipping.refusal());
            helper.assertTrue(WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 0,
                    "rack planks must not arrive at once");
            helper.succeedWhen(() -> {
                helper.assertTrue(
                        WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 16,
                        "16 planks should reach the station");
                helper.assertTrue(setup.rack().items().getStackInSlot(0).isEmpty(), "the rack should be empty");
            });
        });
    }

    /**
     * With both stations placed and 16 planks in the rack, ship must choose NEAR. Its
     * packingStation() is compared with the absolute NEAR position, and all 16 planks must still
     * reach the station.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void nearerPackingStationWins(final GameTestHelper helper) {
        var setup = setup(helper, 16, true, true);
        helper.runAfterDelay(10, () -> {
            var shipping = ship(helper, 16);
            helper.assertTrue(shipping.shipped(), "shipping should start, refused " + shipping.refusal());
            helper.assertTrue(helper.absolutePos(NEAR).equals(shipping.packingStation()),
                    "the near Packing Station should be chosen, got " + shipping.packingStation());
            helper.succeedWhen(() -> helper.assertTrue(
                    WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 16,
                    "16 planks should reach the station"));
        });
    }

    /**
     * With neither station placed, ship must refuse with the exact string no_packing_station. The
     * rack must keep all 32 planks, so a refusal moves nothing.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void shipRefusedWithoutPackingStation(final GameTestHelper helper) {
        var setup = setup(helper, 32, false, false);
        helper.runAfterDelay(10, () -> {
            var shipping = ship(helper, 16);
            helper.assertTrue(shipping.refusal().equals("no_packing_station"),
                    "refused with no_packing_station, got " + shipping.refusal());
            helper.assertTrue(WarehouseFixtures.count(setup.rack().items(), Items.OAK_PLANKS) == 32,
                    "the planks stay in the rack");
            helper.succeed();
        });
    }

    /**
     * No warehouse is built here. Five planks go into the outgoing buffer and three cobblestone
     * into the other buffer, then the block is destroyed. Two ticks later every item entity in a
     * box grown by three blocks around FAR is summed per item, since one stack may drop as several
     * entities.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void brokenPackingStationDropsBuffers(final GameTestHelper helper) {
        packingStation(helper, FAR);
        var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
        point.outgoing().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 5));
        point.buffer().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 3));
        helper.destroyBlock(FAR);
        helper.runAfterDelay(2, () -> {
            var area = new AABB(helper.absolutePos(FAR)).inflate(3);
            final var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, area);
            final var planks = drops.stream()
                    .filter(e -> e.getItem().is(Items.OAK_PLANKS))
                    .mapToInt(e -> e.getItem().getCount())
                    .sum();
            final var stone = drops.stream()
                    .filter(e -> e.getItem().is(Items.COBBLESTONE))
                    .mapToInt(e -> e.getItem().getCount())
                    .sum();
            helper.assertTrue(planks == 5 && stone == 3,
                    "the planks and the cobblestone of both buffers should drop, got " + drops);
            helper.succeed();
        });
    }

    // bounds for items sent at 8 per second within the given ticks
    private static int atMost(final int ticks) {
        // ticks * 8 / 20 is the expected count at eight per second and twenty ticks per second,
        // plus 8 and 1 of slack. Multiplying before the integer division keeps the fraction: for
        // 80 ticks the result is 8 + 32 + 1 = 41.
        return 8 + ticks * 8 / 20 + 1;
    }

    private static int atLeast(final int ticks) {
        // Takes ten ticks off the window as start-up slack, so for 80 ticks the result is 70 * 8 /
        // 20 = 28. Below ten ticks it turns negative, and any count passes.
        return (ticks - 10) * 8 / 20;
    }

    /** Fills the To network buffer and books a shipment of it to the station. */
    private static PackingStationBlockEntity.Shipment preload(final GameTestHelper helper, final BlockPos pos,
            final int planks) {
        // Puts all planks into slot 0 of the outgoing buffer, then books a shipment of the same
        // count of oak planks to the absolute STATION position. It returns the booked Shipment,
        // which callers here ignore.
        final var point = helper.getBlockEntity(pos,
                PackingStationBlockEntity.class);
        point.outgoing().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, planks));
        return point.addShipment(helper.absolutePos(STATION), ItemKey.of(new ItemStack(Items.OAK_PLANKS)), planks);
    }

    /**
     * Counts what has left the outgoing buffer, not what has arrived. For example, 64 preloaded
     * with 30 still waiting gives 34.
     */
    private static int sent(final GameTestHelper helper, final BlockPos pos, final int preloaded) {
        final var point = helper.getBlockEntity(pos,
                PackingStationBlockEntity.class);
        return preloaded - WarehouseFixtures.count(point.outgoing(), Items.OAK_PLANKS);
    }

    /**
     * Only FAR is placed and the rack stays empty. The start tick is taken before preloading 64
     * planks, and the buffer must hold all 64 at once, before any sending.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void drainsAtEightPerSecond(final GameTestHelper helper) {
        var setup = setup(helper, 0, true, false);
        helper.runAfterDelay(10, () -> {
            var start = helper.getTick();
            preload(helper, FAR, 64);
            var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
            helper.assertTrue(WarehouseFixtures.count(point.outgoing(), Items.OAK_PLANKS) == 64,
                    "the planks wait in the To network buffer");
            // After 80 ticks the arrivals must fall within 28..41. The buffer must hold exactly 64
            // minus the arrivals, so every plank that left has already reached the station's
            // inputs.
            helper.runAfterDelay(80, () -> {
                var arrived = WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS);
                helper.assertTrue(arrived >= atLeast(80) && arrived <= atMost(80),
                        "about 32 planks should have left after 4 seconds, got " + arrived);
                helper.assertTrue(
                        WarehouseFixtures.count(point.outgoing(), Items.OAK_PLANKS) == 64 - arrived,
                        "the rest waits in the To network buffer");
            });
            // Registered right away, next to the 80-tick check. 64 planks at eight per second take
            // 8 seconds, or 160 ticks, and the 130-tick floor leaves 30 ticks of slack below that.
            helper.succeedWhen(() -> {
                helper.assertTrue(
                        WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 64,
                        "all 64 planks should arrive");
                final var took = helper.getTick() - start;
                helper.assertTrue(took >= 130, "64 planks at 8 per second take about 8 seconds, took " + took + " ticks");
            });
        });
    }

    /**
     * Each station is preloaded with 64 planks. After 80 ticks each must have sent at least 28,
     * and together more than 41, the most one station may send. So the two stations add their
     * throughput instead of sharing one rate.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void twoStationsDoubleThroughput(final GameTestHelper helper) {
        setup(helper, 0, true, true);
        helper.runAfterDelay(10, () -> {
            preload(helper, FAR, 64);
            preload(helper, NEAR, 64);
            helper.runAfterDelay(80, () -> {
                var fromFar = sent(helper, FAR, 64);
                var fromNear = sent(helper, NEAR, 64);
                helper.assertTrue(fromFar >= atLeast(80) && fromNear >= atLeast(80),
                        "both stations should send about 32 planks in 4 seconds, got " + fromFar + " and "
                                + fromNear);
                helper.assertTrue(fromFar + fromNear > atMost(80),
                        "together they should send more than one station can, got " + (fromFar + fromNear));
                helper.succeed();
            });
        });
    }

    /**
     * Only FAR is placed. The cobblestone inserted into FAR's intake after ten ticks is what gets
     * the garage's shuttle moving before the timed part starts.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void bothDirectionsAtOnce(final GameTestHelper helper) {
        setup(helper, 0, true, false);
        // one cobblestone in the intake calls a shuttle
        helper.runAfterDelay(10, () -> Transfer.insertItem(
                helper.getBlockEntity(FAR, PackingStationBlockEntity.class)
                        .intake(),
                new ItemStack(Items.COBBLESTONE), false));
        // Polls throughDoorway with a limit of 100 and fails with the given message if it never
        // holds. Once the shuttle has moved, FAR gets 64 planks outbound while 64 cobblestone are
        // sent inbound from STATION. After 80 ticks both counts must fall within 28..41, so
        // traffic in one direction does not slow the other.
        Waits.when(helper, () -> throughDoorway(helper), 100,
                () -> "the shuttle comes for the first cobblestone", () -> {
                    preload(helper, FAR, 64);
                    var in = DataPackets.send(helper.getLevel(), helper.absolutePos(STATION), helper.absolutePos(FAR),
                                    new ItemStack(Items.COBBLESTONE, 64))
                            .orElseThrow(() -> new AssertionError("the send should start"));
                    helper.runAfterDelay(80, () -> {
                        var sent = sent(helper, FAR, 64);
                        helper.assertTrue(sent >= atLeast(80) && sent <= atMost(80),
                                "about 32 planks should go out in 4 seconds, got " + sent);
                        helper.assertTrue(in.delivered() >= atLeast(80) && in.delivered() <= atMost(80),
                                "about 32 cobblestone should come in in 4 seconds, got " + in.delivered());
                        helper.succeed();
                    });
                });
    }

    /** Whether the garage's first shuttle has moved past its first segment. */
    private static boolean throughDoorway(final GameTestHelper helper) {
        // The controller may have no network yet. That case, and a garage with no shuttle views,
        // both count as not moved.
        var network = helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class)
                .network().orElse(null);
        if (network == null) {
            return false;
        }
        var views = network.shuttleViews(helper.absolutePos(GARAGE));
        // Only the first view is checked, and any segment above 0 counts as having moved on.
        return !views.isEmpty() && views.get(0).segment() > 0;
    }

    /**
     * No warehouse is built. The menu is opened straight on the block entity with container id 1,
     * and 16 planks and 5 cobblestone are put into the outgoing buffer and the other buffer.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void guiRefusesExtraction(final GameTestHelper helper) {
        packingStation(helper, FAR);
        var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
        point.outgoing().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 16));
        point.buffer().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 5));
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        var menu = new PackingStationMenu(1, player.getInventory(), point);
        final var toStorage = 0;
        // The To storage row takes menu slots from index 0, so the first To network slot index
        // equals the count of To storage slots.
        final var toNetwork = menu.toStorageSlots();
        // Each of the four click kinds is tried with button 0 on the first slot of both rows.
        // Afterwards both buffers must be unchanged, the cursor empty and the player holding none
        // of either item.
        for (final var click : List.of(ContainerInput.PICKUP, ContainerInput.QUICK_MOVE,
                ContainerInput.THROW, ContainerInput.SWAP)) {
            menu.clicked(toNetwork, 0, click, player);
            menu.clicked(toStorage, 0, click, player);
        }
        helper.assertTrue(point.outgoing().getStackInSlot(0).getCount() == 16,
                "the 16 planks stay in the To network row");
        helper.assertTrue(point.buffer().getStackInSlot(0).getCount() == 5, "the 5 cobblestone stay in the To storage row");
        helper.assertTrue(menu.getCarried().isEmpty(), "nothing lands on the cursor");
        helper.assertTrue(player.getInventory().countItem(Items.OAK_PLANKS) == 0
                && player.getInventory().countItem(Items.COBBLESTONE) == 0, "nothing lands in the player inventory");
        // Clicking a carried stack of three diamonds onto the second To network slot must leave
        // outgoing slot 1 empty and the three diamonds on the cursor.
        menu.setCarried(new ItemStack(Items.DIAMOND, 3));
        menu.clicked(toNetwork + 1, 0, ContainerInput.PICKUP, player);
        helper.assertTrue(point.outgoing().getStackInSlot(1).isEmpty() && menu.getCarried().getCount() == 3,
                "nothing can be put into the To network row");
        menu.setCarried(ItemStack.EMPTY);
        // Inventory item 0 is the first hotbar slot, found at inventoryStart() + 27, after the 27
        // main inventory slots. A shift click there must leave all three diamonds in place.
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        menu.clicked(menu.inventoryStart() + 27, 0, ContainerInput.QUICK_MOVE, player);
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 3, "shift click from the inventory moves nothing");
        helper.succeed();
    }

    /**
     * Only FAR is placed. quickMoveStack is called directly for hotbar slots 0 and 1: the
     * cobblestone must stay put and the Speed Upgrade must land in upgrade slot 0.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void speedUpgradeDoubles(final GameTestHelper helper) {
        setup(helper, 0, true, false);
        var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        var menu = new PackingStationMenu(1, player.getInventory(), point);
        player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 4));
        player.getInventory().setItem(1, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get(), 1));
        final var hotbar = menu.inventoryStart() + 27;
        // shift click the cobblestone, then the Speed Upgrade
        menu.quickMoveStack(player, hotbar);
        menu.quickMoveStack(player, hotbar + 1);
        helper.assertTrue(point.upgrades().getStackInSlot(0).is(ServusFoundationItems.SPEED_UPGRADE.get()),
                "shift click puts the Speed Upgrade into the upgrade row");
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 4, "cobblestone stays in the inventory");
        // With one upgrade, both the block entity's rate and the status sent to the GUI must read
        // 16, twice the base rate of eight seen in the other tests.
        helper.assertTrue(point.rate() == 16.0, "the rate is 16 per second, got " + point.rate());
        helper.assertTrue(point.status().rate() == 16.0f, "the GUI is told 16/s, got " + point.status().rate());
        helper.runAfterDelay(10, () -> {
            // 128 planks are preloaded so the buffer cannot run dry within the 80-tick window. At
            // sixteen per second, four seconds give 64, and 56..81 is the slack around that.
            preload(helper, FAR, 128);
            helper.runAfterDelay(80, () -> {
                var sent = sent(helper, FAR, 128);
                helper.assertTrue(sent >= 56 && sent <= 81, "about 64 planks should go out in 4 seconds, got " + sent);
                helper.succeed();
            });
        });
    }

    /**
     * The Speed Upgrade goes into upgrade slot 1, not slot 0. After the block is destroyed,
     * exactly one upgrade must drop within three blocks.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void upgradesDropWithStation(final GameTestHelper helper) {
        packingStation(helper, FAR);
        var point = helper.getBlockEntity(FAR, PackingStationBlockEntity.class);
        point.upgrades().setStackInSlot(1, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()));
        helper.destroyBlock(FAR);
        helper.runAfterDelay(2, () -> {
            var area = new AABB(helper.absolutePos(FAR)).inflate(3);
            var upgrades = helper.getLevel().getEntitiesOfClass(ItemEntity.class, area)
                    .stream()
                    .filter(e -> e.getItem().is(ServusFoundationItems.SPEED_UPGRADE.get()))
                    .mapToInt(e -> e.getItem().getCount())
                    .sum();
            helper.assertTrue(upgrades == 1, "the Speed Upgrade drops, got " + upgrades);
            helper.succeed();
        });
    }

    /**
     * Sixty ticks after 128 planks are preloaded, FAR is still sending, since 128 at eight per
     * second take 320 ticks. ProductionView.packing on the line at DUCT must then give one row, at
     * FAR.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void stationRowShowsUse(final GameTestHelper helper) {
        setup(helper, 0, true, false);
        helper.runAfterDelay(10, () -> {
            preload(helper, FAR, 128);
            helper.runAfterDelay(60, () -> {
                var line = DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(DUCT))
                        .orElseThrow(() -> new AssertionError("a data line"));
                var rows = ProductionView.packing(helper.getLevel(), line);
                helper.assertTrue(rows.size() == 1 && rows.get(0).pos().equals(helper.absolutePos(FAR)),
                        "one Packing Station row, got " + rows);
                var row = rows.get(0);
                // The row must show a rate of 8, a To network use of 7..9 marked busy, and zero To
                // storage use not marked busy.
                helper.assertTrue(row.rate() == 8, "rate 8, got " + row.rate());
                helper.assertTrue(row.toNetwork() >= 7 && row.toNetwork() <= 9 && row.busyToNetwork(),
                        "about 8 of 8 to network and busy, got " + row);
                helper.assertTrue(row.toStorage() == 0 && !row.busyToStorage(), "0 of 8 to storage, got " + row);
                helper.succeed();
            });
        });
    }

    /**
     * Runs inputStack with only NEAR placed.
     */
    @ServusGameTest(timeoutTicks = 1200)
    public static void inputStackReachesRack(final GameTestHelper helper) {
        inputStack(helper, false);
    }

    /**
     * Runs inputStack with an extra Packing Station between the FAR and NEAR spots.
     */
    @ServusGameTest(timeoutTicks = 1200)
    public static void inputStackReachesRackBesidePackingStation(final GameTestHelper helper) {
        inputStack(helper, true);
    }

    /**
     * Only NEAR is placed by setup. When second is true, the extra station at (5,1,7) touches the
     * duct block at (5,1,8) below it.
     */
    private static void inputStack(final GameTestHelper helper, final boolean second) {
        var setup = setup(helper, 0, false, true);
        if (second) {
            // a second Packing Station at x=5, z=7
            helper.setBlock(new BlockPos(5, 1, 7), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        }
        final var terminalPos = new BlockPos(4, 1, 9);
        helper.setBlock(terminalPos, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        helper.runAfterDelay(10, () -> {
            var terminal = helper.getBlockEntity(terminalPos,
                    StorageTerminalBlockEntity.class);
            // A full stack of 64 logs goes into the terminal's input slot. On failure the message
            // shows the rack count, the count left in the input and whether NEAR's intake is
            // empty.
            terminal.input().setStackInSlot(0, new ItemStack(Items.OAK_LOG, 64));
            helper.succeedWhen(() -> {
                helper.assertTrue(WarehouseFixtures.count(setup.rack().items(), Items.OAK_LOG) == 64,
                        "the rack should hold 64 logs, got "
                                + WarehouseFixtures.count(setup.rack().items(), Items.OAK_LOG) + ", input "
                                + terminal.input().getStackInSlot(0).getCount() + ", near intake "
                                + helper.getBlockEntity(NEAR, PackingStationBlockEntity.class)
                                .isEmpty());
                helper.assertTrue(terminal.input().getStackInSlot(0).isEmpty(), "the input should be empty");
            });
        });
    }

    /**
     * Only NEAR is placed by setup. The terminal at (1,1,7) sits above the duct block at (1,1,8).
     */
    @ServusGameTest(timeoutTicks = 1200)
    public static void terminalBesideControllerIsNoStock(final GameTestHelper helper) {
        var setup = setup(helper, 0, false, true);
        final var terminalPos = new BlockPos(1, 1, 7);
        helper.setBlock(terminalPos, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        // extend the data duct to the terminal
        for (var x = 1; x <= 2; x++) {
            // Ducts at x=1 and x=2 join the run from setup, giving one duct line from x=1 to x=7.
            TerminalWiring.dataDuct(helper, new BlockPos(x, 1, 8));
        }
        // a second Packing Station next to the controller whose buffer must not count as stock
        final var wirelessPos = new BlockPos(0, 1, 5);
        // This station at (0,1,5) touches no duct block, and its seven emeralds sit in its
        // outgoing buffer.
        helper.setBlock(wirelessPos, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        var wireless = helper.getBlockEntity(wirelessPos, PackingStationBlockEntity.class);
        wireless.outgoing().setStackInSlot(0, new ItemStack(Items.EMERALD, 7));
        helper.runAfterDelay(10, () -> {
            var terminal = helper.getBlockEntity(terminalPos,
                    StorageTerminalBlockEntity.class);
            // Five diamonds go into the terminal's output slot and 64 logs into its input slot.
            // The warehouse is reached through NEAR's network() and must exist.
            terminal.output().setStackInSlot(0, new ItemStack(Items.DIAMOND, 5));
            terminal.input().setStackInSlot(0, new ItemStack(Items.OAK_LOG, 64));
            var network = helper.getBlockEntity(NEAR, PackingStationBlockEntity.class)
                    .network().orElseThrow();
            final var logs = ItemKey.of(new ItemStack(Items.OAK_LOG));
            // Success needs zero emeralds and zero diamonds in the index, all 64 logs in the rack
            // and an empty input. The index must count the logs as exactly 64, not twice that, so
            // each log is counted once.
            helper.succeedWhen(() -> {
                helper.assertTrue(network.index().count(ItemKey.of(new ItemStack(Items.EMERALD))) == 0,
                        "the second Packing Station's buffer is no stock");
                helper.assertTrue(WarehouseFixtures.count(setup.rack().items(), Items.OAK_LOG) == 64,
                        "the rack should hold 64 logs, got "
                                + WarehouseFixtures.count(setup.rack().items(), Items.OAK_LOG) + ", input "
                                + terminal.input().getStackInSlot(0).getCount());
                helper.assertTrue(terminal.input().getStackInSlot(0).isEmpty(), "the input should be empty");
                helper.assertTrue(network.index().count(ItemKey.of(new ItemStack(Items.DIAMOND))) == 0,
                        "the Output row is no stock");
                helper.assertTrue(network.index().count(logs) == 64,
                        "stock counts the 64 logs once, got " + network.index().count(logs));
            });
        });
    }
}
