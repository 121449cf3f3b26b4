/*
 * Live tests that build a mini warehouse, disturb a cargo flow (a rack that fills, a rack or
 * outbound station removed mid-trip, no rack with room) and check where the items end up. Each
 * test chains Waits.when calls: a condition, a tick budget, a message supplier for failure and a
 * continuation that asserts and then either waits again or calls succeed. The shared dropped
 * helper counts loose item entities of one kind; every test requires it to read zero at the end.
 * Three of the four tests wait ten ticks before inserting cargo or planning a feed.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleFleet;
import io.github.velvonor.mc.servus.shuttles.shuttle.StrandReason;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Items the shuttle carries that the destination leaves behind. What it could not put in has to
 * keep moving, not drop on the floor.
 */
public final class LeftoverGameTests {

    /**
     * The west-most rail cell; the rack sits one block north of it and the garage north of the
     * next rail.
     */
    private static final BlockPos ORIGIN = new BlockPos(3, 1, 4);

    /** Full stacks put into each chest. */
    private static final int CHEST_STACKS = 10;

    private LeftoverGameTests() {}

    // === rig =============================================================================

    /** Counts the dropped items of one kind lying in the test area. */
    private static int dropped(GameTestHelper helper, Item item) {
        // Counts items, not entities: two dropped stacks of 30 and 10 cobblestone give 40.
        int count = 0;
        for (ItemEntity entity : helper.getEntities(EntityType.ITEM)) {
            if (entity.getItem().is(item)) {
                count += entity.getItem().getCount();
            }
        }
        return count;
    }

