/*
 * Game tests for farm-rail corrosion, driving a field head and its row of rails through stage
 * changes. Stage changes come from water-driven aging, honeycomb upkeep, axe scraping, placing and
 * dropping rails, and joining headless rows. Each test builds the same five-rail row with a head
 * at its west end. Most tests wait three ticks before acting, so the head can bind the rails
 * first. Stage and water figures are checked against the live values from ShuttlesStatsManager
 * rather than fixed numbers, so the tests follow configuration changes.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldWater;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Corrosion on the farm rail: a served rail takes its field's stage; an axe scrapes the whole
 * field back one stage for a configured durability per rail; a dropped rail is placed again
 * fresh; a field ages one stage per configured water use. Joined headless rails take the
 * youngest stage present.
 */
public final class RailCorrosionGameTests {
    /**
     * Holds only static test methods and helpers, so no instance is ever made.
     */
    private RailCorrosionGameTests() {
    }

    /**
     * Every rail in these tests sits at z 5 and y 1, so a rail is addressed by its x alone.
     */
    private static final int RAIL_Z = 5;
    private static final int FIRST = 3;
    private static final int LAST = 7;
    /**
     * Inclusive count of rails from x 3 to x 7, which is 5; scraping cost and water use scale with
     * it.
     */
    private static final int RAILS = LAST - FIRST + 1;
    /**
     * One block west of the first rail at x 3, so the head borders the row.
     */
    private static final BlockPos HEAD = new BlockPos(2, 1, RAIL_Z);

    private static void rail(GameTestHelper helper, int x) {
        FieldFixtures.farmRail(helper, new BlockPos(x, 1, RAIL_Z));
    }

    /** A row of rails standing on farmland, served by a head at its start. */
    private static FieldHeadBlockEntity field(GameTestHelper helper) {
        for (int x = FIRST; x <= LAST; x++) {
            // Farmland is laid at y 0 and z 6, one row beside the rails, which is the strip the
            // wet() helper later inspects for hydration.
            helper.setBlock(new BlockPos(x, 0, RAIL_Z + 1), Blocks.FARMLAND.defaultBlockState());
            rail(helper, x);
        }
        // The head is placed after all five rails exist.
        return FieldFixtures.head(helper, HEAD);
    }

    private static int stage(GameTestHelper helper, int x) {
        // Reads the stage stored on the rail's block entity, which is what the field pushes to its
        // rails; the test stages run 0 copper, 1 exposed, 2 weathered, 3 oxidized, 4 corroded.
        return helper.getBlockEntity(new BlockPos(x, 1, RAIL_Z), RailBlockEntity.class).corrosion();
    }

    private static void assertRails(GameTestHelper helper, int from, int to, int expected, String why) {
        // Both bounds are inclusive, and the first rail with the wrong stage fails the test with
        // its x in the message.
        for (int x = from; x <= to; x++) {
            int stage = stage(helper, x);
            helper.assertTrue(stage == expected,
                    why + ": rail at x " + x + " is " + stage + ", expected " + expected);
        }
    }

    private static int perStep() {
        // Water a field must use to advance one stage, as configured.
        return ShuttlesStatsManager.INSTANCE.fieldCorrosionWater();
    }

    private static boolean wet(GameTestHelper helper, int x) {
        return FieldFixtures.wet(helper, new BlockPos(x, 0, RAIL_Z + 1));
    }

