/*
 * Game tests for slot locks on racks and station buffers. They check that a locked slot is closed
 * to menu clicks, shift-clicks, hoppers and a PULL side, and that a put-away or pick places
 * matching IN and OUT locks under one job id and frees them once the goods arrive. They also check
 * that a lock with no owning job expires, that locks survive a save and reload, and that a pick
 * whose source rack disappears is planned again. The larger tests build a MiniWarehouse at ORIGIN,
 * while the standalone ones use LONE_RACK or LONE_STATION. Most tests assert inside delayed or
 * polled callbacks so that block ticks can run first.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.transfer.ResourceHandler;

/**
 * Stock locks: no two picks may take the same items, neither hands, hoppers nor a PULLing station may
 * touch a locked slot, and locks are released after delivery or when no job owns them.
 */
public final class SlotLockGameTests {

    /**
     * ORIGIN anchors the MiniWarehouse tests, while LONE_RACK and LONE_STATION hold single blocks
     * for the tests that need no warehouse.
     */
    private static final BlockPos ORIGIN = new BlockPos(3, 1, 4);
    private static final BlockPos LONE_RACK = new BlockPos(2, 1, 2);
    private static final BlockPos LONE_STATION = new BlockPos(6, 1, 6);
    /**
     * Job id for locks placed by hand; the orphan test counts on no planned job owning it.
     */
    private static final int FOREIGN_JOB = Integer.MAX_VALUE;

    /**
     * Keys are built from one-item stacks and name the item asked for in feedStation and
     * available.
     */
    private static final ItemKey COBBLE = ItemKey.of(new ItemStack(Items.COBBLESTONE));
    private static final ItemKey IRON = ItemKey.of(new ItemStack(Items.IRON_INGOT));

    private SlotLockGameTests() {}

    /**
     * Places the outbound station one block south of rail 0, facing south, so the warehouse
     * network can reach it.
     */
    private static OutboundStationBlockEntity outbound(GameTestHelper helper, MiniWarehouse warehouse) {
        return WarehouseFixtures.outbound(helper, warehouse.railPos(0).south(), Direction.SOUTH);
    }