    /** A chest holding ten full stacks of cobblestone. */
    private static ChestBlockEntity chestOfCobblestone(GameTestHelper helper, BlockPos pos) {
        // The chest block has to be placed before its block entity can be fetched on the next
        // line.
        helper.setBlock(pos, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest =
                helper.getBlockEntity(pos, ChestBlockEntity.class);
        // Slots 0 to 9 each get 64, so one chest holds 640 cobblestone, the figure the first
        // test's total is built from.
        for (int slot = 0; slot < CHEST_STACKS; slot++) {
            chest.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        return chest;
    }

    /** A second rack on its own rail west of the line. */
    private static HeavyRackBlockEntity farRack(GameTestHelper helper, MiniWarehouse warehouse) {
        // The far rack mirrors the main one a block further west: its rail is west of rail 0, and
        // the rack stands north of that rail, facing south onto it.
        BlockPos rail = warehouse.railPos(0).west();
        WarehouseFixtures.railOnStone(helper, rail);
        return WarehouseFixtures.rack(helper, rail.north(), Direction.SOUTH);
    }

    // === leftovers ========================================================================

    /**
     * The inbound station pulls cobblestone from two chests into a rack that fills up. Every
     * cobblestone ends in the rack, the station's buffer or a chest, none of it on the floor.
     */
    @ServusGameTest(timeoutTicks = 1200)
    public static void fastPullsIntoAFullRackDropNothing(GameTestHelper helper) {
        // The rack is filled with stone and then two slots are reworked, so cobblestone can only
        // go into slots 0 and 1; the wait below expects it to top out at 128, which is the 40
        // already there plus 88 pulled.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        WarehouseFixtures.fill(warehouse.rack(), Items.STONE);
        warehouse.rack().items().setStackInSlot(0, ItemStack.EMPTY);
        warehouse.rack().items().setStackInSlot(1, new ItemStack(Items.COBBLESTONE, 40));

        InboundStationBlockEntity station = warehouse.withInbound();
        BlockPos stationPos = warehouse.inboundPos();
        ChestBlockEntity east = chestOfCobblestone(helper, stationPos.east());
        ChestBlockEntity west = chestOfCobblestone(helper, stationPos.west());
        // Sides are set relative to the station's facing, so both world directions are converted
        // first; PULL on east and west makes the station draw from both chests.
        station.sideConfig().set(station.relativeSide(Direction.EAST), SideMode.PULL);
        station.sideConfig().set(station.relativeSide(Direction.WEST), SideMode.PULL);

        // Two chests of 640 plus the 40 already in the rack.
        int total = 1320;
        // The run has settled when the rack holds 128 cobblestone, no job is riding or queued and
        // the station shows blocked; the 1150-tick budget stays inside the 1200-tick timeout.
        Waits.when(helper,
                () -> warehouse.rackCount(Items.COBBLESTONE) == 128
                        && warehouse.network().ridingJobs() == 0
                        && warehouse.network().queuedJobs() == 0
                        && WarehouseFixtures.blocked(helper, stationPos),
                1150,
                () -> "the rack should fill up and the station wait, rack has "
                        + warehouse.rackCount(Items.COBBLESTONE),
                () -> {
                    // Conservation check: the 1320 cobblestone (640 + 640 + 40) must all be in the
                    // rack, the station buffer or the chests. With 128 in the rack, the buffer and
                    // chests must hold the other 1192, and anything missing counts as lost.
                    int kept = warehouse.rackCount(Items.COBBLESTONE)
                            + WarehouseFixtures.count(station.buffer(), Items.COBBLESTONE)
                            + east.countItem(Items.COBBLESTONE) + west.countItem(Items.COBBLESTONE);
                    // Counting what is kept catches lost items; this line separately proves none
                    // of them is lying on the floor.
                    helper.assertTrue(dropped(helper, Items.COBBLESTONE) == 0, "no cobblestone drops");
                    helper.assertTrue(kept == total,
                            "every cobblestone is in the rack, the buffer or a chest: " + kept
                                    + " of " + total);
                    helper.succeed();
                });
    }

    /**
     * Cargo whose reserved rack is removed while the shuttle carries it is driven to the far
     * rack instead of being dropped.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void leftoverIsRoutedAgain(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        // The far rack is the only other place the cargo can be routed to once the near rack goes.
        HeavyRackBlockEntity far = farRack(helper, warehouse);

        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10L, () -> {
            // Not a simulation (false); the 40 cobblestone really enters the intake.
            Transfer.insertItem(station.intake(),
                    new ItemStack(Items.COBBLESTONE, 40), false);
            // An empty station and exactly one riding job mean the shuttle has picked the cargo up
            // and is on its way.
            Waits.when(helper,
                    () -> station.isEmpty() && warehouse.network().ridingJobs() == 1, 240,
                    () -> "the shuttle should load the cobblestone",
                    () -> {
                        // Proves the reservation is on the near rack and not the far one, so
                        // reaching the far rack later can only come from routing the cargo again.
                        helper.assertTrue(!warehouse.rack().items().locked().isEmpty()
                                && far.items().locked().isEmpty(),
                                "the near rack holds the room for the cobblestone");
                        // Remove the near rack while the shuttle carries the cargo.
                        helper.setBlock(warehouse.rackPos(), Blocks.AIR.defaultBlockState());
                        // Success needs all 40 cobblestone in the far rack within 480 ticks.
                        Waits.when(helper,
                                () -> WarehouseFixtures.count(far, Items.COBBLESTONE) == 40, 480,
                                () -> "the cobblestone should end in the far rack, it has "
                                        + WarehouseFixtures.count(far, Items.COBBLESTONE),
                                () -> {
                                    helper.assertTrue(dropped(helper, Items.COBBLESTONE) == 0,
                                            "nothing drops");
                                    helper.succeed();
                                });
                    });
        });
    }

    /**
     * When no rack has room, the shuttle parks in its garage with the cargo and the lamp red,
     * and the garage names what it carries. The next rack that opens up gets the parked cargo.
     */
    @ServusGameTest(timeoutTicks = 900)
    public static void noRoomParksInTheGarage(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);

        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10L, () -> {
            Transfer.insertItem(station.intake(),
                    new ItemStack(Items.COBBLESTONE, 40), false);
            Waits.when(helper,
                    () -> station.isEmpty() && warehouse.network().ridingJobs() == 1, 240,
                    () -> "the shuttle should load the cobblestone",
                    () -> {
                        // Removing the only rack leaves the carried cargo with nowhere to go.
                        helper.setBlock(warehouse.rackPos(), Blocks.AIR.defaultBlockState());
                        // The network queries below take level coordinates, while the fixtures use
                        // test-local ones, so the garage position is converted once here.
                        BlockPos garage = helper.absolutePos(warehouse.garagePos());
                        // The shuttle counts as parked when the garage is blocked and lit and the
                        // network lists no shuttle views for that garage.
                        Waits.when(helper,
                                () -> WarehouseFixtures.blocked(helper, warehouse.garagePos())
                                        && WarehouseFixtures.lit(helper, warehouse.garagePos())
                                        && warehouse.network().shuttleViews(garage).isEmpty(),
                                360,
                                () -> "the garage lamp should turn red",
                                () -> {
                                    List<ShuttleFleet.Stranded> stranded =
                                            warehouse.network().stranded(garage);
                                    // Exactly one stranded entry is expected, carrying all 40
                                    // cobblestone and marked NO_ROOM.
                                    helper.assertTrue(stranded.size() == 1
                                                    && stranded.getFirst().cargo().getCount() == 40
                                                    && stranded.getFirst().reason() == StrandReason.NO_ROOM,
                                            "the garage names the parked cargo: " + stranded);
                                    /* reload while parked: the cargo is still named and
                                     * nothing drops. */
                                    PersistGameTests.reload(helper, warehouse.garagePos());
                                    // Thirty ticks give the reloaded garage time to come back
                                    // before the stranded list is checked again.
                                    helper.runAfterDelay(30L, () -> {
                                        helper.assertTrue(warehouse.network().stranded(garage)
                                                        .size() == 1,
                                                "the cargo is still parked after a reload");
                                        helper.assertTrue(dropped(helper, Items.COBBLESTONE) == 0,
                                                "nothing drops");
                                        /* a new rack: the parked cargo goes in. */
                                        WarehouseFixtures.rack(helper, warehouse.rackPos(), Direction.SOUTH);
                                        // Placing a rack at the old position should draw the
                                        // parked cargo out of the garage within 480 ticks.
                                        Waits.when(helper,
                                                () -> warehouse.rackCount(Items.COBBLESTONE) == 40,
                                                480,
                                                () -> "the parked cargo should go into the new rack",
                                                () -> {
                                                    // Once the cargo is stored, the garage's activity
                                                    // must have left BLOCKED.
                                                    helper.assertTrue(
                                                            WarehouseFixtures.activity(helper, warehouse.garagePos())
                                                                    != StorageNodeBlocks.Activity.BLOCKED,
                                                            "the lamp is no longer red");
                                                    helper.succeed();
                                                });
                                    });
                                });
                    });
        });
    }

