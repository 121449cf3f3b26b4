/*
 * Game tests for the field head block: facing on placement, keeping the wood material through
 * placing, breaking and crafting, the ripeness and problem bar shown through the block state
 * properties RIPE and PROBLEM, and the sync tag sent to clients. Ripeness tests share a fixed
 * layout built by wheatField. They force single plots ripe with ripen, then read RIPE from the
 * head's block state a tick or two later, once the head has updated. The assertion messages treat
 * RIPE 0 as an empty bar, 5 as a due green bar and values in between as gold steps. Thresholds are
 * moved with the head's ten-percent stepper through threshold.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadLook;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FieldLookGameTests {
    private static final int RAIL_Z = 5;
    /**
     * The head sits at x = 2, one block west of the first rail at x = 3. AT is a free spot used by
     * tests that place a head by themselves.
     */
    private static final BlockPos HEAD = new BlockPos(2, 1, RAIL_Z);
    private static final BlockPos AT = new BlockPos(5, 1, RAIL_Z);
    /**
     * Registry id of birch planks, used as the material value the head item, block entity and
     * recipe result should carry.
     */
    private static final Identifier BIRCH = BuiltInRegistries.BLOCK.getKey(Blocks.BIRCH_PLANKS);

    private FieldLookGameTests() {
    }

    // Four young wheat plots at (3-6,1,6) beside rails at (3-5,1,5), the head west of the rails.
    private static FieldHeadBlockEntity wheatField(GameTestHelper helper) {
        // Plots are age 2, so none counts as ripe until ripen sets one. The plot at x = 6 has no
        // rail beside it, yet the ripeness test expects four planted plots.
        for (int x = 3; x <= 6; x++) {
            FieldFixtures.crop(helper, new BlockPos(x, 1, 6), Blocks.WHEAT, 2);
        }
        for (int x = 3; x <= 5; x++) {
            FieldFixtures.farmRail(helper, new BlockPos(x, 1, RAIL_Z));
        }
        return FieldFixtures.head(helper, HEAD);
    }

    private static void ripen(GameTestHelper helper, int x) {
        // Setting the block with only UPDATE_CLIENTS sends no neighbour updates. The NeoForge
        // crop-grow post event is therefore fired by hand for anything that reacts to growth. The
        // x is a template coordinate and z is fixed at 6.
        BlockState ripe = ((CropBlock) Blocks.WHEAT).getStateForAge(CropBlock.MAX_AGE);
        BlockPos absolute = helper.absolutePos(new BlockPos(x, 1, 6));
        helper.getLevel().setBlock(absolute, ripe, Block.UPDATE_CLIENTS);
        CommonHooks.fireCropGrowPost(helper.getLevel(), absolute, ripe);
    }

    private static int ripeState(GameTestHelper helper) {
        return helper.getBlockState(HEAD).getValue(FieldHeadBlock.RIPE);
    }

    // Moves the harvest threshold to the given percent in ten-percent steps.
    private static void threshold(FieldHeadBlockEntity head, int percent) {
        // Integer division truncates toward zero, so the threshold moves only by whole ten-percent
        // steps; from 50 to 20 gives (20 - 50) / 10 = -3 steps.
        head.stepHarvestPercent((percent - head.harvestPercent()) / 10);
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void placementFacesPlayer(GameTestHelper helper) {
        helper.setBlock(AT.below(), Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(ServusShuttlesItems.FIELD_HEAD.get());
        Player player = TestPlayers.holding(helper, stack);
        player.setYRot(180.0F); // facing north
        // Using the item on top of the stone below AT places the head at AT itself.
        TestPlayers.useOnTop(helper, player, stack, AT.below());

        helper.assertBlockPresent(ServusShuttlesBlocks.FIELD_HEAD.get(), AT);
        Direction facing = helper.getBlockState(AT).getValue(FieldHeadBlock.FACING);
        // The head's FACING points back toward the player, so a player looking north gets a head
        // facing south.
        helper.assertTrue(facing == Direction.SOUTH, "the front should face the player in the south, got " + facing);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void woodSurvivesPlaceAndBreak(GameTestHelper helper) {
        helper.setBlock(AT.below(), Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(ServusShuttlesItems.FIELD_HEAD.get());
        // The MATERIAL component on the item is what placement must copy into the block entity's
        // material slot.
        stack.set(MaterialContent.MATERIAL.get(), BIRCH);
        TestPlayers.useOnTop(helper, TestPlayers.holding(helper, stack), stack, AT.below());

        helper.assertBlockPresent(ServusShuttlesBlocks.FIELD_HEAD.get(), AT);
        BlockPos pos = helper.absolutePos(AT);
        MaterialHolder placed = (MaterialHolder) helper.getLevel().getBlockEntity(pos);
        helper.assertTrue(BIRCH.equals(placed.materialSlot().material()),
                "the placed head is birch, got " + placed.materialSlot().material());

        // Drops are computed with no breaking entity and an iron pickaxe; the block entity is
        // passed in so its material can reach the dropped item.
        var drops = Block.getDrops(helper.getBlockState(AT), helper.getLevel(), pos,
                helper.getLevel().getBlockEntity(pos), null, new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(drops.size() == 1 && drops.get(0).is(ServusShuttlesItems.FIELD_HEAD.get())
                && BIRCH.equals(drops.get(0).get(MaterialContent.MATERIAL.get())),
                "the drop keeps birch, got " + drops);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void recipeRecordsWood(GameTestHelper helper) {
        // orElseThrow with an AssertionError fails the test with a clear message if the recipe id
        // is not registered.
        RecipeHolder<?> holder = helper.getLevel().recipeAccess()
                .byKey(ServusRecipes.key(Identifier.fromNamespaceAndPath("servus_shuttles", "field_head")))
                .orElseThrow(() -> new AssertionError("no field_head recipe"));
        CraftingRecipe recipe = (CraftingRecipe) holder.value();

        // Iron and a tank on top, birch planks around a composter, a farm rail at the bottom:
        // the planks' wood should ride along into the result.
        List<ItemStack> grid = new ArrayList<>();
        for (Item item : new Item[] {Items.IRON_INGOT, ServusLogisticsItems.FLUID_TANK.get(), Items.IRON_INGOT,
                Items.BIRCH_PLANKS, Items.COMPOSTER, Items.BIRCH_PLANKS,
                Items.BIRCH_PLANKS, ServusShuttlesItems.FARM_RAIL.get(), Items.BIRCH_PLANKS}) {
            grid.add(new ItemStack(item));
        }
        // CraftingInput.of fills the 3 by 3 grid row by row, so the list order above is the
        // pattern from top to bottom.
        CraftingInput input = CraftingInput.of(3, 3, grid);
        helper.assertTrue(recipe.matches(input, helper.getLevel()), "the recipe should take birch planks");
        ItemStack result = recipe.assemble(input);
        helper.assertTrue(result.is(ServusShuttlesItems.FIELD_HEAD.get())
                        && BIRCH.equals(result.get(MaterialContent.MATERIAL.get())),
                "a birch Field Head, got " + result + " " + result.get(MaterialContent.MATERIAL.get()));
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void ripeStateFollowsRipeness(GameTestHelper helper) {
        FieldHeadBlockEntity head = wheatField(helper);

        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            threshold(head, 50);
            helper.runAfterDelay(1L, () -> {
                // One tick after the crop is set, all four young plots count as planted and none
                // is ripe.
                helper.assertTrue(head.plantedCount() == 4, "four planted plots, got " + head.plantedCount());
                helper.assertTrue(ripeState(helper) == 0, "nothing ripe: empty bar, got " + ripeState(helper));

                ripen(helper, 3);
                helper.runAfterDelay(2L, () -> {
                    int gold = ripeState(helper);
                    // One of four ripe (25 percent) is below the 50 percent threshold. It must
                    // match the value FieldHeadLook.ripeStep gives for the test's figures and lie
                    // strictly between 0 and 5.
                    helper.assertTrue(gold == FieldHeadLook.ripeStep(4, 1, 50, false) && gold > 0 && gold < 5,
                            "one of four ripe: a gold step, got " + gold);

                    ripen(helper, 4);
                    helper.runAfterDelay(2L, () -> {
                        // Two of four ripe is exactly 50 percent, which meets the threshold, so
                        // the harvest is due and the bar reaches 5.
                        helper.assertTrue(head.harvestDue(), "two of four ripe at 50 percent is due");
                        helper.assertTrue(ripeState(helper) == 5, "due: green bar, got " + ripeState(helper));
                        helper.succeed();
                    });
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void ripeStateFollowsThreshold(GameTestHelper helper) {
        FieldHeadBlockEntity head = wheatField(helper);

        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            threshold(head, 50);
            ripen(helper, 5); // a quarter ripe: below 50 percent

            helper.runAfterDelay(2L, () -> {
                int gold = ripeState(helper);
                helper.assertTrue(gold > 0 && gold < 5, "a quarter ripe at 50 percent is gold, got " + gold);

                // Lowering the threshold to 20 makes the same single ripe plot (25 percent)
                // enough, so only the threshold change turns the bar green.
                threshold(head, 20);
                helper.runAfterDelay(1L, () -> {
                    helper.assertTrue(ripeState(helper) == 5,
                            "a quarter ripe at 20 percent is green, got " + ripeState(helper));

                    // With harvest-only off and no crop set, nothing is due, but the ripe plot
                    // still keeps the bar at a gold step rather than 0.
                    head.setHarvestOnly(false);
                    head.setCrop(ItemStack.EMPTY);
                    helper.runAfterDelay(1L, () -> {
                        int noCrop = ripeState(helper);
                        helper.assertTrue(noCrop > 0 && noCrop < 5,
                                "without a crop nothing is due, the bar stays gold, got " + noCrop);
                        helper.succeed();
                    });
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void unlinkedFieldShowsRedBar(GameTestHelper helper) {
        FieldHeadBlockEntity head = wheatField(helper);

        helper.runAfterDelay(3L, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            threshold(head, 50);
            ripen(helper, 3);

            helper.runAfterDelay(2L, () -> {
                // Rails with no warehouse make problem() true and set the PROBLEM state. RIPE is
                // still computed underneath, so the gold step survives.
                helper.assertTrue(head.problem(), "rails without a warehouse are a problem, work " + head.work());
                helper.assertTrue(helper.getBlockState(HEAD).getValue(FieldHeadBlock.PROBLEM), "the bar is red");
                int gold = ripeState(helper);
                helper.assertTrue(gold > 0 && gold < 5, "the ripe step stays gold underneath, got " + gold);
                helper.succeed();
            });
        });
    }

    // The head's sync tag carries its water level and crop to clients.
    @ServusGameTest(timeoutTicks = 20)
    public static void updateTagCarriesWaterAndCrop(GameTestHelper helper) {
        FieldHeadBlockEntity head = FieldFixtures.head(helper, AT);
        CompoundTag empty = head.getUpdateTag(helper.getLevel().registryAccess());
        // getByteOr returns 0 both for a missing key and for a stored zero, so this check passes
        // either way.
        helper.assertTrue(empty.getByteOr("WaterLevel", (byte) 0) == 0, "an empty head sends level 0");

        int half = head.capacity() / 2;
        Transfer.fill(head.fluidHandler(), new FluidStack(Fluids.WATER, half), false);
        head.setCrop(new ItemStack(Items.CARROT));
        CompoundTag tag = head.getUpdateTag(helper.getLevel().registryAccess());
        // The test pins this value at 4 for a half-full tank, so a change to
        // FieldHeadLook.waterLevel's scale shows up here.
        int expected = FieldHeadLook.waterLevel(half, head.capacity());
        helper.assertTrue(tag.getByteOr("WaterLevel", (byte) 0) == expected && expected == 4,
                "half full sends half the levels, got " + tag.getByteOr("WaterLevel", (byte) 0));
        // The crop is read back by decoding the "Crop" compound into a fresh one-slot ItemSlots.
        ItemSlots crop = new ItemSlots(1);
        crop.deserializeNBT(helper.getLevel().registryAccess(), tag.getCompoundOrEmpty("Crop"));
        helper.assertTrue(crop.getStackInSlot(0).is(Items.CARROT),
                "the crop goes to clients, got " + crop.getStackInSlot(0));
        helper.assertTrue(!tag.getBooleanOr("HarvestOnly", false), "harvest only is off");
        helper.succeed();
    }

}
