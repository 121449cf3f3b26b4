/*
 * Game tests for how supply and harvest runs book slot locks, on the field head's per-part buffer
 * and on warehouse racks. Each test builds a farm through FarmFixtures and waits a few ticks with
 * runAfterDelay. It then polls with Waits.when, which takes a condition, a tick budget, a failure
 * message and the next step, so checks run in order as the run progresses. Lock state is read
 * straight from LockedSlots, either the head buffer's slots or a rack's items. One test also saves
 * and reloads a head to check that reservations are stored in its tag.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleFleet;
import io.github.velvonor.mc.servus.shuttles.shuttle.StrandReason;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;

/** The head's lock story: supply runs book their reservation in the head's per-part buffer. */
public final class FieldLockGameTests {
    /**
     * Template position of a second rack that starts empty, so the harvest test can show wheat
     * skips it for the rack already holding wheat.
     */
    private static final BlockPos NEAR_RACK = new BlockPos(3, 1, 7);
    /**
     * Two job ids used as lock owners; the tests only rely on their being different from each
     * other.
     */
    private static final int JOB = 0xDBBA1;
    private static final int OTHER_JOB = 0xDBBA2;

    private FieldLockGameTests() {
    }

    /**
     * A shuttle stack built around the harvester item, handed to FarmFixtures.farm in place of the
     * plain MK1 shuttle.
     */
    private static ItemStack harvester() {
        return FarmFixtures.shuttleWith(ServusShuttlesItems.HARVESTER.get());
    }

    /**
     * The buffer's slot index for a part is the Part enum's ordinal, so this reads the locks on
     * the seeds part only.
     */
    private static List<SlotLock> seedLocks(FieldHeadBlockEntity head) {
        return head.buffer().slots().locksOf(SupplyBuffer.Part.SEEDS.ordinal());
    }

    /**
     * Flattens every locked entry to its SlotLock and keeps those of the given kind whose key item
     * is the given Item; Items are singletons, so == compares them. The result is the unmodifiable
     * list from toList.
     */
    private static List<SlotLock> locks(LockedSlots slots, SlotLock.Kind kind, Item item) {
        return slots.locked().stream().map(LockedSlots.Locked::lock)
                .filter(lock -> lock.kind() == kind && lock.key().item() == item).toList();
    }