    /**
     * Iron picked for an outbound station that is removed while the shuttle carries it goes
     * back into a rack instead of dropping.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void pickForABrokenDestinationIsStored(GameTestHelper helper) {
        // The rack starts with 64 iron, so every later count is measured against that stock.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN)
                .stock(new ItemStack(Items.IRON_INGOT, 64));
        // The outbound station stands south of rail 0, facing south.
        OutboundStationBlockEntity station = WarehouseFixtures.outbound(
                helper, warehouse.railPos(0).south(), Direction.SOUTH);

        helper.runAfterDelay(10L, () -> {
            // feedStation returns an empty result when the feed is accepted, which is what this
            // asserts.
            helper.assertTrue(warehouse.network()
                    .feedStation(station, ItemKey.of(new ItemStack(Items.IRON_INGOT)), 16).isEmpty(),
                    "the feed is planned");
            // 48 left in the rack means the 16 requested ingots have been picked (64 - 16).
            Waits.when(helper,
                    () -> warehouse.rackCount(Items.IRON_INGOT) == 48, 240,
                    () -> "the shuttle should load the iron",
                    () -> {
                        // The outbound station is removed while the shuttle is carrying the iron
                        // to it.
                        helper.setBlock(warehouse.railPos(0).south(), Blocks.AIR.defaultBlockState());
                        // A full 64 back in the rack with no riding job means all 16 ingots were
                        // stored again.
                        Waits.when(helper,
                                () -> warehouse.rackCount(Items.IRON_INGOT) == 64
                                        && warehouse.network().ridingJobs() == 0,
                                360,
                                () -> "the iron should go back into a rack, rack has "
                                        + warehouse.rackCount(Items.IRON_INGOT),
                                () -> {
                                    helper.assertTrue(dropped(helper, Items.IRON_INGOT) == 0,
                                            "no iron drops");
                                    helper.succeed();
                                });
                    });
        });
    }
}