    /**
     * Number of lock entries a handler holds; a result of zero means every lock has been released.
     */
    private static int locks(LockedSlots slots) {
        return slots.locked().size();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void lockedSlotIsClosedToHandsAndHoppers(GameTestHelper helper) {
        HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, LONE_RACK, Direction.SOUTH);
        // Slot 0 gets 20 bread with an OUT lock for all 20, and empty slot 1 is reserved by an IN
        // lock for 64 cobblestone.
        rack.items().insertItem(0, new ItemStack(Items.BREAD, 20), false);
        rack.items().lock(0, new SlotLock(SlotLock.Kind.OUT, ItemKey.of(new ItemStack(Items.BREAD)), 20,
                FOREIGN_JOB));
        rack.items().lock(1, new SlotLock(SlotLock.Kind.IN, COBBLE, 64, FOREIGN_JOB));

        // A hopper in its default state points down, so it pushes its contents into the rack
        // below.
        helper.setBlock(LONE_RACK.above(), Blocks.HOPPER.defaultBlockState());
        HopperBlockEntity hopper =
                helper.getBlockEntity(LONE_RACK.above(), HopperBlockEntity.class);
        // These 5 cobblestone must land in a free slot and never in the IN-locked slot 1.
        hopper.setItem(0, new ItemStack(Items.COBBLESTONE, 5));

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        HeavyRackMenu menu = HeavyRackMenu.forSection(1, player.getInventory(), rack);
        // the OUT slot may not be taken into the cursor
        menu.clicked(0, 0, ContainerInput.PICKUP, player);
        // The cursor stays empty and slot 0 still holds all 20 bread.
        helper.assertTrue(menu.getCarried().isEmpty() && rack.items().getStackInSlot(0).getCount() == 20,
                "a click on the OUT locked slot takes nothing");
        // the IN lock: shift-clicked cobblestone skips the OUT-locked slot and passes the IN-locked one
        player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 10));
        // In the menu, the player's slots follow the rack slots, with 27 main-inventory slots
        // before the hotbar, so this index is hotbar slot 0 holding the 10 cobblestone.
        menu.quickMoveStack(player, menu.rackSlots() + 27);
        // The 10 cobblestone skip slot 0 (OUT, bread) and slot 1 (IN) and land in slot 2.
        helper.assertTrue(rack.items().getStackInSlot(1).isEmpty()
                        && rack.items().getStackInSlot(2).is(Items.COBBLESTONE),
                "shift click passes the IN locked slot");

        helper.runAfterDelay(40, () -> {
            helper.assertTrue(rack.items().getStackInSlot(1).isEmpty(), "the hopper does not fill the locked slot");
            // 15 is the 10 from the shift-click plus the 5 pushed by the hopper during the 40
            // ticks.
            helper.assertTrue(WarehouseFixtures.count(rack, Items.COBBLESTONE) == 15,
                    "the hopper fills free slots, rack has " + WarehouseFixtures.count(rack, Items.COBBLESTONE));
            // A real extraction of up to 64 from slot 0 returns nothing, even though 20 bread sit
            // there.
            helper.assertTrue(Transfer.extractItem(rack.items(), 0, 64, false).isEmpty(),
                    "nothing takes from the locked slot");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void pullSideRespectsLocks(GameTestHelper helper) {
        // The station faces north and the chest is placed south of it, on the side set to PULL
        // below.
        InboundStationBlockEntity station = WarehouseFixtures.inbound(helper, LONE_STATION, Direction.NORTH);
        helper.setBlock(LONE_STATION.south(), Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = helper.getBlockEntity(LONE_STATION.south(),
                ChestBlockEntity.class);
        chest.setItem(0, new ItemStack(Items.BREAD, 64));
        // relativeSide maps the world direction south to the station's own side before it is set
        // to PULL.
        station.sideConfig().set(station.relativeSide(Direction.SOUTH), SideMode.PULL);

        // slot 0: locked OUT with 20 bread parked in it -> no new bread may be pulled into it
        station.buffer().insertItem(0, new ItemStack(Items.BREAD, 20), false);
        // The OUT lock covers the 20 bread already parked, so the pull may not add bread to this
        // slot.
        station.buffer().lock(0, new SlotLock(SlotLock.Kind.OUT, ItemKey.of(new ItemStack(Items.BREAD)), 20,
                FOREIGN_JOB));
        // the other slots are full, so only slot 1 with its 54 bread has room for 10 more
        for (int slot = 2; slot < station.buffer().getSlots(); slot++) {
            // Filling slots 2 onward with stone leaves room for bread only in slot 1.
            station.buffer().insertItem(slot, new ItemStack(Items.STONE, 64), false);
        }
        // 54 bread leaves room for exactly 10 more in a stack of 64.
        station.buffer().insertItem(1, new ItemStack(Items.BREAD, 54), false);

        helper.runAfterDelay(40, () -> {
            helper.assertTrue(station.buffer().getStackInSlot(0).getCount() == 20, "the locked slot keeps 20 bread");
            helper.assertTrue(station.buffer().getStackInSlot(1).getCount() == 64, "the free slot is topped up to a stack");
            // 64 minus the 10 pulled into slot 1 leaves 54 in the chest.
            helper.assertTrue(chest.countItem(Items.BREAD) == 54,
                    "the 54 bread the buffer had no room for stay in the chest, has " + chest.countItem(Items.BREAD));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void putAwayLocksAndReleases(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            // The intake is cast to ResourceHandler so Transfer can insert the 40 cobblestone into
            // it.
            Transfer.insertItem((ResourceHandler) station.intake(), new ItemStack(Items.COBBLESTONE, 40), false);
            // Polls up to 20 ticks for the station to claim slot 0, which happens when a put-away
            // job is planned.
            Waits.when(helper, () -> station.isClaimed(0), 20,
                    () -> "the station slot should be locked", () -> {
                        // The claiming job's id is the key for both the rack's and the buffer's
                        // lock amounts.
                        int job = station.claimedBy(0);
                        var rack = warehouse.rack().items();
                        // One job holds both ends: IN 40 on the rack where the goods will go, and
                        // OUT 40 on the buffer they leave.
                        helper.assertTrue(rack.lockedAmount(job, SlotLock.Kind.IN) == 40
                                        && station.buffer().lockedAmount(job, SlotLock.Kind.OUT) == 40,
                                "the rack holds an IN lock and the station an OUT lock for 40 of the same job");
                        // Allows up to 360 ticks for the shuttle to carry all 40 into the rack.
                        Waits.when(helper, () -> warehouse.rackCount(Items.COBBLESTONE) == 40, 360,
                                () -> "the cobblestone should reach the rack", () -> {
                                    helper.assertTrue(locks(rack) == 0 && locks(station.buffer()) == 0,
                                            "every lock is released after delivery");
                                    helper.succeed();
                                });
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 500)
    public static void pickLocksAndReleases(GameTestHelper helper) {
        // The rack is stocked with 64 iron, and the pick below locks 16 of them.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).stock(new ItemStack(Items.IRON_INGOT, 64));
        OutboundStationBlockEntity station = outbound(helper, warehouse);
        helper.runAfterDelay(10, () -> {
            // feedStation returns an empty string when the pick is planned, and otherwise a
            // refusal reason that is shown in the message.
            String refusal = warehouse.network().feedStation(station, IRON, 16);
            helper.assertTrue(refusal.isEmpty(), "the feed is planned, refused " + refusal);
            var rack = warehouse.rack().items();
            // A single rack lock covers the 16 iron of this pick.
            helper.assertTrue(rack.locked().size() == 1 && rack.locked().getFirst().lock().amount() == 16,
                    "16 iron are locked in the rack");
            // The rack lock's job id must match the IN lock on the station buffer.
            int job = rack.locked().getFirst().lock().jobId();
            helper.assertTrue(station.buffer().lockedAmount(job, SlotLock.Kind.IN) == 16,
                    "a buffer slot is locked for the same pick");
            // 64 stocked minus 16 locked gives the 48 reported as available.
            helper.assertTrue(warehouse.network().available(IRON) == 48, "only unlocked iron counts as available");
            Waits.when(helper, () -> station.bufferCount(IRON) == 16, 360,
                    () -> "the iron should arrive", () -> {
                        helper.assertTrue(locks(rack) == 0 && locks(station.buffer()) == 0,
                                "every lock is released after delivery");
                        // 64 minus the 16 delivered leaves 48 in the rack.
                        helper.assertTrue(warehouse.rackCount(Items.IRON_INGOT) == 48, "48 iron stay in the rack");
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void picksDoNotShareItems(GameTestHelper helper) {
        // All 64 cobblestone sit in one slot, so the picks of 40 and 24 use up the slot exactly.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).stock(new ItemStack(Items.COBBLESTONE, 64));
        OutboundStationBlockEntity station = outbound(helper, warehouse);
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(warehouse.network().feedStation(station, COBBLE, 40).isEmpty(), "the first pick is planned");
            helper.assertTrue(warehouse.network().feedStation(station, COBBLE, 24).isEmpty(),
                    "the second pick takes the rest of the slot");
            String refusal = warehouse.network().feedStation(station, COBBLE, 1);
            // With 40 + 24 = 64 locked, even one more item is refused as out_of_stock.
            helper.assertTrue(refusal.equals("out_of_stock"), "nothing is left for a third, refused " + refusal);
            // Slot 0 carries one OUT lock per pick, so a slot can hold several locks at once.
            helper.assertTrue(warehouse.rack().items().locksOf(0).size() == 2, "both picks share the slot");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void orphanLockIsReleased(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).stock(new ItemStack(Items.COBBLESTONE, 30));
        // no job owns this lock, so it must be released after a while
        warehouse.rack().items().lock(0, new SlotLock(SlotLock.Kind.OUT, COBBLE, 30, FOREIGN_JOB));
        helper.runAfterDelay(20, () -> {
            // After 20 ticks the lock is still in place, and available reports 0 of the 30.
            helper.assertTrue(warehouse.rack().items().isLocked(0) && warehouse.network().available(COBBLE) == 0,
                    "the orphan lock holds for now");
            // Polls up to 350 ticks for the unowned lock to be dropped.
            Waits.when(helper, () -> !warehouse.rack().items().isLocked(0), 350,
                    () -> "the orphan lock should be released", () -> {
                        helper.assertTrue(warehouse.network().available(COBBLE) == 30,
                                "the cobblestone is available again");
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void locksSurviveAReload(GameTestHelper helper) {
        HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, LONE_RACK, Direction.SOUTH);
        rack.items().insertItem(3, new ItemStack(Items.COBBLESTONE, 30), false);
        // Two OUT locks for jobs 7 and 8 share slot 3, covering 12 + 10 = 22 of its 30
        // cobblestone.
        rack.items().lock(3, new SlotLock(SlotLock.Kind.OUT, COBBLE, 12, 7));
        rack.items().lock(3, new SlotLock(SlotLock.Kind.OUT, COBBLE, 10, 8));
        // Slot 5 is empty but carries an IN lock for job 9.
        rack.items().lock(5, new SlotLock(SlotLock.Kind.IN, COBBLE, 64, 9));

        // Reloading rebuilds the rack from saved data, so the asserts read a new block entity.
        HeavyRackBlockEntity loaded = (HeavyRackBlockEntity) PersistGameTests.reload(helper, LONE_RACK);
        // Both OUT locks of slot 3 come back, and job 8 still owns 10.
        helper.assertTrue(loaded.items().locksOf(3).size() == 2
                        && loaded.items().lockedAmount(8, SlotLock.Kind.OUT) == 10,
                "both OUT locks of slot 3 come back");
        // lockOf reads slot 5's single lock, whose kind and job must both survive the reload.
        helper.assertTrue(loaded.items().lockOf(5) != null && loaded.items().lockOf(5).kind() == SlotLock.Kind.IN
                        && loaded.items().lockOf(5).jobId() == 9,
                "the IN lock of slot 5 comes back");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void brokenSourceReplansThePick(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).stock(new ItemStack(Items.IRON_INGOT, 16));
        // a second iron rack by rail 2, farther away than the near one
        BlockPos farRail = warehouse.railPos(2).east();
        WarehouseFixtures.railOnStone(helper, farRail);
        HeavyRackBlockEntity farRack = WarehouseFixtures.rack(helper, farRail.north(), Direction.SOUTH);
        // The far rack holds the same 16 iron, so it alone can cover the pick once the near rack
        // is gone.
        WarehouseFixtures.put(farRack, new ItemStack(Items.IRON_INGOT, 16));

        OutboundStationBlockEntity station = outbound(helper, warehouse);
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(warehouse.network().feedStation(station, IRON, 16).isEmpty(), "the pick is planned");
            // Only the near rack has a lock, so the planner chose it over the far one.
            helper.assertTrue(warehouse.rack().items().locked().size() == 1,
                    "the near rack is the cheapest source");
            // Replacing the near rack with air removes the locked source after the pick is
            // planned.
            helper.setBlock(warehouse.rackPos(), Blocks.AIR.defaultBlockState());
            // Allows up to 480 ticks for the pick to be planned again and delivered from the far
            // rack.
            Waits.when(helper, () -> station.bufferCount(IRON) == 16, 480,
                    () -> "the pick should be planned again from the far rack, buffer has " + station.bufferCount(IRON),
                    () -> {
                        // The far rack dropping from 16 to 0 shows the replanned pick took its
                        // iron from there.
                        helper.assertTrue(WarehouseFixtures.count(farRack, Items.IRON_INGOT) == 0,
                                "the far rack gave its iron");
                        helper.succeed();
                    });
        });
    }
}
