/*
 * Game tests for the field head's supply buffer, which holds seeds, fertilizer and anti-corrosion
 * supplies. Most tests build a farm with FarmFixtures, stock its rack through WarehouseFixtures,
 * configure the head three ticks later, and then poll with Waits.when until the buffer counts and
 * the number of shuttles out reach the expected values. Once that happens they assert what is left
 * in the rack and on the ground. The drop and reload tests skip the shuttles and fill the buffer
 * directly with fillSupply. Two tests change fertilizing settings on the shared
 * ShuttlesStatsManager singleton.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeMode;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldWork;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

/** The field head's supply buffer: filled from the warehouse, reserves kept, stale supplies returned, dropped and saved. */
public final class FieldSupplyGameTests {
    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private FieldSupplyGameTests() {}

    private static ItemStack plainShuttle() {
        return new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get());
    }

    /** Short fertilize interval and two doses per plot, so the whole spread fits into test time. */
    private static void quickFertilizing() {
        // Both values are written to the shared INSTANCE, so they stay in effect for anything that
        // reads the stats manager later in the same run.
        ShuttlesStatsManager.INSTANCE.setFertilizeInterval(20);
        ShuttlesStatsManager.INSTANCE.setDosesPerPlot(2);
    }

    /** Sets bone meal as fertilizer, applied after planting, with the given reserve in the warehouse. */
    private static void boneMeal(FieldHeadBlockEntity head, int reserve) {
        head.setFertilizer(new ItemStack(Items.BONE_MEAL));
        head.setFertilizeMode(FertilizeMode.AFTER_PLANTING);
        // The reserve is the amount the supply run leaves in the warehouse. With 30 bone meal
        // stocked and a reserve of 10, supplyKeepsTheReserve expects 20 in the buffer.
        head.setReserve(reserve);
    }

    private static int buffered(FieldHeadBlockEntity head, SupplyBuffer.Part part) {
        return head.supplyCount(part);
    }

    /** Age of the crop on the plot, or -1 if there is none. */
    private static int age(GameTestHelper helper, BlockPos pos) {
        BlockState state = helper.getBlockState(pos);
        // Any block that is not a CropBlock, such as air, gives -1, so a check like age >= 4 fails
        // while the plot is empty.
        return state.getBlock() instanceof CropBlock crop ? crop.getAge(state) : -1;
    }

    private static String buffer(FieldHeadBlockEntity head) {
        // Used only in failure messages, so a timed-out wait reports all three buffer parts at
        // once.
        return "seeds " + buffered(head, SupplyBuffer.Part.SEEDS)
                + ", fertilizer " + buffered(head, SupplyBuffer.Part.FERTILIZER)
                + ", anti-corrosion " + buffered(head, SupplyBuffer.Part.ANTI_CORROSION);
    }

    /** A run fills all three parts of the buffer, leaves the surplus in the rack, and drops nothing. */
    @ServusGameTest(timeoutTicks = 700)
    public static void supplyRunFillsTheBuffer(GameTestHelper helper) {
        // The rack holds 100 wheat seeds in two stacks. The buffer is expected to take 64 seeds,
        // all 30 bone meal, and as much honeycomb as the configured anti-corrosion level.
        var farm = FarmFixtures.farm(helper, plainShuttle());
        HeavyRackBlockEntity rack = farm.rack();
        WarehouseFixtures.put(rack,
                new ItemStack(Items.WHEAT_SEEDS, 64),
                new ItemStack(Items.WHEAT_SEEDS, 36),
                new ItemStack(Items.BONE_MEAL, 30),
                new ItemStack(Items.HONEYCOMB, 10));
        FieldHeadBlockEntity head = farm.head();
        // Read once, before the run. The expected buffer count and the honeycomb left in the rack
        // both come from this level, so the wait can only succeed if the level is at most the 10
        // honeycomb stocked.
        int antiCorrosion = ShuttlesStatsManager.INSTANCE.fieldAntiCorrosionLevel();
        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            // A reserve of 0 makes all 30 bone meal in the rack eligible for the buffer.
            boneMeal(head, 0);
            // The wait needs all three parts filled and no shuttle out, so it does not pass while
            // the delivering shuttle is still on its way back. It is given 650 ticks, within the
            // 700-tick test timeout.
            Waits.when(helper, () -> buffered(head, SupplyBuffer.Part.SEEDS) == 64
                    && buffered(head, SupplyBuffer.Part.FERTILIZER) == 30
                    && buffered(head, SupplyBuffer.Part.ANTI_CORROSION) == antiCorrosion
                    && FarmFixtures.out(helper) == 0, 650,
                    () -> "the buffer should fill, it holds " + buffer(head)
                            + ", out " + FarmFixtures.out(helper),
                    () -> {
                        // 64 + 36 = 100 seeds were stocked and 64 went into the buffer, leaving
                        // 36.
                        helper.assertTrue(WarehouseFixtures.count(rack, Items.WHEAT_SEEDS) == 36,
                                "36 seeds stay in the rack");
                        helper.assertTrue(WarehouseFixtures.count(rack, Items.BONE_MEAL) == 0,
                                "all bone meal went to the buffer");
                        // For example, with an anti-corrosion level of 4, the buffer holds 4
                        // honeycomb and 6 stay in the rack.
                        helper.assertTrue(WarehouseFixtures.count(rack, Items.HONEYCOMB) == 10 - antiCorrosion,
                                "the rest of the honeycomb stays");
                        helper.assertTrue(FarmFixtures.noItemsLying(helper), "nothing should drop on the ground");
                        helper.succeed();
                    });
        });
    }

    /** The run only takes the surplus above the reserve, and leaves no leftover job. */
    @ServusGameTest(timeoutTicks = 400)
    public static void supplyKeepsTheReserve(GameTestHelper helper) {
        var farm = FarmFixtures.farm(helper, plainShuttle());
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BONE_MEAL, 30));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            boneMeal(head, 10);
            // 30 bone meal minus the reserve of 10 gives the 20 expected in the buffer.
            Waits.when(helper, () -> buffered(head, SupplyBuffer.Part.FERTILIZER) == 20 && FarmFixtures.out(helper) == 0, 300,
                    () -> "20 bone meal should reach the buffer, it holds " + buffer(head),
                    () -> helper.runAfterDelay(40L, () -> {
                        helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.BONE_MEAL) == 10,
                                "the reserve of 10 stays in the rack");
                        // Zero queued jobs as well as an unchanged buffer, so a run that was
                        // queued but not yet carried out also fails the test.
                        helper.assertTrue(buffered(head, SupplyBuffer.Part.FERTILIZER) == 20
                                && FarmFixtures.network(helper).queuedJobs() == 0,
                                "no further supply run takes the reserve");
                        helper.succeed();
                    }));
        });
    }

    /** The anti-corrosion reserve stays in the rack as well. */
    @ServusGameTest(timeoutTicks = 400)
    public static void supplyKeepsTheAntiCorrosionReserve(GameTestHelper helper) {
        var farm = FarmFixtures.farm(helper, plainShuttle());
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.HONEYCOMB, 10));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            // The anti-corrosion reserve is set on its own and takes a long. No fertilizer or crop
            // is configured, so only honeycomb is wanted. 10 stocked minus 5 reserved leaves 5 for
            // the buffer.
            head.setAntiCorrosionReserve(5L);
            Waits.when(helper, () -> buffered(head, SupplyBuffer.Part.ANTI_CORROSION) == 5 && FarmFixtures.out(helper) == 0, 300,
                    () -> "5 honeycomb should reach the buffer, it holds " + buffer(head),
                    () -> helper.runAfterDelay(40L, () -> {
                        helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.HONEYCOMB) == 5,
                                "the reserve of 5 stays in the rack");
                        helper.assertTrue(buffered(head, SupplyBuffer.Part.ANTI_CORROSION) == 5
                                && FarmFixtures.network(helper).queuedJobs() == 0,
                                "no further supply run takes the reserve");
                        helper.succeed();
                    }));
        });
    }

    /** Wanting supplies without a shuttle that can bring them shows up as a status, instead of jobs idling in the queue. */
    @ServusGameTest(timeoutTicks = 200)
    public static void noToollessShuttleShowsStatus(GameTestHelper helper) {
        quickFertilizing();
        BlockPos farmland = new BlockPos(5, 1, 5);
        BlockPos fresh = new BlockPos(6, 1, 7);
        // Moist farmland under the head's test position.
        helper.setBlock(farmland.below(), Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmlandBlock.MOISTURE, 7));
        // The farm starts with a spreader shuttle. The next line puts a harvester in garage slot
        // 1, so each shuttle shown in the garage carries a tool and none is plain.
        var farm = FarmFixtures.farm(helper, FarmFixtures.shuttleWith(ServusShuttlesItems.SPREADER.get()));
        // only tooled shuttles in the garage: a spreader and a harvester
        farm.garage().shuttles().setStackInSlot(1, FarmFixtures.shuttleWith(ServusShuttlesItems.HARVESTER.get()));
        // Stock is present, so the status can only come from the missing shuttle and not from an
        // empty rack.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BONE_MEAL, 30),
                new ItemStack(Items.WHEAT_SEEDS, 10));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            FieldFixtures.water(head);
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            boneMeal(head, 0);
            // A fresh wheat plant at age 0 gives the head something to fertilize. recheck takes
            // the absolute world position, not the test-relative one.
            FieldFixtures.crop(helper, fresh, Blocks.WHEAT, 0);
            head.recheck(helper.absolutePos(fresh));
            // After 80 ticks, every check below must hold together: both tabs show
            // NO_SUPPLY_SHUTTLE, the problem flag is set on the head and in its block state, no
            // shuttle is out, nothing is queued, and the rack is untouched.
            helper.runAfterDelay(80L, () -> {
                helper.assertTrue(head.fertilizeStatus() == FertilizeStatus.NO_SUPPLY_SHUTTLE,
                        "the Fertilizer tab should say no shuttle can bring supplies, got " + head.fertilizeStatus());
                helper.assertTrue(head.work() == FieldWork.NO_SUPPLY_SHUTTLE,
                        "the Field tab should say no shuttle can bring seeds, got " + head.work());
                // Both the block entity flag and the PROBLEM property of the block state are
                // checked, since the visible red bar comes from the block state.
                helper.assertTrue(head.problem() && helper.getBlockState(FarmFixtures.HEAD).getValue(FieldHeadBlock.PROBLEM),
                        "the bar on the head is red");
                helper.assertTrue(FarmFixtures.out(helper) == 0
                                && FarmFixtures.network(helper).queuedJobs() == 0,
                        "no shuttle drives out");
                // 30 bone meal and 10 seeds were stocked, so unchanged counts show nothing was
                // taken.
                helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.BONE_MEAL) == 30
                                && WarehouseFixtures.count(farm.rack(), Items.WHEAT_SEEDS) == 10,
                        "the rack keeps its stock");
                helper.succeed();
            });
        });
    }

    /** A changed seed type takes its stale buffer back to the warehouse, then fetches the new seeds. */
    @ServusGameTest(timeoutTicks = 800)
    public static void staleSeedsGoBack(GameTestHelper helper) {
        var farm = FarmFixtures.farm(helper, plainShuttle());
        WarehouseFixtures.put(farm.rack(),
                new ItemStack(Items.WHEAT_SEEDS, 64),
                new ItemStack(Items.CARROT, 64));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            // The second wait starts only once the wheat seeds are fully buffered and the shuttle
            // is home, so the crop change below always finds a full, stale buffer.
            Waits.when(helper, () -> buffered(head, SupplyBuffer.Part.SEEDS) == 64 && FarmFixtures.out(helper) == 0, 350,
                    () -> "the wheat seeds should reach the buffer, it holds " + buffer(head),
                    () -> {
                        // Switching the crop makes the 64 buffered wheat seeds stale.
                        head.setCrop(new ItemStack(Items.CARROT));
                        // Success needs four things at once: carrots in the seed slot, 64 of them,
                        // all 64 wheat seeds back in the rack, and no shuttle out. Returning the
                        // old seeds and fetching the new ones therefore both have to finish within
                        // 400 ticks.
                        Waits.when(helper, () -> head.buffer().item(SupplyBuffer.Part.SEEDS) == Items.CARROT
                                        && buffered(head, SupplyBuffer.Part.SEEDS) == 64
                                        && WarehouseFixtures.count(farm.rack(), Items.WHEAT_SEEDS) == 64
                                        && FarmFixtures.out(helper) == 0, 400,
                                () -> "carrots should replace the wheat seeds, buffer " + buffer(head)
                                        + ", rack wheat seeds " + WarehouseFixtures.count(farm.rack(), Items.WHEAT_SEEDS),
                                () -> {
                                    helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.CARROT) == 0,
                                            "the carrots left the rack");
                                    helper.assertTrue(FarmFixtures.noItemsLying(helper), "nothing should drop on the ground");
                                    helper.succeed();
                                });
                    });
        });
    }

    /** Breaking the head drops the buffered supplies. */
    @ServusGameTest(timeoutTicks = 60)
    public static void bufferDropsWhenBroken(GameTestHelper helper) {
        var farm = FarmFixtures.farm(helper, plainShuttle());
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            // fillSupply returns how many items it accepted. An empty buffer takes all 40 here.
            helper.assertTrue(head.fillSupply(SupplyBuffer.Part.SEEDS, Items.WHEAT_SEEDS, 40) == 40, "the buffer takes 40 seeds");
            // Replacing the head with air removes its block entity, and the buffered items should
            // drop as item entities.
            helper.setBlock(FarmFixtures.HEAD, Blocks.AIR.defaultBlockState());
            // The drops are counted one tick later, after they have spawned.
            helper.runAfterDelay(1L, () -> {
                helper.assertTrue(dropped(helper, Items.WHEAT_SEEDS) == 40, "the 40 seeds drop, got " + dropped(helper, Items.WHEAT_SEEDS));
                helper.succeed();
            });
        });
    }

    /**
     * Adds up the stack counts of every item entity the helper finds. One block's drops may be
     * split over several entities, so counting entities alone would undercount.
     */
    private static int dropped(GameTestHelper helper, net.minecraft.world.item.Item item) {
        int count = 0;
        for (var entity : helper.getEntities(EntityType.ITEM)) {
            if (entity.getItem().is(item)) {
                count += entity.getItem().getCount();
            }
        }
        return count;
    }

    /** The buffers in the field head survive saving and loading its block entity. */
    @ServusGameTest(timeoutTicks = 60)
    public static void bufferSurvivesReload(GameTestHelper helper) {
        var farm = FarmFixtures.farm(helper, plainShuttle());
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            boneMeal(head, 0);
            head.fillSupply(SupplyBuffer.Part.SEEDS, Items.WHEAT_SEEDS, 40);
            head.fillSupply(SupplyBuffer.Part.FERTILIZER, Items.BONE_MEAL, 12);
            head.fillSupply(SupplyBuffer.Part.ANTI_CORROSION, Items.HONEYCOMB, 5);
            // Saves the head with full metadata, then loads the tag into a fresh entity with the
            // same position and state. The DISCARDING reporter means load problems are not
            // reported.
            CompoundTag tag = head.saveWithFullMetadata(helper.getLevel().registryAccess());
            FieldHeadBlockEntity copy = new FieldHeadBlockEntity(head.getBlockPos(), head.getBlockState());
            copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
            // Each part's item and count on the copy must match the original.
            for (SupplyBuffer.Part part : SupplyBuffer.Part.VALUES) {
                helper.assertTrue(copy.buffer().item(part) == head.buffer().item(part)
                                && copy.buffer().count(part) == head.buffer().count(part),
                        part + " should survive saving, got " + copy.buffer().count(part)
                                + " of " + copy.buffer().item(part));
            }
            // The loop only compares copy and original, which would also pass if both were empty.
            // This line pins the absolute seed count of 40.
            helper.assertTrue(copy.buffer().count(SupplyBuffer.Part.SEEDS) == 40, "40 seeds after loading");
            helper.succeed();
        });
    }

    /** Bone meal from a rack upstairs rides the lift down to the field, and the wheat gets two doses. */
    @ServusGameTest(timeoutTicks = 900)
    public static void supplyRidesTheLift(GameTestHelper helper) {
        quickFertilizing();
        // The shaft base provides a spreader to apply the bone meal and a plain shuttle to carry
        // supplies.
        HarvesterGameTests.shaftBase(helper,
                FarmFixtures.shuttleWith(ServusShuttlesItems.SPREADER.get()),
                plainShuttle());
        // Upstairs, a rail and a north-facing rack holding 20 bone meal. It is the only bone meal
        // in this test, so it must come down the lift.
        helper.setBlock(new BlockPos(3, 3, 3), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        HeavyRackBlockEntity upstairs = WarehouseFixtures.rack(helper, new BlockPos(3, 3, 4), Direction.NORTH);
        WarehouseFixtures.put(upstairs, new ItemStack(Items.BONE_MEAL, 20));
        // A stone base and rail at x = 5, then farm rail from x = 6 to 8, lead to the head at x =
        // 9. The plot at (7, 1, 4) sits beside the farm rail.
        helper.setBlock(new BlockPos(5, 0, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(5, 1, 3), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        for (int x = 6; x <= 8; x++) {
            FieldFixtures.rail(helper, new BlockPos(x, 1, 3), ServusShuttlesBlocks.FARM_RAIL.get());
        }
        WarehouseFixtures.stone(helper, new BlockPos(9, 0, 3));
        FieldHeadBlockEntity head = FieldFixtures.head(helper, new BlockPos(9, 1, 3));
        BlockPos plot = new BlockPos(7, 1, 4);
        // records whether the lift car at the bottom of the shaft ever moved
        BlockPos bottom = helper.absolutePos(HarvesterGameTests.SHAFT_BOTTOM);
        // A one-element array so the per-tick lambda can change it. Once set, it stays true
        // because it is OR-ed each tick.
        boolean[] carMoved = { false };
        helper.onEachTick(() -> {
            var blockEntity = helper.getBlockEntity(HarvesterGameTests.SHAFT_CONTROLLER,
                    net.minecraft.world.level.block.entity.BlockEntity.class);
            if (blockEntity instanceof WarehouseControllerBlockEntity controller) {
                // The network is looked up on each tick, and nothing is recorded on ticks when no
                // controller, network or lift car at the bottom position is found.
                controller.network().map(network -> network.lift(bottom))
                        .ifPresent(car -> carMoved[0] |= car.moving());
            }
        });
        helper.runAfterDelay(3L, () -> {
            FieldFixtures.water(head);
            boneMeal(head, 0);
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 0);
            head.recheck(helper.absolutePos(plot));
            // 18 = the 20 bone meal from upstairs minus the two doses spent on the plot
            Waits.when(helper, () -> age(helper, plot) >= 4
                            && WarehouseFixtures.count(upstairs, Items.BONE_MEAL) == 0
                            && buffered(head, SupplyBuffer.Part.FERTILIZER) == 18
                            && HarvesterGameTests.shaftNetwork(helper).garageOut(helper.absolutePos(HarvesterGameTests.SHAFT_GARAGE)) == 0, 850,
                    () -> "the bone meal should come down the lift and the wheat get two doses, age "
                            + age(helper, plot) + ", upstairs " + WarehouseFixtures.count(upstairs, Items.BONE_MEAL)
                            + ", buffer " + buffer(head) + ", fertilize " + head.fertilizeStatus(),
                    () -> {
                        // Fertilizer arriving is not enough: the car at the shaft bottom must have
                        // moved at some point during the run.
                        helper.assertTrue(carMoved[0], "the supply run rode the lift car");
                        helper.succeed();
                    });
        });
    }
}
