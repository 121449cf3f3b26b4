/*
 * Game tests that run the logistics ducts in a real level. They cover item and fluid routing by
 * channel and filter, arm and endpoint masks, facade recipes and panels, placement clicks and the
 * resting pose of ducts. They also cover the duct menu, channel requests, reveal rules for held or
 * worn tools, and how ducts meet water and lava. Each test sets up blocks, items or crafting grids
 * through the helper and GameTestSteps. It asserts at once for effects that happen inside the same
 * call, and inside runAfterDelay callbacks for effects that need ticks to run. Positions are
 * relative to the test structure, and the small private helpers place blocks, read chest or
 * cauldron contents and build crafting grids.
 */
package io.github.velvonor.mc.servus.foundation.logistics.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataSummary;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.item.Reveal;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctModelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctPose;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlock;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.menu.ChannelRequests;
import io.github.velvonor.mc.servus.foundation.logistics.menu.UtilityDuctMenu;
import io.github.velvonor.mc.servus.foundation.logistics.network.ChannelUses;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Logistics game tests, collected in one class.
 */
public final class ServusLogisticsGameTests {

    private static final String EMPTY = "empty_12x6x12";
    /**
     * Spot for tests that need one lone duct; openDuctMenu also places the player just east of
     * this position, whichever duct it is given.
     */
    private static final BlockPos DUCT = new BlockPos(3, 1, 3);
    /**
     * Spot for the water and lava tests, which lay stone at y = 0 with stoneFloor so this cell at
     * y = 1 rests on stone.
     */
    private static final BlockPos POOL = new BlockPos(6, 1, 6);

    // Three ducts side by side, each with a chest to its north.
    private static final BlockPos DUCT_A = new BlockPos(2, 1, 6);
    /**
     * Ducts at x = 2, 3 and 4 touch one another, so their lines join along one row; the fluid
     * tests put cauldrons rather than chests at the CHEST positions.
     */
    private static final BlockPos DUCT_B = new BlockPos(3, 1, 6);
    private static final BlockPos DUCT_C = new BlockPos(4, 1, 6);
    /**
     * north() lowers z by one, so every chest sits at z = 5 against the north face of its own
     * duct, and that north face is the side whose mode and channel the tests change.
     */
    private static final BlockPos CHEST_A = DUCT_A.north();
    private static final BlockPos CHEST_B = DUCT_B.north();
    private static final BlockPos CHEST_C = DUCT_C.north();

    /**
     * Only static test methods live here, so no instance is ever made.
     */
    private ServusLogisticsGameTests() {
    }

    /**
     * Setting the block replaces whatever stood there, and the fresh chest starts empty; callers
     * that ignore the returned entity use the chest as an empty sink, the others seed slots
     * through it.
     */
    private static ChestBlockEntity chest(final GameTestHelper helper, final BlockPos pos) {
        helper.setBlock(pos, Blocks.CHEST.defaultBlockState());
        return helper.getBlockEntity(pos, ChestBlockEntity.class);
    }

