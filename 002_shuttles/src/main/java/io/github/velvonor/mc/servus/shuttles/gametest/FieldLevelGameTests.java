/*
 * Game tests for the field head: it learns its produce from a harvest, pauses harvesting and
 * fertilizing while the rack holds more of that produce than its levels allow, and takes those
 * levels through its menu. The world tests build a farm with FarmFixtures, set up the head in a
 * callback two ticks later, and then either check the state after a fixed delay or poll with
 * Waits.when until a condition holds. The RIPE plots, the farm's rack (which serves as the stock)
 * and the head are the state these tests share. The menu tests give a mock player an open
 * FieldHeadMenu and call FieldHeadMenu.setAmount. The last test saves the head to a tag and loads
 * it into a fresh copy.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeMode;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldAmount;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldWork;
import io.github.velvonor.mc.servus.shuttles.field.StockLevels;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * The field level gametests: learned produce, the harvest pause and the stock levels set in the head menu.
 */
public final class FieldLevelGameTests {

    /**
     * These are the plots the harvest tests fill with ripe wheat. The resume test expects the rack
     * to grow by RIPE.length, so adding a plot here changes that expected count.
     */
    private static final BlockPos[] RIPE = { new BlockPos(5, 1, 5), new BlockPos(6, 1, 7) };

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private FieldLevelGameTests() {
    }

    /**
     * A shuttle item carrying the harvester, built by the farm fixture.
     */
    private static ItemStack harvester() {
        return FarmFixtures.shuttleWith(ServusShuttlesItems.HARVESTER.get());
    }

    /**
     * Returns the crop's age, or -1 when the block is not a CropBlock. A plot with no crop on it
     * therefore never matches age checks such as 0 or 7.
     */
    private static int age(GameTestHelper helper, BlockPos pos) {
        BlockState state = helper.getBlockState(pos);
        return state.getBlock() instanceof CropBlock crop ? crop.getAge(state) : -1;
    }