    @ServusGameTest(timeoutTicks = 500)
    public static void supplyRunLocksHeadAndRack(GameTestHelper helper) {
        // The rack holds exactly 64 wheat seeds, so one supply run can move the whole stock and
        // the rack should end empty.
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        HeavyRackBlockEntity rack = farm.rack();
        WarehouseFixtures.put(rack, new ItemStack(Items.WHEAT_SEEDS, 64));
        FieldHeadBlockEntity head = farm.head();

        helper.runAfterDelay(3L, () -> {
            // Choosing wheat seeds as the crop is what starts the supply run this test watches.
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));

            Waits.when(helper, () -> !seedLocks(head).isEmpty(), 100,
                    () -> "the supply run should lock the head's seed part", () -> {
                // The first wait passes as soon as any seed lock exists, so these checks see the
                // run while it is still in flight.
                SlotLock in = seedLocks(head).getFirst();
                List<SlotLock> out = locks(rack.items(), SlotLock.Kind.OUT, Items.WHEAT_SEEDS);
                // The head part carries an IN lock (room to receive) and the rack an OUT lock
                // (goods to give), both for 64 and tied by one jobId, so a single run owns both
                // ends.
                helper.assertTrue(in.kind() == SlotLock.Kind.IN && in.amount() == 64,
                        "the head part is IN locked for 64 seeds, got " + in);
                helper.assertTrue(out.size() == 1 && out.getFirst().amount() == 64
                                && out.getFirst().jobId() == in.jobId(),
                        "the rack slot is OUT locked for the same run, got " + out);

                // A zero from FarmFixtures.out together with 64 seeds in the head marks the run as
                // finished, and only then are the locks expected to be released.
                Waits.when(helper, () -> head.supplyCount(SupplyBuffer.Part.SEEDS) == 64
                        && FarmFixtures.out(helper) == 0, 400,
                        () -> "the seeds should reach the head, it holds "
                                + head.supplyCount(SupplyBuffer.Part.SEEDS), () -> {
                    helper.assertTrue(seedLocks(head).isEmpty() && rack.items().locked().isEmpty(),
                            "no lock is left after the run");
                    helper.assertTrue(WarehouseFixtures.count(rack, Items.WHEAT_SEEDS) == 0
                                    && FarmFixtures.noItemsLying(helper), "nothing is lost");
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void headPartsKeepTheirReservations(GameTestHelper helper) {
        // Timeout is short because every step after the 3-tick delay runs in the same tick, with
        // no waiting on shuttles.
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        FieldHeadBlockEntity head = farm.head();

        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));

            var seeds = SupplyBuffer.Part.SEEDS;
            // Worked through with the part's level L: 20 seeds go in, then JOB reserves the L - 20
            // room left, leaving supplyRoom at 0.
            int level = head.supplyLevel(seeds);
            head.fillSupply(seeds, Items.WHEAT_SEEDS, 20);
            // The IN lock covers exactly the remaining room, so the next unlocked fill of 64 must
            // add nothing.
            head.lockSupplyIn(JOB, seeds, level - 20);
            // Spare seeds never take the room a run reserved.
            helper.assertTrue(head.fillSupply(seeds, Items.WHEAT_SEEDS, 64) == 0
                            && head.supplyRoom(seeds) == 0, "reserved room takes no spare seeds");

            // OTHER_JOB's OUT lock books 15 of the 20 seeds, so 20 - 15 = 5 stay available to
            // anyone.
            helper.assertTrue(head.lockSupplyOut(OTHER_JOB, seeds, 15) == 15
                            && head.supplyAvailable(seeds) == 5,
                    "a field shuttle reserves 15 of the 20 seeds beside the reserved room");

            // Saving and reloading the head must keep the who-booked-what bookkeeping.
            CompoundTag tag = head.saveWithFullMetadata(helper.getLevel().registryAccess());
            // The copy is built at the head's position and state but never placed in the level;
            // only its loaded buffer is checked.
            FieldHeadBlockEntity copy = new FieldHeadBlockEntity(head.getBlockPos(), head.getBlockState());
            copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                    helper.getLevel().registryAccess(), tag));
            helper.assertTrue(copy.buffer().count(seeds) == 20
                            && copy.buffer().reservedIn(seeds, 0) == level - 20
                            && copy.buffer().available(seeds) == 5, "the locks survive saving");

            // Whoever doesn't hold the matching lock only ever sees the spare seeds.
            helper.assertTrue(head.takeSupply(seeds, 20) == 5, "others take only the 5 seeds nobody reserved");
            helper.assertTrue(head.takeSupplyAs(OTHER_JOB, seeds, 15) == 15, "the field shuttle takes its 15");
            helper.assertTrue(head.fillSupplyAs(JOB, seeds, Items.WHEAT_SEEDS, level - 20) == level - 20,
                    "the supply run fills its reserved room");
            helper.assertTrue(seedLocks(head).isEmpty() && head.supplyCount(seeds) == level - 20,
                    "no lock is left, the part holds " + head.supplyCount(seeds));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void harvestGoesToTheHoldingRackWithLocks(GameTestHelper helper) {
        // Both plots are wheat at age 7, fully grown, so the harvester has exactly two plots to
        // clear.
        BlockPos[] plots = {new BlockPos(5, 1, 5), new BlockPos(6, 1, 5)};
        for (BlockPos plot : plots) {
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        HeavyRackBlockEntity near = WarehouseFixtures.rack(helper, NEAR_RACK, Direction.NORTH);
        // The farm's rack starts with 5 wheat; with one wheat from each of the two plots it should
        // reach 7, while the empty near rack stays at 0.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT, 5));

        // A one-element array lets the tick lambda change the flag. It latches to true once any
        // wheat IN lock is seen on the holding rack, because by the final check the lock has
        // already been released.
        boolean[] lockedOnTheWay = {false};
        helper.onEachTick(() -> lockedOnTheWay[0] |= !locks(farm.rack().items(), SlotLock.Kind.IN,
                Items.WHEAT).isEmpty());

        helper.runAfterDelay(2L, () -> {
            // The wait needs both plots to end as air, so the harvest must leave them unplanted.
            farm.head().setHarvestOnly(true);
            Waits.when(helper, () -> helper.getBlockState(plots[0]).isAir()
                            && helper.getBlockState(plots[1]).isAir() && FarmFixtures.out(helper) == 0, 550,
                    () -> "the wheat should be harvested and stored", () -> {
                        helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.WHEAT) == 7
                                        && WarehouseFixtures.count(near, Items.WHEAT) == 0,
                                "the wheat joins the rack holding wheat, it holds "
                                        + WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                        + ", the near rack " + WarehouseFixtures.count(near, Items.WHEAT));
                        helper.assertTrue(lockedOnTheWay[0], "the holding rack was IN locked for the wheat on the way");
                        helper.assertTrue(farm.rack().items().locked().isEmpty()
                                && near.items().locked().isEmpty(), "no lock is left");
                        helper.assertTrue(FarmFixtures.noItemsLying(helper), "nothing drops");
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 900)
    public static void fullWarehouseParksTheHarvester(GameTestHelper helper) {
        BlockPos plot = new BlockPos(5, 1, 5);
        FieldFixtures.crop(helper, plot, Blocks.CARROTS, 7);
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        // Filling the farm's only rack with cobblestone leaves no room, so the harvested carrots
        // cannot be stored anywhere.
        WarehouseFixtures.fill(farm.rack(), Items.COBBLESTONE);
        // Strandings are reported in world coordinates, the helper only speaks template ones.
        BlockPos garage = helper.absolutePos(FarmFixtures.GARAGE);

        helper.runAfterDelay(2L, () -> {
            farm.head().setHarvestOnly(true);
            // Done when the plot is cleared, the garage node shows as blocked and no shuttle views
            // are listed at the garage, meaning the harvester is parked rather than moving.
            Waits.when(helper, () -> helper.getBlockState(plot).isAir()
                            && WarehouseFixtures.blocked(helper, FarmFixtures.GARAGE)
                            && FarmFixtures.network(helper).shuttleViews(garage).isEmpty(),
                    400, () -> "the harvester should park in its garage with the carrots", () -> {
                        List<ShuttleFleet.Stranded> stranded = FarmFixtures.network(helper).stranded(garage);
                        // Exactly one stranding is expected, carrying carrots with reason NO_ROOM.
                        helper.assertTrue(stranded.size() == 1 && stranded.getFirst().cargo().is(Items.CARROT)
                                        && stranded.getFirst().reason() == StrandReason.NO_ROOM,
                                "the garage names the parked carrots: " + stranded);
                        helper.assertTrue(FarmFixtures.noItemsLying(helper), "the carrots must not drop");

                        // Clearing the rack makes room. The test then only waits for the carrots
                        // to arrive and the garage to leave BLOCKED, so the parked harvester must
                        // resume by itself.
                        farm.rack().clear();
                        Waits.when(helper, () -> WarehouseFixtures.count(farm.rack(), Items.CARROT) >= 1
                                        && FarmFixtures.out(helper) == 0
                                        && WarehouseFixtures.activity(helper, FarmFixtures.GARAGE)
                                        != StorageNodeBlocks.Activity.BLOCKED, 300,
                                () -> "the carrots should be stored once there is room", helper::succeed);
                    });
        });
    }
}