    /** Uses the player's held item on the top of the rail. */
    private static void useOnRail(GameTestHelper helper, Player player, int x) {
        BlockPos pos = helper.absolutePos(new BlockPos(x, 1, RAIL_Z));
        // Aims at the centre of the rail block from above; the head is not involved, so any rail
        // of the field can start a field-wide action.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Calls the block's item interaction directly, without a real click, and ignores the
        // returned result; the tests judge the outcome by the stages and the axe damage instead.
        helper.getLevel().getBlockState(pos).useItemOn(player.getMainHandItem(), helper.getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void agingWithoutUpkeep(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(head.corrosion() == 0, "a new field is copper, got " + head.corrosion());
            assertRails(helper, FIRST, LAST, 0, "served rails take the field's stage");
            // Checks the threshold from below. If perStep() were 100, age(99) leaves stage 0, and
            // the next age(1) reaches 100 and gives stage 1.
            head.age(perStep() - 1);
            helper.assertTrue(head.corrosion() == 0, "not a full step yet");
            head.age(1);
            helper.assertTrue(head.corrosion() == 1, "one step makes exposed, got " + head.corrosion());
            assertRails(helper, FIRST, LAST, 1, "the whole field ages");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void honeycombHoldsStage(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            head.setStage(2);
            // fillSupply returns how many items were accepted, so 3 means none bounced.
            helper.assertTrue(head.fillSupply(SupplyBuffer.Part.ANTI_CORROSION, Items.HONEYCOMB, 3) == 3,
                    "the buffer takes three honeycomb");
            // With honeycomb stocked, a full step of water costs one honeycomb (3 to 2) instead of
            // a stage.
            head.age(perStep());
            helper.assertTrue(head.corrosion() == 2, "honeycomb holds weathered, got " + head.corrosion());
            helper.assertTrue(head.supplyCount(SupplyBuffer.Part.ANTI_CORROSION) == 2, "one honeycomb used");
            assertRails(helper, FIRST, LAST, 2, "rails stay weathered");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void antiCorrosionOffAges(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            // Before any choice is made, the head already has honeycomb selected.
            helper.assertTrue(head.antiCorrosion().is(Items.HONEYCOMB), "a new head uses the first item of the tag");
            head.fillSupply(SupplyBuffer.Part.ANTI_CORROSION, Items.HONEYCOMB, 3);
            // An empty stack selects Off: the part's wanted level drops to 0 and the honeycomb
            // already held is flagged stale to be returned.
            head.setAntiCorrosion(ItemStack.EMPTY);
            helper.assertTrue(head.supplyLevel(SupplyBuffer.Part.ANTI_CORROSION) == 0 && head.holdsStale(),
                    "Off asks for no honeycomb and the held ones go back");
            head.age(perStep());
            helper.assertTrue(head.corrosion() == 1, "the field ages with Off, got " + head.corrosion());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void antiCorrosionChoiceSaved(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            head.setAntiCorrosion(ItemStack.EMPTY);
            // Dirt is not a valid choice and must leave the earlier Off setting untouched.
            head.setAntiCorrosion(new ItemStack(Items.DIRT));
            helper.assertTrue(head.antiCorrosion().isEmpty(), "dirt is refused, Off stays");
            // Saves with metadata and loads into a fresh entity at the same position, so the round
            // trip shows that Off is written to NBT and read back rather than reset to the default
            // honeycomb.
            CompoundTag tag = head.saveWithFullMetadata(helper.getLevel().registryAccess());
            FieldHeadBlockEntity copy = new FieldHeadBlockEntity(head.getBlockPos(), head.getBlockState());
            copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                    helper.getLevel().registryAccess(), tag));
            helper.assertTrue(copy.antiCorrosion().isEmpty(), "Off survives saving");

            // Switching back afterwards proves the refusal of dirt did not lock the setting.
            head.setAntiCorrosion(new ItemStack(Items.HONEYCOMB));
            helper.assertTrue(head.antiCorrosion().is(Items.HONEYCOMB), "honeycomb can be chosen");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void waterRateAndAgingEstimate(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            int perRail = ShuttlesStatsManager.INSTANCE.fieldWaterPerRail();
            int interval = ShuttlesStatsManager.INSTANCE.fieldWaterInterval();
            // The head's rate must match FieldWater.perMinute for 5 rails at the configured
            // per-rail amount and interval.
            helper.assertTrue(head.waterPerMinute()
                            == FieldWater.perMinute(RAILS, perRail, interval),
                    "water use per minute, got " + head.waterPerMinute());
            // FieldWater.ticksToUse gives the ticks needed to use one step of water; dividing by
            // 20 game ticks per second gives the seconds the head should report for a fresh field.
            long full = FieldWater.ticksToUse(perStep(), RAILS, perRail,
                    interval) / 20;
            helper.assertTrue(head.secondsToAging() == full,
                    "a fresh field ages after " + full + " s, got " + head.secondsToAging());
            // Spending half a step of water must shorten the estimate, though the exact remainder
            // is not checked.
            head.age(perStep() / 2);
            helper.assertTrue(head.secondsToAging() < full, "half the water used brings the step closer");
            // At stage 4 the head reports 0 water per minute and -1 for the aging time, meaning no
            // further step will come.
            head.setStage(4);
            helper.assertTrue(head.waterPerMinute() == 0 && head.secondsToAging() == -1,
                    "corroded rails use no water and age no further");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void waterUseCountsForAging(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            // A thousand units of water are put into the head's fluid handler directly, with no
            // pipe involved.
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, 1000), false);
            // Polled each tick until it passes or the 60-tick timeout runs out; it passes once the
            // head is hydrated and its aging counter equals exactly one hydration's worth of water
            // for the five rails.
            helper.succeedWhen(() -> {
                helper.assertTrue(head.hydrated(), "the head should hydrate");
                long need = FieldWater.use(RAILS,
                        ShuttlesStatsManager.INSTANCE.fieldWaterPerRail());
                helper.assertTrue(head.agedWater() == need,
                        "the used water counts, got " + head.agedWater() + " expected " + need);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 80)
    public static void corrodedStopsHydration(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, 1000), false);
            helper.runAfterDelay(3, () -> {
                // Hydration is confirmed first at x 4, so the later dry result is caused by
                // corrosion and not by a head that never watered.
                helper.assertTrue(head.hydrated() && wet(helper, FIRST + 1),
                        "the field should be watered first");
                head.setStage(3);
                // Stage 3 plus one full step reaches 4, the corroded stage.
                head.age(perStep());
                helper.assertTrue(head.corrosion() == 4, "oxidized plus a step is corroded");
                helper.runAfterDelay(2, () -> {
                    // The water level is captured here, after corrosion has taken effect, as the
                    // baseline for the five-tick check below.
                    int water = head.water();
                    helper.assertTrue(!head.hydrated() && !wet(helper, FIRST + 1),
                            "a corroded field is not watered");
                    // The CORRODED block state property on the head is what shows the rust rim.
                    helper.assertTrue(helper.getBlockState(HEAD).getValue(FieldHeadBlock.CORRODED),
                            "the head shows the rust rim");
                    helper.runAfterDelay(5, () -> {
                        helper.assertTrue(head.water() == water, "a corroded field uses no water");
                        helper.succeed();
                    });
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void axeScrapesField(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            // Water is added only after the field is corroded, so re-hydration below can only
            // follow from the scrape.
            head.setStage(4); // corroded
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, 1000), false);
            ItemStack axe = new ItemStack(Items.IRON_AXE);
            Player player = TestPlayers.holding(helper, axe);
            // x 5 is the middle rail of the row.
            useOnRail(helper, player, RAIL_Z);

            helper.assertTrue(head.corrosion() == 3, "scraped to oxidized, got " + head.corrosion());
            assertRails(helper, FIRST, LAST, 3, "every rail is scraped");
            int perRail = ShuttlesStatsManager.INSTANCE.axeDamagePerRail();
            // One use scrapes all five rails and charges the axe once per rail; with 2 durability
            // per rail the damage would be 10.
            helper.assertTrue(player.getMainHandItem().getDamageValue() == RAILS * perRail,
                    perRail + " durability per rail, got " + player.getMainHandItem().getDamageValue());
            // Waits until the head re-hydrates and clears the CORRODED property on its own ticks.
            helper.succeedWhen(() -> {
                helper.assertTrue(head.hydrated(), "the scraped field is watered again");
                helper.assertTrue(!helper.getBlockState(HEAD).getValue(FieldHeadBlock.CORRODED),
                        "the rust rim is gone");
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void wornAxeRefused(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            head.setStage(2);
            ItemStack axe = new ItemStack(Items.IRON_AXE);
            // Leaves the axe one point short of scraping the whole field. With 2 per rail, five
            // rails need 10, so the axe keeps 9 durability and the scrape is refused outright
            // instead of scraping only part of the field.
            axe.setDamageValue(axe.getMaxDamage() - (RAILS * ShuttlesStatsManager.INSTANCE.axeDamagePerRail() - 1));
            int damage = axe.getDamageValue();
            Player player = TestPlayers.holding(helper, axe);
            useOnRail(helper, player, FIRST + 1);
            helper.assertTrue(head.corrosion() == 2, "a worn axe changes nothing");
            assertRails(helper, FIRST, LAST, 2, "rails stay weathered");
            helper.assertTrue(player.getMainHandItem().getDamageValue() == damage,
                    "the worn axe keeps its durability");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void freshCopperNotScraped(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            Player player = TestPlayers.holding(helper, new ItemStack(Items.IRON_AXE));
            // Stage 0 has nothing to scrape, so the axe must take no damage either.
            useOnRail(helper, player, FIRST + 1);
            helper.assertTrue(head.corrosion() == 0, "copper stays copper");
            helper.assertTrue(player.getMainHandItem().getDamageValue() == 0,
                    "the axe keeps its durability");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void placedRailAdoptsStage(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            head.setStage(2);
            // The new rail at x 8 joins the end of the served row and must pick up the field's
            // stage 2 within the timeout.
            rail(helper, LAST + 1);
            helper.succeedWhen(() -> helper.assertTrue(stage(helper, LAST + 1) == 2,
                    "the new rail takes weathered, got " + stage(helper, LAST + 1)));
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void droppedRailIsFresh(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        helper.runAfterDelay(3, () -> {
            head.setStage(3);
            BlockPos pos = helper.absolutePos(new BlockPos(LAST, 1, RAIL_Z));
            // Computes the drops as a pickaxe break would, passing the rail's block entity and no
            // breaking entity, without actually removing the block.
            List<ItemStack> drops = Block.getDrops(helper.getLevel().getBlockState(pos),
                    helper.getLevel(), pos, helper.getLevel().getBlockEntity(pos), null, new ItemStack(Items.IRON_PICKAXE));
            // Exactly one farm-rail item is expected, with no separate corrosion variant even
            // though the rail was at stage 3.
            helper.assertTrue(drops.size() == 1 && drops.get(0).is(ServusShuttlesItems.FARM_RAIL.get()),
                    "one farm rail drops, got " + drops);

            // The drop is placed again away from the field and must come back fresh.
            ItemStack stack = drops.get(0);
            // Placed at x 5 and z 10, five blocks off the row, on stone so that it is not part of
            // any field.
            BlockPos at = new BlockPos(RAIL_Z, 1, RAIL_Z + 5);
            WarehouseFixtures.stone(helper, at.below());
            TestPlayers.useOnTop(helper, TestPlayers.holding(helper, stack), stack, at.below());
            helper.assertBlockPresent(ServusShuttlesBlocks.FARM_RAIL.get(), at);
            helper.runAfterDelay(2, () -> {
                int placed = helper.getBlockEntity(at, RailBlockEntity.class).corrosion();
                // -1 is what a rail with no field head reports; any carried-over stage 3 would
                // fail here.
                helper.assertTrue(placed == -1,
                        "the placed drop is fresh and loose, got " + placed);
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void headlessJoinTakesYoungest(GameTestHelper helper) {
        // Two headless rail pairs with different stages are joined by a rail between them.
        for (int x : new int[]{FIRST, FIRST + 1, FIRST + 3, FIRST + 4}) rail(helper, x);
        // No head is created in this test; the two pairs at x 3 and 4 and at x 6 and 7 stay apart
        // until x 5 is filled.
        helper.runAfterDelay(2, () -> {
            for (int x : new int[]{FIRST, FIRST + 1})
                helper.getBlockEntity(new BlockPos(x, 1, RAIL_Z), RailBlockEntity.class).setCorrosion(2);
            for (int x : new int[]{FIRST + 3, FIRST + 4})
                helper.getBlockEntity(new BlockPos(x, 1, RAIL_Z), RailBlockEntity.class).setCorrosion(1);
            // The new rail at x 5 links both pairs; all five must settle on stage 1, the lower of
            // the two.
            rail(helper, FIRST + 2); // youngest wins
            helper.succeedWhen(() -> assertRails(helper, FIRST, FIRST + 4, 1,
                    "the joined field takes the younger stage"));
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void hopperCannotFillBuffer(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper);
        // The hopper sits directly on top of the head, the side it would push items into.
        BlockPos hopperPos = HEAD.above();
        helper.setBlock(hopperPos, Blocks.HOPPER.defaultBlockState());
        HopperBlockEntity hopper = helper.getBlockEntity(hopperPos, HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.HONEYCOMB, 2));
        // Forty ticks give a hopper many transfer attempts, so unchanged counts show the head's
        // buffer rejects hopper insertion.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(hopper.getItem(0).getCount() == 2, "the hopper keeps its honeycomb");
            helper.assertTrue(head.buffer().count(SupplyBuffer.Part.ANTI_CORROSION) == 0,
                    "the anti-corrosion part stays empty");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void antiCorrosionPartTakesOnlyItsItem(GameTestHelper helper) {
        // Runs with no delay, since filling the buffer does not depend on the head having bound
        // its rails.
        FieldHeadBlockEntity head = field(helper);
        int level = ShuttlesStatsManager.INSTANCE.fieldAntiCorrosionLevel();
        // The part accepts honeycomb into its level; other items bounce.
        helper.assertTrue(head.fillSupply(SupplyBuffer.Part.ANTI_CORROSION, Items.WHEAT_SEEDS, 2) == 0,
                "seeds are refused");
        // Offering five more than the level returns only the level, so the part caps at its
        // configured amount and the extra five are not taken.
        helper.assertTrue(head.fillSupply(SupplyBuffer.Part.ANTI_CORROSION, Items.HONEYCOMB, level + 5) == level,
                "honeycomb goes in up to the level");
        helper.assertTrue(head.supplyCount(SupplyBuffer.Part.ANTI_CORROSION) == level, "the part holds its level");
        helper.succeed();
    }
}