    /**
     * True only when every RIPE plot holds wheat below age 7. A plot still standing ripe, or one
     * left without wheat, makes it false, so a harvest that does not replant is not counted as
     * done.
     */
    private static boolean allReplanted(GameTestHelper helper) {
        for (BlockPos plot : RIPE) {
            int age = age(helper, plot);
            if (!helper.getBlockState(plot).is(Blocks.WHEAT) || age >= 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the plot ages for failure messages, for example "0, -1" when the second plot holds no
     * crop.
     */
    private static String ages(GameTestHelper helper) {
        StringBuilder ages = new StringBuilder();
        for (BlockPos plot : RIPE) {
            ages.append(ages.isEmpty() ? "" : ", ").append(age(helper, plot));
        }
        return ages.toString();
    }

    /**
     * Places age-7 wheat on each RIPE plot before the farm is built, so the field is ripe from the
     * first tick.
     */
    private static void ripeWheat(GameTestHelper helper) {
        for (BlockPos plot : RIPE) {
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }
    }

    /**
     * True only if every RIPE plot has exactly the given age; a missing crop reads as -1 and
     * fails.
     */
    private static boolean allAged(GameTestHelper helper, int age) {
        for (BlockPos plot : RIPE) {
            if (age(helper, plot) != age) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waters the field, sets wheat seeds as the crop and teaches the head wheat as its produce.
     * Because the produce is known, the stock levels have something to count: 20 wheat in the rack
     * then read as produceStock 20. produceIsLearned skips this step so that the head starts
     * without a produce.
     */
    private static void wheatField(final FieldHeadBlockEntity head) {
        FieldFixtures.water(head);
        head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
        head.learnProduce(Map.of(BuiltInRegistries.ITEM.getKey(Items.WHEAT), 1L));
    }

    /**
     * A thin wrapper around the head's setter, kept so the tests read uniformly.
     */
    private static void setLevel(FieldHeadBlockEntity head, StockLevels.Level which, int value) {
        head.setLevel(which, value);
    }

    /**
     * Walks the rack slots and really extracts (simulate false) from each slot holding the item,
     * taking off what was actually removed. It stops once count is reached or the slots run out;
     * if less is present, it takes whatever there is. Example: 15 from one slot of 20 leaves 5 and
     * ends after that slot.
     */
    private static void takeOut(HeavyRackBlockEntity rack, Item item, int count) {
        int left = count;
        for (int slot = 0; slot < rack.items().getSlots() && left > 0; slot++) {
            if (rack.items().getStackInSlot(slot).is(item)) {
                left -= rack.items().extractItem(slot, left, false).getCount();
            }
        }
    }

    /**
     * Without any stock and without learnProduce, the harvest itself must teach the produce. The
     * 550-tick wait fits inside the 600-tick timeout after the two-tick delay.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void produceIsLearned(final GameTestHelper helper) {
        ripeWheat(helper);
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(2L, () -> {
            FieldFixtures.water(head);
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            // Checked before any harvest, so the known produce at the end must come from the
            // harvest.
            helper.assertTrue(head.produce().isEmpty() && !head.produceKnown(), "a new head knows no produce");
            // Done means both plots are replanted below ripe, no shuttle is out and the produce is
            // known. Only then is the produce checked to be wheat.
            Waits.when(helper, () -> allReplanted(helper) && FarmFixtures.out(helper) == 0 && head.produceKnown(), 550,
                    () -> "the harvest should teach the head its produce, produce " + head.produce() + ", out "
                            + FarmFixtures.out(helper) + ", ages " + ages(helper),
                    () -> {
                        helper.assertTrue(head.produce().is(Items.WHEAT), "the produce is wheat, got " + head.produce());
                        helper.succeed();
                    });
        });
    }

    /**
     * With 20 wheat in stock and a harvest limit of 10, nothing is harvested for 120 ticks, yet
     * the head still reports a due harvest.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void harvestStopsAtTheLimit(final GameTestHelper helper) {
        ripeWheat(helper);
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT, 20));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(2L, () -> {
            wheatField(head);
            setLevel(head, StockLevels.Level.HARVEST, 10); // stock 20 is above it
            helper.runAfterDelay(120L, () -> {
                helper.assertTrue(allAged(helper, 7), "the wheat should stay ripe on the field");
                // Both counts must be zero: no shuttle in the world and no job waiting in the
                // network queue.
                helper.assertTrue(FarmFixtures.out(helper) == 0 && FarmFixtures.network(helper).queuedJobs() == 0,
                        "no harvester should leave");
                helper.assertTrue(head.harvestDue() && head.harvestPaused() && head.produceStock() == 20L,
                        "the harvest is due but paused at 20 of 10, stock " + head.produceStock());
                helper.assertTrue(head.work() == FieldWork.HARVEST_PAUSED, "the Field tab says the harvest is paused, got " + head.work());
                // The pause must show up neither in the head's problem flag nor in the PROBLEM
                // property of its block state.
                helper.assertTrue(!head.problem() && !helper.getBlockState(FarmFixtures.HEAD).getValue(FieldHeadBlock.PROBLEM),
                        "a paused harvest is no problem");
                helper.succeed();
            });
        });
    }

    /**
     * First confirms the pause while 20 wheat sit in the rack, then drops the stock below the
     * limit and expects a full harvest.
     */
    @ServusGameTest(timeoutTicks = 700)
    public static void harvestResumesBelowTheLimit(final GameTestHelper helper) {
        ripeWheat(helper);
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT, 20));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(2L, () -> {
            wheatField(head);
            setLevel(head, StockLevels.Level.HARVEST, 10);
            helper.runAfterDelay(60L, () -> {
                helper.assertTrue(allAged(helper, 7) && FarmFixtures.out(helper) == 0,
                        "the harvest waits while 20 wheat are in stock");
                takeOut(farm.rack(), Items.WHEAT, 15); // 5 left, below the limit
                // Polls up to 550 ticks for both plots replanted and the shuttle back, which fits
                // the 700-tick timeout after the 62 ticks already spent.
                Waits.when(helper, () -> allReplanted(helper) && FarmFixtures.out(helper) == 0, 550,
                        () -> "the field should be harvested once 5 wheat are left, rack holds "
                                + WarehouseFixtures.count(farm.rack(), Items.WHEAT) + ", ages " + ages(helper),
                        () -> {
                            // 5 left after takeOut plus one wheat per ripe plot, so the rack must
                            // hold 7.
                            helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.WHEAT) == 5 + RIPE.length,
                                    "the harvest reached the rack");
                            helper.succeed();
                        });
            });
        });
    }

    /**
     * One ripe plot and one bare, moist farmland plot under a harvest limit that the stock already
     * exceeds.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void cappedFieldStillPlants(final GameTestHelper helper) {
        BlockPos ripe = RIPE[0];
        // This plot gets no crop; only the farmland below it is set, so a crop appearing here must
        // come from planting.
        BlockPos empty = new BlockPos(4, 1, 7);
        FieldFixtures.crop(helper, ripe, Blocks.WHEAT, 7);
        // Moisture 7 is the wettest farmland, so the bare plot counts as watered.
        helper.setBlock(empty.below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT, 20));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(2L, () -> {
            wheatField(head);
            setLevel(head, StockLevels.Level.HARVEST, 10);
            // Ten seeds go into the head's seed buffer, where the planting draws from.
            head.fillSupply(SupplyBuffer.Part.SEEDS, Items.WHEAT_SEEDS, 10);
            // The capped harvest still plants: the seeds become crops even though nothing is taken home.
            Waits.when(helper, () -> age(helper, empty) == 0 && FarmFixtures.out(helper) == 0, 550,
                    () -> "the empty farmland should be planted, it holds " + helper.getBlockState(empty) + ", out "
                            + FarmFixtures.out(helper),
                    () -> {
                        // Afterwards the ripe plot is untouched, the rack still holds exactly 20
                        // and the buffer lost exactly one seed for the one bare plot.
                        helper.assertTrue(age(helper, ripe) == 7, "the ripe wheat stays on the field");
                        helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.WHEAT) == 20, "no wheat came home");
                        helper.assertTrue(head.supplyCount(SupplyBuffer.Part.SEEDS) == 9,
                                "one seed left the buffer, it holds " + head.supplyCount(SupplyBuffer.Part.SEEDS));
                        helper.assertTrue(head.work() == FieldWork.HARVEST_PAUSED,
                                "the Field tab says the harvest is paused, got " + head.work());
                        helper.succeed();
                    });
        });
    }

    /**
     * A spreader-only farm with bone meal after planting and a fertilize level of 15, while 20
     * wheat sit in the rack.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void fertilizeOnlyBelowTheLevel(final GameTestHelper helper) {
        // These go to the shared stats manager instance before the farm exists: a 20-tick
        // fertilize interval and 2 doses per plot.
        ShuttlesStatsManager.INSTANCE.setFertilizeInterval(20);
        ShuttlesStatsManager.INSTANCE.setDosesPerPlot(2);
        BlockPos plot = RIPE[0];
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, FarmFixtures.shuttleWith(ServusShuttlesItems.SPREADER.get()));
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT, 20));
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(2L, () -> {
            wheatField(head);
            head.setFertilizer(new ItemStack(Items.BONE_MEAL));
            head.setFertilizeMode(FertilizeMode.AFTER_PLANTING);
            head.fillSupply(SupplyBuffer.Part.FERTILIZER, Items.BONE_MEAL, 20);
            setLevel(head, StockLevels.Level.FERTILIZE, 15); // stock 20 is above it
            // A fresh age-0 crop is placed only after the head is set up. The head is told about
            // it with recheck, which is given the world position from absolutePos rather than the
            // test-relative one.
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 0);
            head.recheck(helper.absolutePos(plot));
            // After 80 ticks the crop must not have grown, no shuttle is out, and the status is
            // NOT_NEEDED, which does not count as a problem.
            helper.runAfterDelay(80L, () -> {
                helper.assertTrue(age(helper, plot) == 0 && FarmFixtures.out(helper) == 0,
                        "no Spreader comes while 20 wheat are in stock");
                helper.assertTrue(head.fertilizeStatus() == FertilizeStatus.NOT_NEEDED,
                        "the status says not needed, got " + head.fertilizeStatus());
                helper.assertTrue(!head.fertilizeStatus().problem(), "not needed is no problem");

                takeOut(farm.rack(), Items.WHEAT, 10); // 10 left, below the level: fertilize resumes
                // Growth past age 0, no unfed plot left and the shuttle home together show that
                // the dose was delivered once the stock fell to 10.
                Waits.when(helper,
                        () -> age(helper, plot) > 0 && head.unfedCount() == 0 && FarmFixtures.out(helper) == 0, 450,
                        () -> "the Spreader should dose once 10 wheat are left, age " + age(helper, plot)
                                + ", status " + head.fertilizeStatus(),
                        helper::succeed);
            });
        });
    }

    // --- The head menu ---

    private static Player playerAtTheHead(final GameTestHelper helper, FieldHeadBlockEntity head) {
        // A mock survival player stands on the block east of the head with a FieldHeadMenu open as
        // its container. The refusal tests below move the player away or swap the menu to check
        // that both conditions are needed.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(FarmFixtures.HEAD).east()));
        player.containerMenu = new FieldHeadMenu(1, player.getInventory(), head);
        return player;
    }

    /**
     * The test pins two button ids: button 15 gives 70 percent, and button 8 gives 10 percent, the
     * lowest the slider allows.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void ripeSliderSetsThreshold(final GameTestHelper helper) {
        FieldHeadBlockEntity head = FarmFixtures.farm(helper, harvester()).head();
        Player player = playerAtTheHead(helper, head);
        player.containerMenu.clickMenuButton(player, 15);
        helper.assertTrue(head.harvestPercent() == 70, "the slider sets 70 percent, got " + head.harvestPercent());
        player.containerMenu.clickMenuButton(player, 8);
        helper.assertTrue(head.harvestPercent() == 10, "the slider stops at the minimum, got " + head.harvestPercent());
        helper.succeed();
    }

    /**
     * A non-zero harvest limit is kept at or above the fertilize level by dragging the other
     * value. Trace: limit 512; fertilize 640 raises the limit to 640; limit 300 lowers both to
     * 300; limit 0 means no limit and leaves the level at 300.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void levelsStayInOrder(final GameTestHelper helper) {
        FieldHeadBlockEntity head = FarmFixtures.farm(helper, harvester()).head();
        Player player = playerAtTheHead(helper, head);
        BlockPos pos = helper.absolutePos(FarmFixtures.HEAD);

        helper.assertTrue(head.harvestLimit() == 0 && head.fertilizeBelow() == 0, "a new head has no levels");
        helper.assertTrue(FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, 512L) && head.harvestLimit() == 512,
                "512 typed makes 512, got " + head.harvestLimit());

        // Raising the fertilize level above the limit raises the limit along.
        helper.assertTrue(FieldHeadMenu.setAmount(player, pos, FieldAmount.FERTILIZE_BELOW, 640L), "the fertilize level takes 640");
        helper.assertTrue(head.fertilizeBelow() == 640 && head.harvestLimit() == 640,
                "raising the fertilize level to 640 raises the limit along, got " + head.harvestLimit() + " / " + head.fertilizeBelow());

        // Lowering the limit under the level drags the level down; removing the limit leaves the level alone.
        FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, 300L);
        helper.assertTrue(head.harvestLimit() == 300 && head.fertilizeBelow() == 300, "lowering the limit lowers the level along");
        FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, 0L);
        helper.assertTrue(head.harvestLimit() == 0 && head.fertilizeBelow() == 300, "no limit leaves the level alone");

        // Unknown amounts, other positions and a closed menu are refused.
        helper.assertTrue(!FieldHeadMenu.setAmount(player, pos, null, 5L), "an unknown amount is refused");
        // The open menu belongs to this head, so the position of any other block is refused.
        helper.assertTrue(!FieldHeadMenu.setAmount(player, pos.north(), FieldAmount.HARVEST_LIMIT, 1L), "another head's position is refused");
        // Swapping to the player's own inventory menu closes the head's menu as far as setAmount
        // is concerned.
        player.containerMenu = player.inventoryMenu;
        // The limit is still 0 from the earlier step, so any change would show up here.
        helper.assertTrue(!FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, 1L) && head.harvestLimit() == 0,
                "without the head's menu open nothing changes");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void typedAmountsClamped(final GameTestHelper helper) {
        FieldHeadBlockEntity head = FarmFixtures.farm(helper, harvester()).head();
        Player player = playerAtTheHead(helper, head);
        BlockPos pos = helper.absolutePos(FarmFixtures.HEAD);
        // The levels are clamped to 0..99,999.
        FieldHeadMenu.setAmount(player, pos, FieldAmount.FERTILIZE_BELOW, 250_000L);
        helper.assertTrue(head.fertilizeBelow() == 99_999, "250,000 stops at 99,999, got " + head.fertilizeBelow());
        // Long.MAX_VALUE also ends at 99,999, so huge inputs clamp rather than wrap when narrowed.
        FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, Long.MAX_VALUE);
        helper.assertTrue(head.harvestLimit() == 99_999, "the limit stops at 99,999, got " + head.harvestLimit());
        FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, -5L);
        helper.assertTrue(head.harvestLimit() == 0, "a negative limit is 0, got " + head.harvestLimit());

        // The reserves are clamped to 0..9,999.
        FieldHeadMenu.setAmount(player, pos, FieldAmount.RESERVE, 99_999L);
        helper.assertTrue(head.reserve() == 9999, "the reserve stops at its maximum, got " + head.reserve());
        FieldHeadMenu.setAmount(player, pos, FieldAmount.RESERVE, -10L);
        helper.assertTrue(head.reserve() == 0, "a negative reserve is 0, got " + head.reserve());
        FieldHeadMenu.setAmount(player, pos, FieldAmount.ANTI_CORROSION_RESERVE, 99_999L);
        helper.assertTrue(head.antiCorrosionReserve() == 9999, "the wax reserve stops at its maximum, got " + head.antiCorrosionReserve());
        FieldHeadMenu.setAmount(player, pos, FieldAmount.ANTI_CORROSION_RESERVE, -10L);
        helper.assertTrue(head.antiCorrosionReserve() == 0, "a negative wax reserve is 0, got " + head.antiCorrosionReserve());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void typedAmountRefusedFarAway(final GameTestHelper helper) {
        FieldHeadBlockEntity head = FarmFixtures.farm(helper, harvester()).head();
        Player player = playerAtTheHead(helper, head);
        BlockPos pos = helper.absolutePos(FarmFixtures.HEAD);
        // Moved 64 blocks east of the head while the menu stays open, so only distance can cause
        // the refusals.
        player.snapTo(Vec3.atBottomCenterOf(pos.east(64)));
        helper.assertTrue(!FieldHeadMenu.setAmount(player, pos, FieldAmount.HARVEST_LIMIT, 500L) && head.harvestLimit() == 0,
                "a far player cannot set the limit, got " + head.harvestLimit());
        // The reserve is read first, so the check does not depend on its default value.
        int reserve = head.reserve();
        helper.assertTrue(!FieldHeadMenu.setAmount(player, pos, FieldAmount.RESERVE, 3L) && head.reserve() == reserve,
                "a far player cannot set the reserve");
        helper.succeed();
    }

    /**
     * Saves the head with full metadata and loads the tag into a fresh entity at the same position
     * and state, so produce, levels and wax reserve are shown to persist.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void levelsSaved(final GameTestHelper helper) {
        FarmFixtures.Farm farm = FarmFixtures.farm(helper, harvester());
        FieldHeadBlockEntity head = farm.head();
        helper.runAfterDelay(3L, () -> {
            wheatField(head);
            setLevel(head, StockLevels.Level.HARVEST, 1000);
            setLevel(head, StockLevels.Level.FERTILIZE, 500);
            // The wax reserve must survive saving like the levels.
            head.setAntiCorrosionReserve(6L);
            CompoundTag tag = head.saveWithFullMetadata(helper.getLevel().registryAccess());
            // The copy is never placed in the world; only the fields it loaded are checked.
            FieldHeadBlockEntity copy = new FieldHeadBlockEntity(head.getBlockPos(), head.getBlockState());
            // ProblemReporter.DISCARDING drops any problems reported during loading, so only the
            // asserted values decide the result.
            copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
            helper.assertTrue(copy.produce().is(Items.WHEAT) && copy.harvestLimit() == 1000 && copy.fertilizeBelow() == 500
                            && copy.antiCorrosionReserve() == 6,
                    "produce, levels and wax reserve should survive saving, got " + copy.produce() + ", "
                            + copy.harvestLimit() + " / " + copy.fertilizeBelow() + ", " + copy.antiCorrosionReserve());
            // A new crop forgets its produce but keeps the levels.
            head.setCrop(new ItemStack(Items.BEETROOT_SEEDS));
            helper.assertTrue(!head.produceKnown() && head.harvestLimit() == 1000, "a new crop forgets the produce but keeps the levels");
            helper.succeed();
        });
    }

}