    /**
     * Sums over every slot, so items of one kind split across several stacks still add up: 16 in
     * slot 0 and 4 in slot 3 give 20. A chest block entity must already stand at the position.
     */
    private static int count(final GameTestHelper helper, final BlockPos pos, final Item item) {
        final ChestBlockEntity chest = helper.getBlockEntity(pos, ChestBlockEntity.class);
        int total = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            final ItemStack stack = chest.getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Routing on Default: chest A feeds the line, chest B on Default must end up with all of it
     * and chest C, moved to another channel, with none, checked once after 80 ticks within a
     * 200-tick limit.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void itemsStayOnTheirChannel(final GameTestHelper helper) {
        chest(helper, CHEST_A).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        chest(helper, CHEST_B);
        chest(helper, CHEST_C);

        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.ITEM);
        GameTestSteps.duct(helper, DUCT_B, Line.ITEM);
        final UtilityDuctBlockEntity c = GameTestSteps.duct(helper, DUCT_C, Line.ITEM);

        // INPUT makes A's north side pull from chest A; without it no side would take from a chest
        // and chest A would keep its 20 cobblestone.
        a.setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        // Only C's chest side leaves Default, so B's north side is the one side that shares A's
        // channel 0.
        c.setChannel(Line.ITEM, Direction.NORTH, GameTestSteps.channel(helper, "Other"));

        // The delay counts from the tick of this call, the start, so the move of all 20 items must
        // be done within 80 ticks; the checks run once and any wrong count fails the test.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(count(helper, CHEST_B, Items.COBBLESTONE) == 20,
                    "chest B on Default should hold all 20 cobblestone, got "
                            + count(helper, CHEST_B, Items.COBBLESTONE));
            helper.assertTrue(count(helper, CHEST_C, Items.COBBLESTONE) == 0,
                    "chest C on the other channel must receive nothing");
            helper.assertTrue(count(helper, CHEST_A, Items.COBBLESTONE) == 0, "chest A should be emptied");
            helper.succeed();
        });
    }

    /**
     * The same three chests, but the pull-in side now carries a filter and C is off Default as
     * before; dirt must neither leave A nor reach C.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void pullInHonoursFilterAndChannel(final GameTestHelper helper) {
        final ChestBlockEntity source = chest(helper, CHEST_A);
        source.setItem(0, new ItemStack(Items.COBBLESTONE, 10));
        source.setItem(1, new ItemStack(Items.DIRT, 10));
        chest(helper, CHEST_B);
        chest(helper, CHEST_C);

        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.ITEM);
        GameTestSteps.duct(helper, DUCT_B, Line.ITEM);
        final UtilityDuctBlockEntity c = GameTestSteps.duct(helper, DUCT_C, Line.ITEM);

        // One cobblestone in the first filter slot lets only cobblestone through the pull-in side,
        // so the 10 dirt in slot 1 stays in chest A.
        a.filter(Direction.NORTH).setStackInSlot(0, new ItemStack(Items.COBBLESTONE));
        a.setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        c.setChannel(Line.ITEM, Direction.NORTH, GameTestSteps.channel(helper, "Other"));

        helper.runAfterDelay(80, () -> {
            helper.assertTrue(count(helper, CHEST_B, Items.COBBLESTONE) == 10,
                    "chest B should receive the 10 cobblestone");
            helper.assertTrue(count(helper, CHEST_B, Items.DIRT) == 0, "dirt must not pass the filter");
            helper.assertTrue(count(helper, CHEST_A, Items.DIRT) == 10, "dirt stays in chest A");
            helper.assertTrue(count(helper, CHEST_C, Items.COBBLESTONE) == 0
                            && count(helper, CHEST_C, Items.DIRT) == 0,
                    "chest C on the other channel must receive nothing");
            helper.succeed();
        });
    }

    /**
     * Routing on a channel made during the test: A and B both sit on it, while C stays on Default
     * and must stay empty.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void routingOnCreatedChannel(final GameTestHelper helper) {
        chest(helper, CHEST_A).setItem(0, new ItemStack(Items.IRON_ORE, 16));
        chest(helper, CHEST_B);
        chest(helper, CHEST_C);

        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.ITEM);
        final UtilityDuctBlockEntity b = GameTestSteps.duct(helper, DUCT_B, Line.ITEM);
        GameTestSteps.duct(helper, DUCT_C, Line.ITEM);

        // GameTestSteps.channel hands back the id of the new channel, which setChannel then stores
        // per line and side.
        final int iron = GameTestSteps.channel(helper, "Iron ore");
        a.setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        a.setChannel(Line.ITEM, Direction.NORTH, iron);
        b.setChannel(Line.ITEM, Direction.NORTH, iron);
        // Read back at once: a created id reads as itself, unlike an unknown id, which reads as
        // Default in unknownChannelReadsDefault.
        helper.assertTrue(a.channel(Line.ITEM, Direction.NORTH) == iron, "side A reads the created channel");

        helper.runAfterDelay(80, () -> {
            helper.assertTrue(count(helper, CHEST_B, Items.IRON_ORE) == 16,
                    "chest B on the created channel should hold all 16 iron ore, got "
                            + count(helper, CHEST_B, Items.IRON_ORE));
            helper.assertTrue(count(helper, CHEST_C, Items.IRON_ORE) == 0, "chest C on Default must receive nothing");
            helper.succeed();
        });
    }

    /**
     * Three sides are put on Copper, but only two of them face a chest; the counts must come to
     * two, so ChannelUses counts the chest-facing sides rather than every assignment.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void channelUsesCountEndpoints(final GameTestHelper helper) {
        chest(helper, CHEST_A);
        chest(helper, CHEST_B);
        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.ITEM);
        final UtilityDuctBlockEntity b = GameTestSteps.duct(helper, DUCT_B, Line.ITEM);
        final int copper = GameTestSteps.channel(helper, "Copper");

        a.setChannel(Line.ITEM, Direction.NORTH, copper);
        b.setChannel(Line.ITEM, Direction.NORTH, copper);
        // Nothing with an inventory stands above A, so this third assignment must not add to the
        // count of 2 checked below.
        a.setChannel(Line.ITEM, Direction.UP, copper);

        // Uses are read five ticks after setup; loaded covers the whole server, while onCable
        // covers only the cable that duct A's item line belongs to.
        helper.runAfterDelay(5, () -> {
            final int loaded = ChannelUses.loaded(helper.getLevel().getServer()).getOrDefault(copper, 0);
            helper.assertTrue(loaded == 2, "two chest sides use the channel, got " + loaded);
            // A and B touch, so their item lines make one cable and both chest sides count on A's
            // cable: 2. A has no energy line, so that query must come back empty.
            final int onCable = ChannelUses.onCable(a, Line.ITEM).getOrDefault(copper, 0);
            helper.assertTrue(onCable == 2, "the cable of duct A carries both uses, got " + onCable);
            helper.assertTrue(ChannelUses.onCable(a, Line.ENERGY).isEmpty(),
                    "a missing line has no uses");
            helper.succeed();
        });
    }

    /**
     * No delays here, so every read below sees the result of the set made just before it.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void unknownChannelReadsDefault(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final DuctChannelData data = DuctChannelData.get(helper.getLevel().getServer());

        // An id past nextId() is one the channel list is expected not to hold; the set is
        // accepted, but reading the side falls back to 0, the Default channel.
        duct.setChannel(Line.ITEM, Direction.NORTH, data.list().nextId() + 1000);
        helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == 0,
                "an unknown id reads as Default");

        final int gold = GameTestSteps.channel(helper, "Gold");
        duct.setChannel(Line.ITEM, Direction.EAST, gold);
        helper.assertTrue(duct.channel(Line.ITEM, Direction.EAST) == gold, "a created channel reads as itself");
        // Deleting through the channel data changes what the side reads but not what it stores:
        // the read turns into 0 while storesChannel still finds the old id.
        data.delete(gold);
        helper.assertTrue(duct.channel(Line.ITEM, Direction.EAST) == 0,
                "a deleted channel reads as Default");
        helper.assertTrue(duct.storesChannel(Set.of(gold)), "the deleted id stays stored");
        helper.succeed();
    }

    /**
     * Arms are bitmasks with one bit per direction from DuctModelData.bit; every check below runs
     * in the same tick as the change it follows.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void armsFollowLinesAndNeighbours(final GameTestHelper helper) {
        // Against the duct's east side a chest is present, against the west
        // side a duct reaches the centre for the item line.
        final BlockPos centre = new BlockPos(6, 1, 6);
        // The centre duct gets a chest to its east, an item duct to its west and stone to its
        // north, which must give no arm and leave the NORTH flag clear.
        final BlockPos chest = centre.east();
        final BlockPos west = centre.west();
        helper.setBlock(centre.north(), Blocks.STONE.defaultBlockState());
        chest(helper, chest);

        final UtilityDuctBlockEntity westDuct = GameTestSteps.duct(helper, west, Line.ITEM);
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, centre, Line.ITEM, Line.ENERGY);

        // An item mask equal to east | westBit means exactly the two item neighbours; any extra
        // bit, such as one toward the stone, breaks the equality.
        final int east = DuctModelData.bit(Direction.EAST);
        final int westBit = DuctModelData.bit(Direction.WEST);

        // Item reaches both neighbours, the energy line has no partner at all.
        helper.assertTrue(duct.arms(Line.ITEM) == (east | westBit),
                "item arms should reach the chest and the west duct, got " + duct.arms(Line.ITEM));
        // The west duct carries only the item line and the chest is no energy partner, so the
        // energy mask must be 0.
        helper.assertTrue(duct.arms(Line.ENERGY) == 0,
                "no energy arm: the chest has none and the west duct lacks the line, got "
                        + duct.arms(Line.ENERGY));

        // Only the chest side is an endpoint, not the duct.
        helper.assertTrue(duct.endpoints() == east,
                "only the chest side is an endpoint, got " + duct.endpoints());

        // The neighbour holds the mirrored arm.
        helper.assertTrue(westDuct.arms(Line.ITEM) == east && westDuct.endpoints() == 0,
                "the west duct has one item arm toward the centre and no endpoint");

        // The block state flags mirror the arms.
        final BlockState state = helper.getBlockState(centre);
        // The connection flags in the block state are the union of all lines' arms, so EAST and
        // WEST are set and NORTH, facing the stone, is not.
        helper.assertTrue(state.getValue(ConnectableBlock.EAST)
                        && state.getValue(ConnectableBlock.WEST)
                        && !state.getValue(ConnectableBlock.NORTH),
                "block state flags follow the union of the arms");

        // Adding the energy line to the west duct creates an energy arm toward it.
        westDuct.addLine(Line.ENERGY);
        // Once the west duct gains the energy line, the centre duct shows an energy arm toward it
        // at once, without waiting a tick.
        helper.assertTrue(duct.arms(Line.ENERGY) == westBit,
                "the energy arm should appear toward the west duct, got " + duct.arms(Line.ENERGY));

        // Disabling the chest side removes its arm and its endpoint, but not
        // the arm that leads to the west duct.
        duct.setMode(Line.ITEM, Direction.EAST, SideMode.DISABLED);
        // DISABLED on the chest side drops both its arm and its endpoint bit, while the arm to the
        // west duct, a duct link and never an endpoint, stays.
        helper.assertTrue(duct.arms(Line.ITEM) == westBit && duct.endpoints() == 0,
                "a disabled side has no arm and is no endpoint");

        // Re-enable the chest side and remove the chest: its arm disappears again.
        duct.setMode(Line.ITEM, Direction.EAST, SideMode.BOTH);
        // With the side set back to BOTH, removing the chest must clear the east arm, the endpoint
        // and the EAST flag in the same tick.
        helper.setBlock(chest, Blocks.AIR.defaultBlockState());
        helper.assertTrue(duct.arms(Line.ITEM) == westBit,
                "the item arm toward the removed chest should vanish, got " + duct.arms(Line.ITEM));
        helper.assertTrue(duct.endpoints() == 0, "no endpoint without the chest, got " + duct.endpoints());
        helper.assertTrue(!helper.getBlockState(centre).getValue(ConnectableBlock.EAST),
                "the east flag should clear");
        helper.succeed();
    }

    /**
     * Looks the facade recipes up through the level's own recipe access, then sets and removes a
     * panel on a duct by direct calls.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void facadeRecipeAndApplication(final GameTestHelper helper) {
        // Stone and a nugget side by side make facades.
        final Optional<RecipeHolder<CraftingRecipe>> stone = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING,
                        CraftingInput.of(2, 1, List.of(
                                new ItemStack(Items.STONE),
                                new ItemStack(Items.IRON_NUGGET))),
                        helper.getLevel());
        // A 2 by 1 grid of stone then an iron nugget must match some crafting recipe; the output
        // check below shows that it is the facade one.
        helper.assertTrue(stone.isPresent(), "stone plus a nugget should match the facade recipe");

        // Assembling on the same input gives what a player would get: six facades that record
        // stone as their block.
        final ItemStack result = stone.get().value().assemble(CraftingInput.of(2, 1, List.of(
                new ItemStack(Items.STONE),
                new ItemStack(Items.IRON_NUGGET))));
        helper.assertTrue(result.is(ServusLogisticsItems.FACADE.get()) && result.getCount() == 6,
                "result should be six facades");
        helper.assertTrue(FacadeItem.blockOf(result) == Blocks.STONE, "facade should remember stone");

        // A gold nugget works as well as an iron one.
        helper.assertTrue(helper.getLevel().recipeAccess().getRecipeFor(RecipeType.CRAFTING,
                CraftingInput.of(2, 1, List.of(
                        new ItemStack(Items.STONE),
                        new ItemStack(Items.GOLD_NUGGET))),
                helper.getLevel()).isPresent(), "a gold nugget works too");

        // Neither an ingot nor a slab makes a facade.
        final Optional<RecipeHolder<CraftingRecipe>> ingot = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING,
                        CraftingInput.of(2, 1, List.of(
                                new ItemStack(Items.STONE),
                                new ItemStack(Items.IRON_INGOT))),
                        helper.getLevel());
        // An ingot grid may still match some other recipe, so the check only demands that any
        // match is not a FacadeRecipe.
        helper.assertTrue(ingot.isEmpty() || !(ingot.get().value() instanceof FacadeRecipe),
                "an iron ingot no longer makes facades");
        final Optional<RecipeHolder<CraftingRecipe>> slab = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING,
                        CraftingInput.of(2, 1, List.of(
                                new ItemStack(Items.STONE_SLAB),
                                new ItemStack(Items.IRON_NUGGET))),
                        helper.getLevel());
        // The same rule for a slab: either no match, or a match from some other recipe.
        helper.assertTrue(slab.isEmpty() || !(slab.get().value() instanceof FacadeRecipe),
                "a slab must not make a facade");

        // Panels set and removed directly on the duct.
        helper.setBlock(DUCT, ServusLogisticsBlocks.UTILITY_DUCT.get().defaultBlockState());
        // The duct is set as a bare block here and its line is added by hand, rather than through
        // GameTestSteps.duct.
        final UtilityDuctBlockEntity duct = helper.getBlockEntity(DUCT, UtilityDuctBlockEntity.class);
        duct.addLine(Line.ITEM);
        // The last argument is the hollow flag: false gives a solid panel, and breakingDropsPanels
        // shows a true flag dropping a hollow facade.
        duct.setPanel(Direction.NORTH, Blocks.STONE.defaultBlockState(), false);
        helper.assertTrue(duct.panel(Direction.NORTH) != null && duct.panel(Direction.NORTH).is(Blocks.STONE),
                "duct should carry the stone panel");

        // removePanel hands back the facade for the removed panel as a stack, so the caller can
        // check both its item and its recorded block.
        final ItemStack removed = duct.removePanel(Direction.NORTH);
        helper.assertTrue(removed.is(ServusLogisticsItems.FACADE.get())
                        && FacadeItem.blockOf(removed) == Blocks.STONE,
                "removing should give the stone facade back");
        helper.assertTrue(!duct.hasPanels(), "duct should have no panel after removal");
        helper.succeed();
    }

    /**
     * Every block in FacadeItem.EXAMPLES must work with the real recipe; the loop stops at the
     * first block with no match and names it.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void facadeExamplesAreCraftable(final GameTestHelper helper) {
        // Every example block must make facades with the real recipe.
        for (final Block block : FacadeItem.EXAMPLES) {
            final CraftingInput input = CraftingInput.of(2, 1,
                    List.of(new ItemStack(block), new ItemStack(Items.IRON_NUGGET)));
            final Optional<RecipeHolder<CraftingRecipe>> recipe =
                    helper.getLevel().recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
            helper.assertTrue(recipe.isPresent(), "no facade recipe for " + block);

            // Each example must give six facades that record that very block.
            final ItemStack result = recipe.get().value().assemble(input);
            helper.assertTrue(result.is(ServusLogisticsItems.FACADE.get()) && result.getCount() == 6
                            && FacadeItem.blockOf(result) == block,
                    "six facades of " + block + " expected, got " + result);
        }
        helper.succeed();
    }

    /**
     * Shaped recipes for the two pipes, built with crafted: the centre item, chest or bucket,
     * decides which pipe comes out, and copper must fill the four corners.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void pipeRecipes(final GameTestHelper helper) {
        final ItemStack itemPipes = crafted(helper,
                "CIC",
                "GHG",
                "CIC");
        // Four copper, two iron, two glass and the centre item yield eight pipes.
        helper.assertTrue(itemPipes.is(ServusLogisticsItems.ITEM_PIPE.get()) && itemPipes.getCount() == 8,
                "eight Item Pipes expected, got " + itemPipes);

        final ItemStack fluidPipes = crafted(helper,
                "CIC",
                "GBG",
                "CIC");
        helper.assertTrue(fluidPipes.is(ServusLogisticsItems.FLUID_PIPE.get()) && fluidPipes.getCount() == 8,
                "eight Fluid Pipes expected, got " + fluidPipes);

        // Iron in place of the copper makes nothing.
        helper.assertTrue(crafted(helper,
                        "III",
                        "GHG",
                        "III").isEmpty(),
                "six iron around a chest make nothing");
        // With iron in place of copper the grid holds six iron and two glass, and crafted turns
        // the missing match into the empty stack, which isEmpty catches.
        helper.assertTrue(crafted(helper,
                        "III",
                        "GBG",
                        "III").isEmpty(),
                "six iron around a bucket make nothing");
        helper.succeed();
    }

    /** Shapes the recipe from a grid given in rows of C (copper), I (iron), G (glass), H (chest), B (bucket). */
    private static ItemStack crafted(final GameTestHelper helper, final String... rows) {
        final List<ItemStack> grid = new ArrayList<>();
        for (final String row : rows) {
            for (final char c : row.toCharArray()) {
                // Any character other than C, I, G or H falls to the default branch and becomes a
                // bucket, so a mistyped letter still puts a bucket into the grid.
                final Item item = switch (c) {
                    case 'C' -> Items.COPPER_INGOT;
                    case 'I' -> Items.IRON_INGOT;
                    case 'G' -> Items.GLASS;
                    case 'H' -> Items.CHEST;
                    default -> Items.BUCKET;
                };
                grid.add(new ItemStack(item));
            }
        }
        // Cells are filled row by row, so the rows together must give exactly nine characters for
        // the 3 by 3 input.
        final CraftingInput input = CraftingInput.of(3, 3, grid);
        // No matching recipe gives ItemStack.EMPTY rather than an Optional, so callers test the
        // result with isEmpty.
        return helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(holder -> holder.value().assemble(input))
                .orElse(ItemStack.EMPTY);
    }


    /**
     * Uses the stack on one face of the block at pos through a new survival mock player, so the
     * use takes items from the stack, and returns that same stack so the caller can read how many
     * are left.
     */
    private static ItemStack usePanel(final GameTestHelper helper, final BlockPos pos,
                                      final Direction face, final ItemStack stack) {
        GameTestSteps.useOn(helper, helper.makeMockPlayer(GameType.SURVIVAL), stack, pos, face);
        return stack;
    }

    /** A duct's item network id, or -1 without one. */
    private static int itemNetworkId(final UtilityDuctBlockEntity duct) {
        // Both a duct without an item network and any other such duct give -1, so two ducts that
        // both lack a network compare equal; where equality matters the tests also require an id
        // of 0 or more.
        return duct.network(Line.ITEM).map(network -> network.id()).orElse(-1);
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void panelOnClickedFace(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);

        // A stack of two stone facades: the click on the north face must use one and put a stone
        // panel on that face.
        final ItemStack left = usePanel(helper, DUCT, Direction.NORTH,
                FacadeItem.of(Blocks.STONE, 2));
        helper.assertTrue(left.getCount() == 1, "one facade is used");
        helper.assertTrue(duct.panel(Direction.NORTH) != null && duct.panel(Direction.NORTH).is(Blocks.STONE),
                "north carries stone");
        // Walks all six directions, so a panel on any face but north fails the test.
        for (final Direction side : Direction.values()) {
            helper.assertTrue(side == Direction.NORTH || duct.panel(side) == null,
                    "only the clicked face is covered, not " + side);
        }

        // The covered face denies the click: a second panel stays in hand.
        usePanel(helper, DUCT, Direction.NORTH, left);
        // The same stack, now down to one facade, is used on the covered face again; its count
        // must stay 1 and the stone panel must stay.
        helper.assertTrue(left.getCount() == 1, "a covered face takes no second panel");
        helper.assertTrue(duct.panel(Direction.NORTH).is(Blocks.STONE), "the first panel stays");

        // A hollow facade makes a hollow panel.
        usePanel(helper, DUCT, Direction.UP, FacadeItem.of(Blocks.OAK_PLANKS, 1, true));
        // The third argument of FacadeItem.of marks the facade hollow, and the panel it places
        // reports isHollow on its face.
        helper.assertTrue(duct.panel(Direction.UP) != null && duct.isHollow(Direction.UP),
                "a hollow panel goes on top");
        helper.succeed();
    }

    /**
     * Two touching ducts split and rejoin around a solid panel on their shared face. All three
     * callbacks are scheduled at the start, so they run at ticks 2, 4 and 6 in that order, each
     * checking what the one before did.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void solidPanelSplitsDucts(final GameTestHelper helper) {
        final UtilityDuctBlockEntity west = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final UtilityDuctBlockEntity east = GameTestSteps.duct(helper, DUCT.east(), Line.ITEM);

        helper.runAfterDelay(2, () -> {
            // Without the >= 0 check, two ducts that both lacked a network would both give -1 and
            // pass as one network.
            helper.assertTrue(itemNetworkId(west) >= 0
                            && itemNetworkId(west) == itemNetworkId(east),
                    "one network before the panel");
            // Set at tick 2 and checked at tick 4, which leaves ticks in between for the networks
            // to be rebuilt.
            west.setPanel(Direction.EAST, Blocks.STONE.defaultBlockState(), false);
        });

        helper.runAfterDelay(4, () -> {
            helper.assertTrue(!west.hasArm(Line.ITEM, Direction.EAST)
                            && !east.hasArm(Line.ITEM, Direction.WEST),
                    "no arms through the panel");
            helper.assertTrue(itemNetworkId(west) != itemNetworkId(east),
                    "two networks behind a solid panel");
            // Removed at tick 4, so the arms and the shared network must be back by the check at
            // tick 6.
            west.removePanel(Direction.EAST);
        });

        helper.runAfterDelay(6, () -> {
            helper.assertTrue(west.hasArm(Line.ITEM, Direction.EAST)
                            && east.hasArm(Line.ITEM, Direction.WEST),
                    "the arms come back");
            helper.assertTrue(itemNetworkId(west) == itemNetworkId(east),
                    "one network again");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void solidPanelClosesEndpoint(final GameTestHelper helper) {
        chest(helper, DUCT.north());
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        helper.assertTrue(duct.isEndpoint(Direction.NORTH), "the chest is an endpoint");

        // A solid panel on the chest side ends that side as an endpoint, checked in the same tick.
        duct.setPanel(Direction.NORTH, Blocks.STONE.defaultBlockState(), false);
        helper.assertTrue(!duct.isEndpoint(Direction.NORTH), "no endpoint behind the panel");
        // The capability goes out of reach with the endpoint.
        final BlockPos abs = helper.absolutePos(DUCT);
        // getCapability takes an absolute position, hence absolutePos; the covered side must yield
        // no item handler, so ItemView.of returns null.
        helper.assertTrue(ItemView.of(helper.getLevel()
                        .getCapability(Capabilities.Item.BLOCK, abs, Direction.NORTH)) == null,
                "no item handler on the covered side");
        // Nothing stands south of the duct, yet that side must still expose an item handler; only
        // the covered side loses its handler.
        helper.assertTrue(ItemView.of(helper.getLevel()
                        .getCapability(Capabilities.Item.BLOCK, abs, Direction.SOUTH)) != null,
                "the other sides keep theirs");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void hollowPanelKeepsNetwork(final GameTestHelper helper) {
        final UtilityDuctBlockEntity west = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final UtilityDuctBlockEntity east = GameTestSteps.duct(helper, DUCT.east(), Line.ITEM);

        // The true flag makes the panel hollow, so at tick 4 both arms must pass through it and
        // the two ducts must share one network, with -1 ruled out as before.
        helper.runAfterDelay(2, () ->
                west.setPanel(Direction.EAST, Blocks.STONE.defaultBlockState(), true));

        helper.runAfterDelay(4, () -> {
            helper.assertTrue(west.hasArm(Line.ITEM, Direction.EAST)
                            && east.hasArm(Line.ITEM, Direction.WEST),
                    "the arms pass the hole");
            helper.assertTrue(itemNetworkId(west) >= 0
                            && itemNetworkId(west) == itemNetworkId(east),
                    "still one network");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void carrotRemovesOnePanel(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        duct.setPanel(Direction.NORTH, Blocks.STONE.defaultBlockState(), false);
        duct.setPanel(Direction.UP, Blocks.OAK_PLANKS.defaultBlockState(), false);

        // With a carrot in hand, shift-clicking pops the clicked face.
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Sneaking and the carrot in the main hand are both part of the setup, and the call goes
        // straight to onWrench rather than through an item use.
        player.setShiftKeyDown(true);
        final ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrot);
        final BlockPos abs = helper.absolutePos(DUCT);
        // The hit point is the middle of the north face: the block centre moved half a block
        // north, with NORTH as the hit side.
        final BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(abs).relative(Direction.NORTH, 0.5), Direction.NORTH, abs, false);
        // onWrench gets the context and the duct's current state; it must pop only the panel on
        // the hit face and leave the block standing.
        ServusLogisticsBlocks.UTILITY_DUCT.get().onWrench(
                new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, carrot, hit),
                helper.getBlockState(DUCT));

        helper.assertTrue(helper.getBlockState(DUCT).is(ServusLogisticsBlocks.UTILITY_DUCT.get()),
                "the duct stays");
        helper.assertTrue(duct.panel(Direction.NORTH) == null, "the clicked panel is gone");
        helper.assertTrue(duct.panel(Direction.UP) != null, "the other panel stays");

        // The popped facade drops at the duct.
        final List<ItemEntity> drops = GameTestSteps.drops(helper, DUCT, 2);
        // Drops are gathered within 2 blocks of the duct, and exactly one item entity, a stone
        // facade, must be there.
        helper.assertTrue(drops.size() == 1
                        && drops.get(0).getItem().is(ServusLogisticsItems.FACADE.get())
                        && FacadeItem.blockOf(drops.get(0).getItem()) == Blocks.STONE,
                "a stone facade drops, got " + drops);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void breakingDropsPanels(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        duct.setPanel(Direction.NORTH, Blocks.STONE.defaultBlockState(), false);
        // A hollow brick panel beside a solid stone one, so the drops must tell the two facade
        // items apart.
        duct.setPanel(Direction.SOUTH, Blocks.BRICKS.defaultBlockState(), true);

        // destroyBlock breaks the duct with drops, and the line item and both facades must lie
        // nearby right after.
        helper.destroyBlock(DUCT);

        final List<ItemEntity> drops = GameTestSteps.drops(helper, DUCT, 2);
        helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ServusLogisticsItems.ITEM_PIPE.get())),
                "the item pipe drops");
        helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ServusLogisticsItems.FACADE.get())
                        && FacadeItem.blockOf(e.getItem()) == Blocks.STONE),
                "the stone facade drops");
        helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ServusLogisticsItems.HOLLOW_FACADE.get())
                        && FacadeItem.blockOf(e.getItem()) == Blocks.BRICKS),
                "the hollow brick facade drops");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void hollowRingRecipe(final GameTestHelper helper) {
        final List<ItemStack> ring = new ArrayList<>();
        // Index 4 of a row-major 3 by 3 grid is the centre, left empty; the other eight cells each
        // hold one stone facade.
        for (int i = 0; i < 9; i++) {
            ring.add(i == 4 ? ItemStack.EMPTY : FacadeItem.of(Blocks.STONE, 1));
        }
        final CraftingInput input = CraftingInput.of(3, 3, ring);

        final Optional<RecipeHolder<CraftingRecipe>> recipe = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
        helper.assertTrue(recipe.isPresent(), "the ring matches");

        final ItemStack result = recipe.get().value().assemble(input);
        // Eight solid facades around an empty centre give eight hollow ones of the same block.
        helper.assertTrue(result.is(ServusLogisticsItems.HOLLOW_FACADE.get()) && result.getCount() == 8
                        && FacadeItem.blockOf(result) == Blocks.STONE,
                "eight hollow stone facades expected, got " + result);

        // A mixed ring makes nothing.
        ring.set(0, FacadeItem.of(Blocks.OAK_PLANKS, 1));
        // ring.set changes the list in place, so this grid holds one oak facade and seven stone
        // ones; the mix must match no recipe at all.
        helper.assertTrue(helper.getLevel().recipeAccess()
                        .getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, ring), helper.getLevel())
                        .isEmpty(),
                "a mixed ring makes nothing");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataLineOnAnItemDuct(final GameTestHelper helper) {
        // An item duct beside a data duct.
        final UtilityDuctBlockEntity first = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final UtilityDuctBlockEntity second = GameTestSteps.duct(helper, DUCT.east(), Line.DATA);

        // addLine returns true when the line is added, and the duct then carries the item and data
        // lines together.
        helper.assertTrue(first.addLine(Line.DATA), "the data line should be added to the item duct");
        helper.assertTrue(first.has(Line.ITEM) && first.has(Line.DATA), "the duct carries both lines");

        helper.runAfterDelay(2, () -> {
            // networkAt takes the absolute position; when no network is found the value is null,
            // which the next check rejects.
            final DataNetwork network = DataNetworks
                    .networkAt(helper.getLevel(), helper.absolutePos(DUCT))
                    .orElse(null);
            // Compared by identity, so after two ticks both ducts must be served by the same
            // DataNetwork object.
            helper.assertTrue(network != null && network == second.dataNetwork().orElse(null),
                    "both ducts share one data network");
            helper.assertTrue(first.hasArm(Line.DATA, Direction.EAST),
                    "a data arm links the two ducts");

            // The summary counts the two cables and knows nothing else.
            final Component summary = DataSummary.of(network);
            // The summary is a translatable component whose arguments are the cable, producer and
            // stock counts named in the message, so two ducts and nothing else give {2, 0, 0}.
            helper.assertTrue(summary.getContents() instanceof TranslatableContents contents
                            && Arrays.equals(contents.getArgs(), new Object[]{2, 0, 0}),
                    "summary should say 2 cables, 0 producers, 0 stock, got " + summary.getString());
            helper.succeed();
        });
    }

    /**
     * Level 3 is a full water cauldron, which the fluid tests expect to read as 1000 mB.
     */
    private static void waterCauldron(final GameTestHelper helper, final BlockPos pos) {
        helper.setBlock(pos, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
    }

    /**
     * An empty cauldron, used as a sink.
     */
    private static void emptyCauldron(final GameTestHelper helper, final BlockPos pos) {
        helper.setBlock(pos, Blocks.CAULDRON.defaultBlockState());
    }

    /**
     * Asks for the fluid capability with a null side; when no handler comes back the cauldron
     * counts as empty, and only tank 0 is read.
     */
    private static FluidStack fluid(final GameTestHelper helper, final BlockPos pos) {
        final FluidView handler = FluidView.of(
                helper.getLevel().getCapability(Capabilities.Fluid.BLOCK, helper.absolutePos(pos), null));
        return handler == null ? FluidStack.EMPTY : handler.getFluidInTank(0);
    }

    /**
     * An amount of 0 means the tank is empty, whatever the fluid; any other amount needs both the
     * fluid and the exact amount, so 500 mB of water fails holds(..., WATER, 1000).
     */
    private static boolean holds(final GameTestHelper helper, final BlockPos pos, final Fluid fluid, final int amount) {
        final FluidStack stack = fluid(helper, pos);
        return amount == 0 ? stack.isEmpty() : stack.is(fluid) && stack.getAmount() == amount;
    }

    /**
     * Text for failure messages: "nothing", or the amount followed by "mB of" and the fluid's
     * registered name.
     */
    private static String describe(final GameTestHelper helper, final BlockPos pos) {
        final FluidStack stack = fluid(helper, pos);
        return stack.isEmpty() ? "nothing" : stack.getAmount() + " mB of " + stack.typeHolder().getRegisteredName();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fluidFlowsFromPullInToDefaultSide(final GameTestHelper helper) {
        // Water enters through a pull-in side and goes out at a side on Default.
        waterCauldron(helper, CHEST_A);
        // The sink stands at CHEST_C and nothing is placed at CHEST_B, so duct B only links A and
        // C.
        emptyCauldron(helper, CHEST_C);
        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_B, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_C, Line.FLUID);
        // Only A's north side pulls; C's north side keeps its default mode and channel and takes
        // the water.
        a.setMode(Line.FLUID, Direction.NORTH, SideMode.INPUT);
        // The fluid line must already reach into the cauldron right after placement, before any
        // tick passes.
        helper.assertTrue(a.hasArm(Line.FLUID, Direction.NORTH), "the fluid line should reach the cauldron");

        // By tick 3 all 1000 mB must have moved and the source must read empty.
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(holds(helper, CHEST_C, Fluids.WATER, 1000),
                    "the sink cauldron should hold 1000 mB of water, got " + describe(helper, CHEST_C));
            helper.assertTrue(holds(helper, CHEST_A, Fluids.WATER, 0),
                    "the source cauldron should be empty, got " + describe(helper, CHEST_A));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fluidDoesNotRunBackOnDefaultSides(final GameTestHelper helper) {
        // All sides sit on Default. The water moves once into the empty
        // cauldron and must not run back: checked on two ticks in a row and
        // again later.
        waterCauldron(helper, CHEST_A);
        emptyCauldron(helper, CHEST_C);
        GameTestSteps.duct(helper, DUCT_A, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_B, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_C, Line.FLUID);

        // Kept in one Runnable so all three checks are identical; water that flowed back and forth
        // would fail at one of the two neighbouring ticks.
        final Runnable settled = () -> {
            helper.assertTrue(holds(helper, CHEST_C, Fluids.WATER, 1000),
                    "the empty cauldron should have filled, got " + describe(helper, CHEST_C));
            helper.assertTrue(holds(helper, CHEST_A, Fluids.WATER, 0),
                    "the full cauldron should have emptied, got " + describe(helper, CHEST_A));
        };
        helper.runAfterDelay(10, settled);
        helper.runAfterDelay(11, settled);
        // Only this last callback calls succeed, so the test cannot pass before the check at tick
        // 20.
        helper.runAfterDelay(20, () -> {
            settled.run();
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fluidStaysOnItsChannel(final GameTestHelper helper) {
        waterCauldron(helper, CHEST_A);
        emptyCauldron(helper, CHEST_B);
        // B and C both offer an empty sink, so only the channel decides which one gets the water.
        emptyCauldron(helper, CHEST_C);
        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.FLUID);
        final UtilityDuctBlockEntity b = GameTestSteps.duct(helper, DUCT_B, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_C, Line.FLUID);
        a.setMode(Line.FLUID, Direction.NORTH, SideMode.INPUT);

        // Only the side on the pull-in's channel may receive it.
        final int water = GameTestSteps.channel(helper, "Water");
        // The pull-in side and B's north side share the Water channel, while C's side stays on
        // Default.
        a.setChannel(Line.FLUID, Direction.NORTH, water);
        b.setChannel(Line.FLUID, Direction.NORTH, water);

        helper.runAfterDelay(10, () -> {
            helper.assertTrue(holds(helper, CHEST_B, Fluids.WATER, 1000),
                    "the cauldron on the created channel should hold the water, got " + describe(helper, CHEST_B));
            helper.assertTrue(holds(helper, CHEST_C, Fluids.WATER, 0),
                    "the cauldron on Default must stay empty, got " + describe(helper, CHEST_C));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void mixedFluidsReachMatchingSinks(final GameTestHelper helper) {
        // Two pull-in sides feed water and lava into one line: each sink must
        // end up with one whole fluid.
        final BlockPos ductD = DUCT_C.east();
        waterCauldron(helper, CHEST_A);
        helper.setBlock(CHEST_B, Blocks.LAVA_CAULDRON.defaultBlockState());
        emptyCauldron(helper, CHEST_C);
        // ductD at x = 5 extends the row, with its cauldron to its north like the others.
        emptyCauldron(helper, ductD.north());
        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.FLUID);
        final UtilityDuctBlockEntity b = GameTestSteps.duct(helper, DUCT_B, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_C, Line.FLUID);
        GameTestSteps.duct(helper, ductD, Line.FLUID);
        a.setMode(Line.FLUID, Direction.NORTH, SideMode.INPUT);
        b.setMode(Line.FLUID, Direction.NORTH, SideMode.INPUT);

        helper.runAfterDelay(10, () -> {
            // Which sink gets which fluid is not fixed, so either pairing passes, but each sink
            // must hold exactly 1000 mB of a single fluid; any other split fails both pairings.
            final boolean waterThenLava = holds(helper, CHEST_C, Fluids.WATER, 1000)
                    && holds(helper, ductD.north(), Fluids.LAVA, 1000);
            final boolean lavaThenWater = holds(helper, CHEST_C, Fluids.LAVA, 1000)
                    && holds(helper, ductD.north(), Fluids.WATER, 1000);
            helper.assertTrue(waterThenLava || lavaThenWater,
                    "each sink should hold one whole fluid, got " + describe(helper, CHEST_C)
                            + " and " + describe(helper, ductD.north()));
            helper.assertTrue(fluid(helper, CHEST_A).isEmpty() && fluid(helper, CHEST_B).isEmpty(),
                    "both sources should be empty");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fluidPushedIntoADuctPassesOn(final GameTestHelper helper) {
        // Fluid pushed into one end of three ducts passes through to the cauldron.
        emptyCauldron(helper, CHEST_C);
        GameTestSteps.duct(helper, DUCT_A, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_B, Line.FLUID);
        GameTestSteps.duct(helper, DUCT_C, Line.FLUID);

        helper.runAfterDelay(2, () -> {
            final BlockPos abs = helper.absolutePos(DUCT_A);
            // A's north side keeps its in-and-out mode and, with nothing against it, must still
            // expose a fluid handler for the pushed water.
            final FluidView duct = FluidView.of(helper.getLevel()
                    .getCapability(Capabilities.Fluid.BLOCK, abs, Direction.NORTH));
            helper.assertTrue(duct != null, "the duct should expose a fluid handler on an in and out side");

            final FluidStack water = new FluidStack(Fluids.WATER, 1000);
            // The true flag simulates: the call must report 1000 mB of room downstream and move
            // nothing, which the still-empty cauldron confirms.
            helper.assertTrue(duct.fill(water, true) == 1000,
                    "a simulated fill should report room for 1000 mB");
            helper.assertTrue(holds(helper, CHEST_C, Fluids.WATER, 0), "a simulated fill must not move fluid");

            // With false the fill runs for real, and the water passes through the three ducts into
            // the cauldron during the call itself.
            final int filled = duct.fill(water, false);
            helper.assertTrue(filled == 1000, "the duct should accept 1000 mB, got " + filled);
            helper.assertTrue(holds(helper, CHEST_C, Fluids.WATER, 1000),
                    "the cauldron should hold the water, got " + describe(helper, CHEST_C));
            // The only sink is now full, so a further fill is refused entirely and returns 0.
            helper.assertTrue(duct.fill(water, false) == 0,
                    "with every sink full the duct accepts nothing");
            // A duct on the line is a wire, not a tank.
            helper.assertTrue(duct.getTankCapacity(0) == 0 && duct.drain(1000, false).isEmpty(),
                    "the duct keeps and gives nothing");

            // A push-out side exposes no fluid handler.
            final UtilityDuctBlockEntity a =
                    helper.getBlockEntity(DUCT_A, UtilityDuctBlockEntity.class);
            // Set to OUTPUT, the same side must no longer expose a fluid handler.
            a.setMode(Line.FLUID, Direction.NORTH, SideMode.OUTPUT);
            helper.assertTrue(FluidView.of(helper.getLevel()
                            .getCapability(Capabilities.Fluid.BLOCK, helper.absolutePos(DUCT_A), Direction.NORTH))
                            == null,
                    "a push out side exposes no fluid handler");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void threeLineDuctDropsThreeItems(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM, Line.ENERGY);
        // Outline bounds of the two-line duct, taken before the third line grows the shape.
        final AABB two = helper.getBlockState(DUCT).getShape(helper.getLevel(), helper.absolutePos(DUCT)).bounds();

        helper.assertTrue(duct.addLine(Line.FLUID), "the fluid line should be added to the two line duct");
        helper.assertTrue(duct.lines().size() == 3, "the duct should carry three lines");

        final AABB three = helper.getBlockState(DUCT).getShape(helper.getLevel(), helper.absolutePos(DUCT)).bounds();
        // A 6-pixel centre leaves (16 - 6) / 2 = 5 pixels on each side, so minX is 5/16; an
        // 8-pixel centre leaves 4, so minX is 0.25. The small tolerance allows for rounding in
        // doubles.
        helper.assertTrue(Math.abs(two.minX - 5 / 16d) < 1.0e-6 && Math.abs(three.minX - 0.25) < 1.0e-6,
                "the centre should grow from 6 to 8 pixels, got " + two + " and " + three);

        // Each line is its own item, so breaking the three-line duct must drop three items, each
        // found within 2 blocks.
        helper.destroyBlock(DUCT);
        helper.assertItemEntityPresent(ServusLogisticsItems.ITEM_PIPE.get(), DUCT, 2);
        helper.assertItemEntityPresent(ServusLogisticsItems.POWER_CABLE.get(), DUCT, 2);
        helper.assertItemEntityPresent(ServusLogisticsItems.FLUID_PIPE.get(), DUCT, 2);
        helper.succeed();
    }

    /**
     * Each call uses a new single-item stack, so the player's hand never has to be refilled
     * between clicks.
     */
    private static void useLine(final GameTestHelper helper, final Player player,
                                final Item item, final BlockPos pos, final Direction face) {
        GameTestSteps.useOn(helper, player, new ItemStack(item), pos, face);
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void lineItemPlacesBesideAFullDuct(final GameTestHelper helper) {
        GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // The clicked duct has the item line already, so the click runs on to
        // an empty neighbour instead of adding a second item line to it.
        useLine(helper, player, ServusLogisticsItems.ITEM_PIPE.get(), DUCT, Direction.EAST);
        final UtilityDuctBlockEntity east = helper.getBlockEntity(DUCT.east(), UtilityDuctBlockEntity.class);
        helper.assertTrue(east.has(Line.ITEM), "an Item Pipe on an item duct places a new duct to the east");

        // A different line is still added to the clicked duct itself.
        useLine(helper, player, ServusLogisticsItems.POWER_CABLE.get(), DUCT, Direction.EAST);
        // The first click left a duct to the east; the power cable is added to the clicked duct
        // itself, because that duct lacks the energy line.
        final UtilityDuctBlockEntity duct = helper.getBlockEntity(DUCT, UtilityDuctBlockEntity.class);
        helper.assertTrue(duct.has(Line.ENERGY), "a Power Cable is added to a duct that lacks it");
        // A power cable that ran on like the item pipe would have landed two blocks east, past the
        // new duct; that cell must stay empty.
        helper.assertBlockNotPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), DUCT.east().east());

        // Sneaking places a new duct beside the clicked one instead of adding the line to it.
        player.setShiftKeyDown(true);
        // Shift is down from here on, so this fluid pipe click on the up face places a new duct
        // above instead of adding the line.
        useLine(helper, player, ServusLogisticsItems.FLUID_PIPE.get(), DUCT, Direction.UP);
        final UtilityDuctBlockEntity above = helper.getBlockEntity(DUCT.above(), UtilityDuctBlockEntity.class);
        helper.assertTrue(above.has(Line.FLUID), "a sneak click places a new Fluid Pipe duct above");
        helper.assertFalse(duct.has(Line.FLUID), "a sneak click does not add the line to the clicked duct");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void sneakLineExtendsRun(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // A six duct item pipe run along z = 9, a four duct power cable column
        // at x = 9, z = 2, and a fluid duct with an item duct beside it.
        for (int x = 1; x <= 6; x++) {
            // Ducts at x = 1 to 6, so the first free cell past the east end is x = 7.
            GameTestSteps.duct(helper, new BlockPos(x, 1, 9), Line.ITEM);
        }
        for (int y = 1; y <= 4; y++) {
            // Ducts at y = 1 to 4, so the next free cell on top of the column is y = 5.
            GameTestSteps.duct(helper, new BlockPos(9, y, 2), Line.ENERGY);
        }
        GameTestSteps.duct(helper, new BlockPos(1, 1, 11), Line.FLUID);
        // The item duct at x = 2 stands in the way of the fluid duct's run toward east.
        GameTestSteps.duct(helper, new BlockPos(2, 1, 11), Line.ITEM);

        // Shift-click extends the run from its far end, not from the clicked
        // duct.
        player.setShiftKeyDown(true);
        // Shift was set just before and stays set for every later click; this click on the second
        // duct's east face must land at x = 7, past the sixth duct.
        useLine(helper, player, ServusLogisticsItems.ITEM_PIPE.get(), new BlockPos(2, 1, 9), Direction.EAST);
        final UtilityDuctBlockEntity end = helper.getBlockEntity(new BlockPos(7, 1, 9), UtilityDuctBlockEntity.class);
        helper.assertTrue(end.has(Line.ITEM), "the new Item Pipe duct should land past the sixth duct");
        helper.assertTrue(helper.getBlockEntity(new BlockPos(2, 1, 9), UtilityDuctBlockEntity.class)
                .lines().size() == 1, "the clicked duct should stay unchanged");

        // A hit on top, east of the duct's centre, extends the run past its east end.
        final BlockPos fourth = helper.absolutePos(new BlockPos(4, 1, 9));
        // Here the item is used by hand, so the exact hit point can be chosen; the player is still
        // sneaking.
        final ItemStack pipe = new ItemStack(ServusLogisticsItems.ITEM_PIPE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, pipe);
        // The hit is on the top face at 0.7 across x, east of the centre at 0.5. The run now ends
        // at x = 7, so the new duct must land at x = 8, and nothing may appear above the clicked
        // duct.
        pipe.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, pipe,
                new BlockHitResult(new Vec3(fourth.getX() + 0.7, fourth.getY() + 0.75,
                        fourth.getZ() + 0.5), Direction.UP, fourth, false)));
        helper.assertTrue(helper.getBlockEntity(new BlockPos(8, 1, 9), UtilityDuctBlockEntity.class).has(Line.ITEM),
                "a hit on the top of a straight pipe east of centre should land past the east end");
        helper.assertBlockNotPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), new BlockPos(4, 2, 9));

        // A vertical run extends upwards from its upper end.
        useLine(helper, player, ServusLogisticsItems.POWER_CABLE.get(), new BlockPos(9, 1, 2), Direction.UP);
        // The click on the lowest duct's top face must still extend from the upper end, so the new
        // duct lands at y = 5.
        final UtilityDuctBlockEntity top = helper.getBlockEntity(new BlockPos(9, 5, 2), UtilityDuctBlockEntity.class);
        helper.assertTrue(top.has(Line.ENERGY), "the new Power Cable duct should land on top of the column");

        // A run blocked by a duct without the line places nothing: the stack
        // stays in the player's hand and the duct in the way gets no line.
        final BlockPos fluid = helper.absolutePos(new BlockPos(1, 1, 11));
        final ItemStack held = new ItemStack(ServusLogisticsItems.FLUID_PIPE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit point is the middle of the fluid duct's east face; east of it stands the item
        // duct, which lacks the fluid line and blocks the run.
        held.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, held,
                new BlockHitResult(Vec3.atCenterOf(fluid).relative(Direction.EAST, 0.5), Direction.EAST, fluid, false)));
        // Nothing is placed, so the stack keeps its single item and no duct appears at x = 3, past
        // the blocking duct.
        helper.assertTrue(held.getCount() == 1, "a run blocked by another line keeps the stack");
        helper.assertFalse(helper.getBlockEntity(new BlockPos(2, 1, 11), UtilityDuctBlockEntity.class).has(Line.FLUID),
                "the Item Pipe duct in the way gets no Fluid Pipe");
        helper.assertBlockNotPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), new BlockPos(3, 1, 11));
        helper.succeed();
    }

    /**
     * pose() packs height and rank into one int; DuctPose decodes both parts, and the message
     * names the duct's position, the expected parts and the actual ones.
     */
    private static void assertPose(final GameTestHelper helper, final UtilityDuctBlockEntity duct,
                                   final DuctPose.Height height, final DuctPose.Rank rank) {
        final int pose = duct.pose();
        helper.assertTrue(DuctPose.height(pose) == height && DuctPose.rank(pose) == rank,
                "duct at " + duct.getBlockPos() + " should be " + height + " " + rank
                        + ", got " + DuctPose.height(pose) + " " + DuctPose.rank(pose));
    }

    /**
     * Sets stone at each given position in turn; with no positions it does nothing.
     */
    private static void stone(final GameTestHelper helper, final BlockPos... positions) {
        for (final BlockPos pos : positions) {
            helper.setBlock(pos, Blocks.STONE.defaultBlockState());
        }
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void ductOnStoneLiesLow(final GameTestHelper helper) {
        final BlockPos west = new BlockPos(3, 2, 3);
        // Stone under both ducts gives each a floor.
        stone(helper, west.below(), west.east().below());
        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, west, Line.ITEM);
        final UtilityDuctBlockEntity b = GameTestSteps.duct(helper, west.east(), Line.ITEM);

        // On flat ground both ducts lie low, and the shared arm meets its face
        // low as well.
        for (final UtilityDuctBlockEntity duct : List.of(a, b)) {
            assertPose(helper, duct, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        }
        // faceHeight reads the height kept for one face in poseFaces; face 5 is the one toward b,
        // where the shared arm meets a.
        helper.assertTrue(DuctPose.faceHeight(a.poseFaces(), 5) == DuctPose.Height.LOW,
                "the shared arm meets its face on the floor");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void ductAboveSlabStaysMiddle(final GameTestHelper helper) {
        final BlockPos pos = new BlockPos(3, 2, 3);
        // The default slab state is a bottom slab, which leaves the upper half of the block below
        // empty.
        helper.setBlock(pos.below(), Blocks.STONE_SLAB.defaultBlockState());

        // A duct above a bottom slab stays centred.
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, pos, Line.ITEM);
        // A pose of 0 means centred, the same value every recentring check below looks for.
        helper.assertTrue(duct.pose() == 0,
                "the duct above a bottom slab stays centred, got " + duct.pose());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void climbInCornerStaysCentred(final GameTestHelper helper) {
        // A three duct climb in a stone corner, with air below it.
        final BlockPos bottom = new BlockPos(5, 3, 5);
        // Air below the bottom duct, so nothing gives the climb a floor.
        helper.setBlock(bottom.below(), Blocks.AIR.defaultBlockState());

        final List<UtilityDuctBlockEntity> run = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Stone goes to the west and north of each level before its duct is placed, giving the
            // run walls on two sides.
            stone(helper, bottom.above(i).west(), bottom.above(i).north());
            run.add(GameTestSteps.duct(helper, bottom.above(i), Line.ITEM));
        }

        // The walls alone pull no duct off the centre.
        for (final UtilityDuctBlockEntity duct : run) {
            // Both pose and poseFaces must be 0: no offset of the duct and no face met off the
            // centre.
            helper.assertTrue(duct.pose() == 0 && duct.poseFaces() == 0,
                    "duct at " + duct.getBlockPos() + " stays centred, got "
                            + duct.pose() + " faces " + duct.poseFaces());
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void floorRunTurningUpHasNoStep(final GameTestHelper helper) {
        final BlockPos bend = new BlockPos(4, 2, 4);
        // A floor run turns up at the bend and climbs two ducts.
        stone(helper, bend.west().below(), bend.below());
        final UtilityDuctBlockEntity run = GameTestSteps.duct(helper, bend.west(), Line.ITEM);
        final UtilityDuctBlockEntity bendDuct = GameTestSteps.duct(helper, bend, Line.ITEM);
        final UtilityDuctBlockEntity climb = GameTestSteps.duct(helper, bend.above(), Line.ITEM);
        final UtilityDuctBlockEntity top = GameTestSteps.duct(helper, bend.above(2), Line.ITEM);

        // A flat ground run still hugs the floor through the bend.
        assertPose(helper, run, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        assertPose(helper, bendDuct, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        // The run's east face and the bend's west face must both meet low, so the arm between them
        // has no step.
        helper.assertTrue(DuctPose.faceHeight(run.poseFaces(), 5) == DuctPose.Height.LOW
                        && DuctPose.faceHeight(bendDuct.poseFaces(), 4) == DuctPose.Height.LOW,
                "the run meets the bend low, with no step");

        // The climb stays centred next to free air.
        for (final UtilityDuctBlockEntity duct : List.of(climb, top)) {
            helper.assertTrue(duct.pose() == 0 && duct.poseFaces() == 0,
                    "climb duct at " + duct.getBlockPos() + " stays centred, got "
                            + duct.pose() + " faces " + duct.poseFaces());
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void stepEdgeDrapes(final GameTestHelper helper) {
        // A one block step east of a floor run, with a climb at its foot.
        final BlockPos foot = new BlockPos(5, 2, 5);
        final BlockPos step = foot.east();
        // Stone under the run, the foot and the step, plus the step block itself, which makes the
        // step one block higher than the floor.
        stone(helper, foot.west().below(), foot.below(), step.below(), step);

        GameTestSteps.duct(helper, foot.west(), Line.ITEM);
        final UtilityDuctBlockEntity footDuct = GameTestSteps.duct(helper, foot, Line.ITEM);
        final UtilityDuctBlockEntity top = GameTestSteps.duct(helper, foot.above(), Line.ITEM);
        // The duct on the step sits at the same height as the top of the climb, one above the
        // foot.
        final UtilityDuctBlockEntity onStep = GameTestSteps.duct(helper, step.above(), Line.ITEM);

        // The foot of the climb lies on the floor and meets the floor run low.
        assertPose(helper, footDuct, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        helper.assertTrue(DuctPose.faceHeight(footDuct.poseFaces(), 4) == DuctPose.Height.LOW,
                "the floor run meets the foot of the climb low");

        // The top of the climb drapes over to the duct on the step, both low.
        assertPose(helper, onStep, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        // The top of the climb has no floor of its own, yet it lies low with rank DRAPED toward
        // the duct on the step.
        assertPose(helper, top, DuctPose.Height.LOW, DuctPose.Rank.DRAPED);
        helper.assertTrue(DuctPose.faceHeight(top.poseFaces(), 5) == DuctPose.Height.LOW
                        && DuctPose.faceHeight(onStep.poseFaces(), 4) == DuctPose.Height.LOW,
                "the run on the step has no step at the top of the climb");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void climbThroughAirOntoBlockLiesLow(final GameTestHelper helper) {
        // A climb at the foot runs east through air onto a block.
        final BlockPos foot = new BlockPos(3, 2, 5);
        // The block stands two east of the foot, so the duct east of the climb's top hangs in air
        // between the climb and the block.
        final BlockPos block = foot.east(2);
        stone(helper, foot.west().below(), foot.below(), block);

        GameTestSteps.duct(helper, foot.west(), Line.ITEM);
        GameTestSteps.duct(helper, foot, Line.ITEM);
        final UtilityDuctBlockEntity top = GameTestSteps.duct(helper, foot.above(), Line.ITEM);
        final UtilityDuctBlockEntity air = GameTestSteps.duct(helper, foot.above().east(), Line.ITEM);
        final UtilityDuctBlockEntity onBlock = GameTestSteps.duct(helper, block.above(), Line.ITEM);

        // The duct on the block lies low, the air duct drapes toward it and
        // the top of the climb follows.
        assertPose(helper, onBlock, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        assertPose(helper, air, DuctPose.Height.LOW, DuctPose.Rank.DRAPED);
        // The low height spreads two ducts from the block: the air duct as DRAPED and the climb's
        // top as FOLLOWED.
        assertPose(helper, top, DuctPose.Height.LOW, DuctPose.Rank.FOLLOWED);
        helper.assertTrue(DuctPose.faceHeight(top.poseFaces(), 5) == DuctPose.Height.LOW
                        && DuctPose.faceHeight(air.poseFaces(), 4) == DuctPose.Height.LOW,
                "the climb meets the run in the air low");

        // Without the block all three recentre.
        helper.setBlock(block, Blocks.AIR.defaultBlockState());
        // Removing the block must reset all three poses to 0 at once, with no tick in between.
        helper.assertTrue(onBlock.pose() == 0 && air.pose() == 0
                        && top.pose() == 0,
                "without the block the run recentres, got "
                        + onBlock.pose() + ", " + air.pose() + ", " + top.pose());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void machineOnFloorPipeGoesStraightUp(final GameTestHelper helper) {
        final BlockPos pos = new BlockPos(3, 2, 3);
        stone(helper, pos.below(), pos.east().below());
        // The furnace stands on the stone east of the duct, giving the duct an endpoint on that
        // side.
        helper.setBlock(pos.east(), Blocks.FURNACE.defaultBlockState());

        // A floored duct feeding a furnace beside it, with a climb above: the
        // duct is held in the middle and the duct above stays centred.
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, pos, Line.ITEM);
        final UtilityDuctBlockEntity above = GameTestSteps.duct(helper, pos.above(), Line.ITEM);
        helper.assertTrue(duct.isEndpoint(Direction.EAST), "the furnace is an endpoint");
        helper.assertTrue(above.pose() == 0, "the duct above is centred, got " + above.pose());
        // With the endpoint beside it, the floored duct sits at MID with rank HELD instead of
        // lying low, and its arm into the furnace runs straight.
        assertPose(helper, duct, DuctPose.Height.MID, DuctPose.Rank.HELD);
        helper.assertTrue(duct.poseFaces() == 0, "the arm into the furnace runs straight");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void floorRunIntoMachineTurningUpStaysMiddle(final GameTestHelper helper) {
        // A floor run ends at a junction that feeds a furnace and turns up.
        final BlockPos pos = new BlockPos(4, 2, 4);
        stone(helper, pos.west().below(), pos.below(), pos.east().below());
        helper.setBlock(pos.east(), Blocks.FURNACE.defaultBlockState());
        final UtilityDuctBlockEntity run = GameTestSteps.duct(helper, pos.west(), Line.ITEM);
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, pos, Line.ITEM);
        GameTestSteps.duct(helper, pos.above(), Line.ITEM);
        helper.assertTrue(duct.isEndpoint(Direction.EAST), "the furnace is an endpoint");

        // The junction stays in the middle with straight arms; the run steps
        // up in its own block to meet it.
        assertPose(helper, duct, DuctPose.Height.MID, DuctPose.Rank.HELD);
        assertPose(helper, run, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        helper.assertTrue(duct.poseFaces() == 0, "the junction's arms run straight, to the run and into the furnace");
        // The run lies low, yet its east face is MID, so the step up to the junction happens
        // inside the run's own block.
        helper.assertTrue(DuctPose.faceHeight(run.poseFaces(), 5) == DuctPose.Height.MID,
                "the run steps up in its own block to meet the junction in the middle");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void breakingFloorRecentres(final GameTestHelper helper) {
        final BlockPos floored = new BlockPos(3, 2, 3);
        stone(helper, floored.below());
        final UtilityDuctBlockEntity lying = GameTestSteps.duct(helper, floored, Line.ITEM);
        final UtilityDuctBlockEntity draped = GameTestSteps.duct(helper, floored.east(), Line.ITEM);
        // The east duct has no floor of its own but drapes low toward the floored one.
        assertPose(helper, draped, DuctPose.Height.LOW, DuctPose.Rank.DRAPED);

        // Removing the only floor must recentre both ducts at once.
        helper.setBlock(floored.below(), Blocks.AIR.defaultBlockState());

        // Left hanging in the air, both ducts return to the centre and their
        // shared arm meets its face in the middle again.
        helper.assertTrue(lying.pose() == 0,
                "the duct without floor is centred, got " + lying.pose());
        helper.assertTrue(draped.pose() == 0,
                "the draped duct is centred, got " + draped.pose());
        helper.assertTrue(lying.poseFaces() == 0, "the shared arm meets its face in the middle");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void panelRecentresDuct(final GameTestHelper helper) {
        // A solid panel lifts a floored duct to the middle; removing the panel
        // lets it lie low again.
        final BlockPos pos = new BlockPos(3, 2, 3);
        stone(helper, pos.below());
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, pos, Line.ITEM);
        assertPose(helper, duct, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);

        duct.setPanel(Direction.NORTH, Blocks.STONE.defaultBlockState(), false);
        // The solid panel moves the height to MID while the rank stays ANCHORED; removing the
        // panel brings back LOW.
        assertPose(helper, duct, DuctPose.Height.MID, DuctPose.Rank.ANCHORED);

        duct.removePanel(Direction.NORTH);
        assertPose(helper, duct, DuctPose.Height.LOW, DuctPose.Rank.ANCHORED);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void ductOnFurnaceItFeedsStaysMiddle(final GameTestHelper helper) {
        final BlockPos pos = new BlockPos(3, 2, 3);
        // The furnace is below the duct, so the endpoint is on the down side, and the duct must
        // stay centred above it.
        helper.setBlock(pos.below(), Blocks.FURNACE.defaultBlockState());

        // A duct on the furnace it feeds stays centred.
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, pos, Line.ITEM);
        helper.assertTrue(duct.isEndpoint(Direction.DOWN), "the furnace is an endpoint");
        helper.assertTrue(duct.pose() == 0, "the duct stays centred, got " + duct.pose());
        helper.assertTrue(duct.poseFaces() == 0, "the arm ends in the middle of the furnace top");
        helper.succeed();
    }

    /**
     * Opens the menu by hand for the given duct instead of through a click.
     */
    private static UtilityDuctMenu openDuctMenu(final GameTestHelper helper, final Player player,
                                                final UtilityDuctBlockEntity duct) {
        // Moves the player to stand just east of DUCT, whichever duct is passed in.
        player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(DUCT).east()));
        // The menu always opens on the north side with container id 1, and the filter and channel
        // requests below act on that side of this duct.
        final UtilityDuctMenu menu = new UtilityDuctMenu(1, player.getInventory(), duct, Direction.NORTH);
        // Assigning containerMenu makes this the player's open menu; the tests set it back to
        // inventoryMenu to show that requests are refused without it.
        player.containerMenu = menu;
        return menu;
    }

    /**
     * Wraps the item's registry key; Optional.empty stands for the none entry that clears a slot.
     */
    private static Optional<Identifier> id(final Item item) {
        return Optional.of(BuiltInRegistries.ITEM.getKey(item));
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void filterSetByIdWithoutOwning(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        openDuctMenu(helper, player, duct);

        helper.assertTrue(player.getInventory().isEmpty(), "the player starts with an empty inventory");
        // setFilterById writes the filter item by registry id into slot 0 of the open side without
        // taking anything from the player, whose inventory stays empty.
        helper.assertTrue(UtilityDuctMenu.setFilterById(player, 0, id(Items.DIAMOND)), "the diamond id should be taken");
        helper.assertTrue(duct.filter(Direction.NORTH).getStackInSlot(0).is(Items.DIAMOND),
                "the first slot shows a diamond");

        // Only diamonds pass now, even though the player owns none.
        helper.assertTrue(duct.filterAllows(Direction.NORTH, new ItemStack(Items.DIAMOND)),
                "the side passes diamonds");
        helper.assertFalse(duct.filterAllows(Direction.NORTH, new ItemStack(Items.DIRT)),
                "the side holds back dirt");
        helper.assertTrue(player.getInventory().isEmpty(), "the inventory stays empty");

        // Slot index 9 is refused, and the call returns false.
        helper.assertFalse(UtilityDuctMenu.setFilterById(player, 9, id(Items.DIRT)),
                "a slot out of range is refused");
        helper.assertTrue(UtilityDuctMenu.setFilterById(player, 0, Optional.empty()), "the none entry should be taken");
        helper.assertTrue(duct.filter(Direction.NORTH).getStackInSlot(0).isEmpty(),
                "the none entry clears the slot");

        // Without the open GUI the request is refused.
        player.containerMenu = player.inventoryMenu;
        // With only the inventory menu open, the same request returns false and the slot stays
        // cleared.
        helper.assertFalse(UtilityDuctMenu.setFilterById(player, 0, id(Items.DIAMOND)),
                "without the GUI open nothing is set");
        helper.assertTrue(duct.filter(Direction.NORTH).getStackInSlot(0).isEmpty(), "the slot stays empty");

        // The filter belongs to the item pipe, cables do not know it.
        final UtilityDuctBlockEntity cable = GameTestSteps.duct(helper, DUCT.south(), Line.ENERGY);
        // The menu now points at an energy-only duct, so a filter request for it must return
        // false.
        openDuctMenu(helper, player, cable);
        helper.assertFalse(UtilityDuctMenu.setFilterById(player, 0, id(Items.DIAMOND)),
                "a duct without an Item Pipe takes no filter");
        helper.succeed();
    }

    /**
     * The server-wide channel data, fetched afresh on each call.
     */
    private static DuctChannelData channels(final GameTestHelper helper) {
        return DuctChannelData.get(helper.getLevel().getServer());
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void createAssignsToSide(final GameTestHelper helper) {
        chest(helper, DUCT.north());
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        openDuctMenu(helper, player, duct);
        // A new random team id, so the team starts with no channels and the count checks below
        // start from zero.
        final UUID team = UUID.randomUUID();

        // One action: the channel exists and the open side is on it.
        helper.assertTrue(ChannelRequests.create(player, team, Line.ITEM.ordinal(), "Copper", 1,
                "minecraft:copper_ingot"), "creating Copper should be taken");
        // create takes the player, team, line ordinal, name, colour and icon id; after the one
        // accepted call the team must list exactly one channel.
        final List<Channel> list = channels(helper).list().forTeam(team);
        helper.assertTrue(list.size() == 1, "the team has one channel, got " + list);
        final Channel copper = list.get(0);
        helper.assertTrue(copper.name().equals("Copper") && copper.colour() == 1
                        && "minecraft:copper_ingot".equals(copper.icon()),
                "Copper keeps name, colour and icon, got " + copper);
        helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == copper.id(), "the open side is on Copper");

        // The name is checked without regard to case and surrounding spaces,
        // and nothing is created in vain.
        helper.assertFalse(ChannelRequests.create(player, team, Line.ITEM.ordinal(), " copper ", 2, ""),
                "a taken name is refused");
        // The duct carries only the item line, so a request for the energy line is refused.
        helper.assertFalse(ChannelRequests.create(player, team, Line.ENERGY.ordinal(), "Power", 3, ""),
                "a missing line is refused");
        helper.assertFalse(ChannelRequests.create(player, team, Line.DATA.ordinal(), "Data", 3, ""),
                "the data line has no channels");
        // After the three refusals the team still has one channel.
        helper.assertTrue(channels(helper).list().forTeam(team).size() == 1,
                "no further channel was created");
        helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == copper.id(), "the side stays on Copper");

        // Default can always be picked again.
        helper.assertTrue(ChannelRequests.setSideChannel(player, team, Line.ITEM.ordinal(), 0),
                "Default can always be picked");
        // setSideChannel with id 0 returns true and moves the side back to Default.
        helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == 0,
                "the side is back on Default");

        // Without the open GUI nothing is created.
        player.containerMenu = player.inventoryMenu;
        // Only the inventory menu is open, so create returns false.
        helper.assertFalse(ChannelRequests.create(player, team, Line.ITEM.ordinal(), "Tin", 4, ""),
                "without the GUI open nothing is created");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void deleteOnlyOpenSideFallsBack(final GameTestHelper helper) {
        chest(helper, DUCT.north());
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        openDuctMenu(helper, player, duct);
        final UUID team = UUID.randomUUID();

        helper.assertTrue(ChannelRequests.create(player, team, Line.ITEM.ordinal(), "Gold", 4, ""),
                "creating Gold should be taken");
        // The new channel's id is read off the side, since create put the open side on it.
        final int gold = duct.channel(Line.ITEM, Direction.NORTH);

        // The same five-tick wait channelUsesCountEndpoints uses before reading channel uses.
        helper.runAfterDelay(5, () -> {
            // The only side using it is the one open, and it may go.
            helper.assertTrue(ChannelRequests.delete(player, team, Line.ITEM.ordinal(), gold),
                    "Gold, used only here, may be deleted");
            helper.assertFalse(channels(helper).list().exists(gold), "Gold is gone");
            helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == 0,
                    "the side is on Default");
            // Unlike a deletion through DuctChannelData.delete, after which the id stays stored,
            // this request also clears the id stored on the side.
            helper.assertFalse(duct.storesChannel(Set.of(gold)),
                    "the side no longer stores Gold");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void deleteRefusedWhileUsed(final GameTestHelper helper) {
        chest(helper, CHEST_A);
        chest(helper, CHEST_B);
        final UtilityDuctBlockEntity a = GameTestSteps.duct(helper, DUCT_A, Line.ITEM);
        final UtilityDuctBlockEntity b = GameTestSteps.duct(helper, DUCT_B, Line.ITEM);
        final UUID team = UUID.randomUUID();
        // Made straight in the channel data, not through a request, with a null icon; orElseThrow
        // requires that a channel came back.
        final int iron = channels(helper).create(team, "Iron ore", 14, null).orElseThrow().id();
        a.setChannel(Line.ITEM, Direction.NORTH, iron);
        b.setChannel(Line.ITEM, Direction.NORTH, iron);

        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        openDuctMenu(helper, player, a);

        // After five ticks both chest sides count as users, so the delete request returns false
        // and nothing changes.
        helper.runAfterDelay(5, () -> {
            // Two loaded sides hold Iron ore: the menu refuses it.
            helper.assertFalse(ChannelRequests.delete(player, team, Line.ITEM.ordinal(), iron),
                    "Iron ore on two loaded sides stays");
            helper.assertTrue(channels(helper).list().exists(iron), "Iron ore still exists");
            helper.assertTrue(a.channel(Line.ITEM, Direction.NORTH) == iron, "the open side stays on Iron ore");

            // With only the open side left it may go.
            b.setChannel(Line.ITEM, Direction.NORTH, 0);
            // With B's side back on 0, A's open side is the only user left, so the delete returns
            // true and A reads Default.
            helper.assertTrue(ChannelRequests.delete(player, team, Line.ITEM.ordinal(), iron),
                    "with only the open side left it may go");
            helper.assertTrue(a.channel(Line.ITEM, Direction.NORTH) == 0, "the open side is on Default");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void otherTeamCannotEdit(final GameTestHelper helper) {
        chest(helper, DUCT.north());
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final UUID owners = UUID.randomUUID();
        final UUID strangers = UUID.randomUUID();
        // Owned by the owners team, with colour 14 and no icon.
        final int iron = channels(helper).create(owners, "Iron ore", 14, null).orElseThrow().id();

        // Another team may neither pick nor edit nor delete it, the channel
        // stays as it is.
        final Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        openDuctMenu(helper, stranger, duct);
        // Every request from the strangers team returns false: pick, edit and delete alike.
        helper.assertFalse(ChannelRequests.setSideChannel(stranger, strangers, Line.ITEM.ordinal(), iron),
                "another team cannot pick it");
        helper.assertFalse(ChannelRequests.edit(stranger, strangers, iron, "Mine", 1, ""),
                "another team cannot edit it");
        helper.assertFalse(ChannelRequests.delete(stranger, strangers, Line.ITEM.ordinal(), iron),
                "another team cannot delete it");
        // Fetched by id afterwards; it must still exist with its old name and colour.
        final Channel kept = channels(helper).list().get(iron);
        helper.assertTrue(kept != null && kept.name().equals("Iron ore") && kept.colour() == 14,
                "the channel is unchanged, got " + kept);
        helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == 0,
                "the side stays on Default");

        // A team mate may edit and pick it.
        final Player mate = helper.makeMockPlayer(GameType.SURVIVAL);
        openDuctMenu(helper, mate, duct);
        // The same kind of requests succeed for the owners team; the edit replaces name, colour
        // and icon together.
        helper.assertTrue(ChannelRequests.edit(mate, owners, iron, "Iron", 11, "minecraft:iron_ore"),
                "a team mate may edit it");
        final Channel edited = channels(helper).list().get(iron);
        helper.assertTrue(edited.name().equals("Iron") && edited.colour() == 11
                        && "minecraft:iron_ore".equals(edited.icon()),
                "the edit is kept, got " + edited);
        helper.assertTrue(ChannelRequests.setSideChannel(mate, owners, Line.ITEM.ordinal(), iron),
                "a team mate may pick it");
        helper.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == iron, "the side is on Iron");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void filterRightClickClears(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final UtilityDuctMenu menu = openDuctMenu(helper, player, duct);

        // setFilter fills slot 2 of the open side's filter directly, and the cursor then holds
        // five dirt.
        menu.setFilter(2, new ItemStack(Items.COBBLESTONE));
        menu.setCarried(new ItemStack(Items.DIRT, 5));

        // Right click empties the slot and keeps the cursor item.
        menu.clicked(2, 1, ContainerInput.PICKUP, player);

        // The filter slot is emptied without the carried dirt going into it.
        helper.assertTrue(duct.filter(Direction.NORTH).getStackInSlot(2).isEmpty(),
                "the right clicked slot is empty");
        helper.assertTrue(menu.getCarried().is(Items.DIRT) && menu.getCarried().getCount() == 5,
                "the cursor keeps its 5 dirt");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void filterCursorItemKept(final GameTestHelper helper) {
        final UtilityDuctBlockEntity duct = GameTestSteps.duct(helper, DUCT, Line.ITEM);
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final UtilityDuctMenu menu = openDuctMenu(helper, player, duct);

        // The left click sets one filter item of the carried stack, the stack
        // stays whole.
        menu.setCarried(new ItemStack(Items.COBBLESTONE, 32));
        // Button 0 with PICKUP is a left click on filter slot 0.
        menu.clicked(0, 0, ContainerInput.PICKUP, player);

        final ItemStack slot = duct.filter(Direction.NORTH).getStackInSlot(0);
        // The slot gets a single item of the carried kind, while the cursor keeps all 32.
        helper.assertTrue(slot.is(Items.COBBLESTONE) && slot.getCount() == 1,
                "the slot shows one cobblestone, got " + slot);
        helper.assertTrue(menu.getCarried().is(Items.COBBLESTONE) && menu.getCarried().getCount() == 32,
                "the cursor still holds 32 cobblestone");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void revealRules(final GameTestHelper helper) {
        // A held configuration carrot configures, but does not analyse.
        assertReveal(helper, holding(helper, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get())),
                "carrot", true, false);

        // A held data potato is the mirror image.
        assertReveal(helper, holding(helper, new ItemStack(ServusFoundationItems.DATA_POTATO.get())),
                "potato", false, true);

        // Anything else reveals nothing.
        assertReveal(helper, holding(helper, new ItemStack(Items.IRON_PICKAXE)), "pickaxe", false, false);

        // Wearing the goggles confers both without holding anything.
        final Player goggles = holding(helper, ItemStack.EMPTY);
        // Goggles in the head slot with an empty hand must give both configuring and analysing.
        goggles.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ServusFoundationItems.GOGGLES.get()));
        assertReveal(helper, goggles, "goggles", true, true);

        // The potato in the off hand counts like one in the main hand.
        final Player offhand = holding(helper, ItemStack.EMPTY);
        // The main hand is empty and the potato sits in the off hand.
        offhand.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ServusFoundationItems.DATA_POTATO.get()));
        assertReveal(helper, offhand, "potato in the off hand", false, true);

        helper.succeed();
    }

    /**
     * A new survival mock player with the stack in the main hand; an empty stack leaves the hand
     * empty.
     */
    private static Player holding(final GameTestHelper helper, final ItemStack stack) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    private static void assertReveal(final GameTestHelper helper, final Player player,
                                     final String what, final boolean configuring, final boolean analysing) {
        helper.assertTrue(Reveal.configuring(player) == configuring,
                what + ": configuring should be " + configuring);
        helper.assertTrue(Reveal.analysing(player) == analysing,
                what + ": analysing should be " + analysing);
        // seesThroughPanels is expected to be true exactly when configuring or analysing is, so
        // every case checks all three results.
        helper.assertTrue(Reveal.seesThroughPanels(player) == (configuring || analysing),
                what + ": panels see-through should be " + (configuring || analysing));
    }


    /** Water flows beside the duct, not into it. */
    @ServusGameTest(timeoutTicks = 200)
    public static void waterStopsAtDuct(final GameTestHelper helper) {
        // Water and lava share fluidStopsAtDuct, each waiting 100 ticks within a 200-tick limit.
        fluidStopsAtDuct(helper, Blocks.WATER, Fluids.WATER, 100);
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void lavaStopsAtDuct(final GameTestHelper helper) {
        fluidStopsAtDuct(helper, Blocks.LAVA, Fluids.LAVA, 100);
    }

    /**
     * Lays a stone floor, places an item duct at POOL and a fluid source just west of it, then
     * checks after the given ticks that the duct kept the fluid out.
     */
    private static void fluidStopsAtDuct(final GameTestHelper helper, final Block source,
                                         final Fluid fluid, final int ticks) {
        stoneFloor(helper);
        GameTestSteps.duct(helper, POOL, Line.ITEM);
        // The source sits west of the duct, so the duct's cell is one of the cells the fluid could
        // spread into.
        helper.setBlock(POOL.west(), source.defaultBlockState());

        helper.runAfterDelay(ticks, () -> {
            helper.assertBlockPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), POOL);
            helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).isEmpty(),
                    "no fluid enters the duct");
            // The cell north of the source proves that the fluid spread at all, so an empty duct
            // cell cannot come from fluid that never moved.
            helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL.west().north()))
                            .getType().isSame(fluid),
                    "the fluid flowed beside the duct, got "
                            + helper.getLevel().getFluidState(helper.absolutePos(POOL.west().north())));
            // The duct was not washed out as an item.
            helper.assertItemEntityNotPresent(ServusLogisticsItems.ITEM_PIPE.get(), POOL, 2);
            helper.succeed();
        });
    }

    /**
     * Stone at y = 0 for x and z from 0 to 11, 144 blocks, so every spot used at y = 1 has stone
     * under it.
     */
    private static void stoneFloor(final GameTestHelper helper) {
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void ductWaterloggedInWaterSource(final GameTestHelper helper) {
        stoneFloor(helper);
        helper.setBlock(POOL, Blocks.WATER.defaultBlockState());

        // The pipe is used on the top face of the stone below the water, so the duct is placed
        // into the water source's cell.
        useLine(helper, helper.makeMockPlayer(GameType.SURVIVAL),
                ServusLogisticsItems.ITEM_PIPE.get(), POOL.below(), Direction.UP);

        helper.assertBlockPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), POOL);
        // Placing into a water source sets WATERLOGGED, and the source stays inside the duct.
        helper.assertBlockProperty(POOL, UtilityDuctBlock.WATERLOGGED, true);
        // The water source stays inside the duct.
        helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).isSourceOfType(Fluids.WATER),
                "the water stays in the duct");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void ductRefusedInLavaSource(final GameTestHelper helper) {
        stoneFloor(helper);
        helper.setBlock(POOL, Blocks.LAVA.defaultBlockState());
        final ItemStack stack = new ItemStack(ServusLogisticsItems.ITEM_PIPE.get());

        // The same click into a lava source is refused, so the source stays and the stack keeps
        // its single item.
        GameTestSteps.useOn(helper, helper.makeMockPlayer(GameType.SURVIVAL), stack, POOL.below(), Direction.UP);

        helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).isSourceOfType(Fluids.LAVA),
                "the lava source stays");
        helper.assertTrue(stack.getCount() == 1, "the item stays in hand");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void brokenWaterloggedDuctLeavesWater(final GameTestHelper helper) {
        stoneFloor(helper);
        GameTestSteps.duct(helper, POOL, Line.ITEM);
        // The duct is made waterlogged by setting its state by hand, not by placing it in water.
        helper.setBlock(POOL, helper.getBlockState(POOL).setValue(UtilityDuctBlock.WATERLOGGED, true));

        // Breaking the waterlogged duct must leave a water source in its cell.
        helper.destroyBlock(POOL);
        helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).isSourceOfType(Fluids.WATER),
                "a water source stays");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void ductDamsFlowingWater(final GameTestHelper helper) {
        stoneFloor(helper);
        // Two blocks away: after 100 ticks the water flows at the spot.
        helper.setBlock(POOL.west(2), Blocks.WATER.defaultBlockState());

        // By tick 100, water from the source two blocks west must have flowed to POOL as flowing
        // water, not as a source.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).getType() == Fluids.FLOWING_WATER,
                    "water flows at the spot");
            useLine(helper, helper.makeMockPlayer(GameType.SURVIVAL),
                    ServusLogisticsItems.ITEM_PIPE.get(), POOL.below(), Direction.UP);

            helper.assertBlockPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), POOL);
            // Placing into flowing water does not waterlog the duct.
            helper.assertBlockProperty(POOL, UtilityDuctBlock.WATERLOGGED, false);
            // The nested delay counts from tick 100, so it runs at tick 130, within the 200-tick
            // limit; the duct must still stand with its cell free of fluid.
            helper.runAfterDelay(30, () -> {
                helper.assertBlockPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), POOL);
                helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).isEmpty(),
                        "no water enters the duct");
                helper.succeed();
            });
        });
    }

}
