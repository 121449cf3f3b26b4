/*
 * Game tests that check a block's wood material is recorded on the crafted item, carried onto the
 * placed block entity, and returned on its drop or dismantle. The recipe tests feed a hand-built
 * grid through `craft`, which finds a `servus_shuttles` recipe, checks that it matches and
 * assembles the result. The placement tests place an item by calling `useOn` against a stone
 * floor, read the material back through the `MaterialHolder` block entity, then compute the drops.
 * All tests share the `AT` position and the plank identifiers, finish synchronously and call
 * `succeed` at the end.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Block style: what a block is made of decides what it is -- wood crafts
 * the matching variant (the majority rule live), the style outlives a
 * place-and-break, a dismantled block gives its style back. The pattern
 * storage's lights ride here with the block entities it touches.
 */
public final class BlockStyleGameTests {
    /**
     * Position relative to the test structure; the placement tests put stone at `AT.below()` so
     * the item has a floor to be used on, and `absolutePos` converts it when the level is queried
     * directly.
     */
    private static final BlockPos AT = new BlockPos(5, 1, 5);
    /**
     * Block registry keys of the planks; these are the values the tests expect to find in the
     * `MATERIAL` component and the material slot.
     */
    private static final Identifier BIRCH = BuiltInRegistries.BLOCK.getKey(Blocks.BIRCH_PLANKS);
    private static final Identifier SPRUCE = BuiltInRegistries.BLOCK.getKey(Blocks.SPRUCE_PLANKS);
    private static final Identifier ACACIA = BuiltInRegistries.BLOCK.getKey(Blocks.ACACIA_PLANKS);

    private BlockStyleGameTests() {}

    /**
     * Looks up the recipe by its `servus_shuttles` path, failing with the recipe name if it is
     * absent. It asserts `matches` before `assemble`, so a grid that does not fit fails with a
     * clear message instead of producing an output.
     */
    private static ItemStack craft(GameTestHelper helper, String recipe, int width, int height,
            List<ItemStack> grid) {
        RecipeHolder<?> holder = helper.getLevel().recipeAccess()
                .byKey(ServusRecipes.key(Identifier.fromNamespaceAndPath(
                        "servus_shuttles", recipe)))
                .orElseThrow(() -> new AssertionError("no recipe " + recipe));
        // The cast assumes every recipe named here is a crafting recipe; any other kind would
        // throw here.
        CraftingRecipe crafting = (CraftingRecipe) holder.value();
        // The grid list is read in row order, `width` items per row, so its length must be `width
        // * height`.
        CraftingInput input = CraftingInput.of(width, height, grid);
        helper.assertTrue(crafting.matches(input, helper.getLevel()),
                recipe + " should match its grid");
        return crafting.assemble(input);
    }

    private static List<ItemStack> grid(Item... items) {
        List<ItemStack> list = new ArrayList<>();
        for (Item item : items) {
            // `Items.AIR` marks an empty cell, so callers can write gaps in the grid literally.
            list.add(item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
        }
        return list;
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void woodRecipeRecordsBirch(GameTestHelper helper) {
        ItemStack result = craft(helper, "storage_terminal", 3, 3, grid(
                Items.GLASS, Items.GLASS, Items.GLASS,
                Items.IRON_INGOT, Items.CHEST, Items.IRON_INGOT,
                Items.BIRCH_PLANKS, Items.BIRCH_PLANKS, Items.BIRCH_PLANKS));
        helper.assertTrue(result.is(ServusShuttlesItems.STORAGE_TERMINAL.get()),
                "a Storage Terminal");
        helper.assertTrue(BIRCH.equals(result.get(MaterialContent.MATERIAL.get())),
                "birch planks give birch, got "
                + result.get(MaterialContent.MATERIAL.get()));
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void woodRecipeTakesTheMajority(GameTestHelper helper) {
        // A 3 by 2 grid, rows "iron, rail, iron" and "spruce, oak, spruce": two spruce planks
        // outvote one oak plank, so the expected result is spruce.
        ItemStack result = craft(helper, "shuttle_garage", 3, 2, grid(
                Items.IRON_INGOT, ServusShuttlesItems.RAIL.get(),
                Items.IRON_INGOT, Items.SPRUCE_PLANKS,
                Items.OAK_PLANKS, Items.SPRUCE_PLANKS));
        helper.assertTrue(SPRUCE.equals(result.get(MaterialContent.MATERIAL.get())),
                "the majority wins, got "
                + result.get(MaterialContent.MATERIAL.get()));
        helper.succeed();
    }

    /** The style survives place and break. */
    @ServusGameTest(timeoutTicks = 20)
    public static void woodSurvivesPlaceAndBreak(GameTestHelper helper) {
        // Stone floor under `AT`, so the item has a solid face to be used on.
        helper.setBlock(AT.below(), Blocks.STONE.defaultBlockState());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        ItemStack stack = new ItemStack(
                ServusShuttlesItems.PRODUCTION_TERMINAL.get());
        // The material is set on the stack before placement, so the test can check that it reaches
        // the block entity.
        stack.set(MaterialContent.MATERIAL.get(), BIRCH);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = helper.absolutePos(AT.below());
        // The hit sits on the floor's top face, half a block above its centre and facing up, so
        // placement lands on the floor's upper neighbour, which is `AT`.
        stack.useOn(new UseOnContext(
                helper.getLevel(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                        Direction.UP, floor, false)));

        helper.assertBlockPresent(ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(), AT);
        // The cast assumes the placed block's entity is a `MaterialHolder`; a different entity
        // would throw rather than fail the assertion.
        MaterialHolder placed = (MaterialHolder) helper.getLevel()
                .getBlockEntity(helper.absolutePos(AT));
        helper.assertTrue(BIRCH.equals(placed.materialSlot().material()),
                "the placed block is birch, got " + placed.materialSlot().material());

        BlockPos pos = helper.absolutePos(AT);
        // The drops are computed directly, without breaking the block, with no breaking entity and
        // an iron pickaxe as the tool. The block entity is passed in so that its stored material
        // is available to the drop computation.
        List<ItemStack> drops = Block.getDrops(
                helper.getBlockState(AT), helper.getLevel(), pos,
                helper.getLevel().getBlockEntity(pos), null,
                new ItemStack(Items.IRON_PICKAXE));
        // Exactly one drop is required, so a duplicate or an extra item also fails the test.
        helper.assertTrue(drops.size() == 1
                        && BIRCH.equals(drops.get(0).get(MaterialContent.MATERIAL.get())),
                "the drop keeps birch, got " + drops);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void workshopRecipeRecordsAcacia(GameTestHelper helper) {
        ItemStack result = craft(helper, "shuttle_workshop", 3, 3, grid(
                Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT,
                Items.ACACIA_PLANKS, Items.CRAFTING_TABLE, Items.ACACIA_PLANKS,
                Items.ACACIA_PLANKS, Items.ACACIA_PLANKS, Items.ACACIA_PLANKS));
        helper.assertTrue(result.is(ServusShuttlesItems.SHUTTLE_WORKSHOP.get()),
                "a Shuttle Workshop");
        helper.assertTrue(ACACIA.equals(result.get(MaterialContent.MATERIAL.get())),
                "acacia planks give acacia, got "
                + result.get(MaterialContent.MATERIAL.get()));
        helper.succeed();
    }

    /** The workshop's style outlives place and break too, broken with an
     * axe. */
    @ServusGameTest(timeoutTicks = 20)
    public static void workshopWoodSurvivesBreak(GameTestHelper helper) {
        // Same setup as the production terminal test, but for the workshop, and later broken with
        // an axe instead of a pickaxe.
        helper.setBlock(AT.below(), Blocks.STONE.defaultBlockState());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        ItemStack stack = new ItemStack(
                ServusShuttlesItems.SHUTTLE_WORKSHOP.get());
        stack.set(MaterialContent.MATERIAL.get(), BIRCH);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = helper.absolutePos(AT.below());
        stack.useOn(new UseOnContext(
                helper.getLevel(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                        Direction.UP, floor, false)));

        helper.assertBlockPresent(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), AT);
        MaterialHolder placed = (MaterialHolder) helper.getLevel()
                .getBlockEntity(helper.absolutePos(AT));
        helper.assertTrue(BIRCH.equals(placed.materialSlot().material()),
                "the placed workshop is birch, got " + placed.materialSlot().material());

        // Break it with an axe and check the single drop.
        BlockPos pos = helper.absolutePos(AT);
        List<ItemStack> drops = Block.getDrops(
                helper.getBlockState(AT), helper.getLevel(), pos,
                helper.getLevel().getBlockEntity(pos), null,
                new ItemStack(Items.IRON_AXE));
        // Unlike the terminal check, this also checks the item type, so a birch drop of some other
        // item fails.
        helper.assertTrue(drops.size() == 1
                        && drops.get(0).is(ServusShuttlesItems.SHUTTLE_WORKSHOP.get())
                        && BIRCH.equals(drops.get(0).get(MaterialContent.MATERIAL.get())),
                "the drop is a birch workshop, got " + drops);
        helper.succeed();
    }

    /** Dismantle, the other road back: the carrot pulls the block apart,
     * the station comes back as its own style. */
    @ServusGameTest(timeoutTicks = 20)
    public static void woodSurvivesDismantle(GameTestHelper helper) {
        // The station is set directly and its slot is written by hand, which skips crafting and
        // placement so that only the dismantle path is tested.
        helper.setBlock(AT, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        ((MaterialHolder) helper.getLevel().getBlockEntity(helper.absolutePos(AT)))
                .materialSlot().set(SPRUCE);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The mock player sneaks while using the carrot, since the test expects this to dismantle
        // the block rather than use it normally.
        player.setShiftKeyDown(true);

        GameTestSteps.useCarrot(helper, player, AT, Direction.NORTH);

        BlockPos pos = helper.absolutePos(AT);
        helper.assertBlockNotPresent(ServusShuttlesBlocks.PACKING_STATION.get(), AT);
        // Dropped entities are searched in the block's box grown by one block on every side, and
        // only packing station items are counted, so other drops nearby are ignored.
        List<ItemEntity> items = helper.getLevel()
                .getEntitiesOfClass(ItemEntity.class,
                        new AABB(pos).inflate(1.0),
                        entity -> entity.getItem().is(ServusShuttlesItems.PACKING_STATION.get()));
        // `Material.of` reads the material from the dropped stack, and exactly one such stack must
        // exist.
        helper.assertTrue(items.size() == 1
                        && SPRUCE.equals(Material.of(items.get(0).getItem())),
                "the dismantled item keeps spruce, got " + items);
        helper.succeed();
    }

    /** A pattern storage's row lights follow its patterns. */
    @ServusGameTest(timeoutTicks = 20)
    public static void patternLightsFollowPatterns(GameTestHelper helper) {
        // `StationJobs` sets up the pattern storage at `AT` and returns its block entity.
        PatternStorageBlockEntity storage = StationJobs.patternStorage(helper, AT);

        // A new storage must start with its lights at zero.
        helper.assertTrue(lights(helper) == 0, "an empty storage is dark");

        // Filling slots 0 and 1 is expected to raise the light count to 2, one per stored pattern.
        storage.set(0, StationJobs.sticks());
        storage.set(1, StationJobs.sticks());
        helper.assertTrue(lights(helper) == 2,
                "two patterns light two lights, got " + lights(helper));

        // Clearing slot 0 while slot 1 stays filled should drop the count from 2 to 1, which shows
        // the lights track the number of stored patterns.
        storage.clear(0);
        helper.assertTrue(lights(helper) == 1,
                "deleting one leaves one lit, got " + lights(helper));
        helper.succeed();
    }

    /**
     * Reads the light count from the block state rather than the block entity, so the tests check
     * what is rendered in the world.
     */
    private static int lights(GameTestHelper helper) {
        BlockState state =
                helper.getBlockState(AT);
        return state.getValue(
                PatternStorageBlock.LIGHTS);
    }
}
