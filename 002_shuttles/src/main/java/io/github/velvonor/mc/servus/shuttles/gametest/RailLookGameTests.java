/*
 * Game tests check that a rail's wood, held in the MaterialContent.MATERIAL component, survives
 * each path a rail takes: placement and block drops, sneak dismantling with the carrot, recipe
 * assembly for the rail and farm rail, and extending a run by sneak-use. Shared helpers build a
 * tagged eight-rail stack, read the stored wood back through a MaterialHolder block entity, fetch
 * a crafting recipe by name and lay out a 3x3 grid. Each test puts stone under its rail positions
 * first and calls helper.succeed only after every assertion has passed.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The rail carries a wood material, and it has to survive every trip between the bench,
 * the level, and the player's hand.
 */
public final class RailLookGameTests {

    private RailLookGameTests() {
    }

    /**
     * Relative to the test structure: helper.setBlock and getBlockState take it as is, while level
     * calls such as getBlockEntity need helper.absolutePos first.
     */
    private static final BlockPos AT = new BlockPos(5, 2, 5);
    /**
     * Plank ids come from the block registry, so equals can compare them directly with the
     * Identifier stored in the MATERIAL component.
     */
    private static final Identifier SPRUCE = BuiltInRegistries.BLOCK.getKey(Blocks.SPRUCE_PLANKS);
    private static final Identifier BIRCH = BuiltInRegistries.BLOCK.getKey(Blocks.BIRCH_PLANKS);

    /**
     * Gives a stack of eight rails of the given kind with the wood written into MATERIAL; each
     * test uses at most one rail from any one stack.
     */
    private static ItemStack woodRail(Item rail, Identifier wood) {
        ItemStack stack = new ItemStack(rail, 8);
        stack.set(MaterialContent.MATERIAL.get(), wood);
        return stack;
    }

    /**
     * Yields the raw id in the block entity's material slot, or null when there is no
     * MaterialHolder there, so a missing rail fails the equals check and prints null.
     */
    private static Identifier woodAt(GameTestHelper helper, BlockPos pos) {
        return helper.getLevel().getBlockEntity(helper.absolutePos(pos)) instanceof MaterialHolder holder
            ? holder.materialSlot().raw() : null;
    }

    /**
     * Looks the recipe up under the servus_shuttles namespace; if it is absent, the AssertionError
     * names it so the test fails with a readable message.
     */
    private static CraftingRecipe recipe(GameTestHelper helper, String name) {
        return (CraftingRecipe) helper.getLevel().recipeAccess()
            .byKey(ServusRecipes.key(Identifier.fromNamespaceAndPath("servus_shuttles", name)))
            .map(RecipeHolder::value)
            .orElseThrow(() -> new AssertionError("no " + name + " recipe"));
    }

    /**
     * Items fill the grid row by row, and Items.AIR becomes ItemStack.EMPTY so gaps count as empty
     * slots; the rail pattern's first row is iron, empty, iron.
     */
    private static CraftingInput grid(Item... slots) {
        List<ItemStack> ingredients = new ArrayList<>();
        for (Item slot : slots) {
            ingredients.add(slot == Items.AIR ? ItemStack.EMPTY : new ItemStack(slot));
        }
        return CraftingInput.of(3, 3, ingredients);
    }

    /**
     * Placed, each rail remembers its plank; broken, the single drop carries the same plank.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void woodSurvivesPlaceAndBreak(GameTestHelper helper) {
        // Both kinds run through the same steps, and each pass resets the two positions so the
        // farm rail is placed on fresh air over stone.
        for (Item kind : new Item[]{ServusShuttlesItems.RAIL.get(), ServusShuttlesItems.FARM_RAIL.get()}) {
            helper.setBlock(AT.below(), Blocks.STONE.defaultBlockState());
            helper.setBlock(AT, Blocks.AIR.defaultBlockState());
            ItemStack stack = woodRail(kind, SPRUCE);
            TestPlayers.useOnTop(helper, TestPlayers.holding(helper, stack), stack, AT.below());

            BlockPos absolute = helper.absolutePos(AT);
            helper.assertTrue(helper.getBlockState(AT).getBlock().asItem() == kind,
                "the rail should be placed, got " + helper.getBlockState(AT));
            helper.assertTrue(SPRUCE.equals(woodAt(helper, AT)),
                "the placed rail is spruce, got " + woodAt(helper, AT));

            // Block.getDrops works out the loot without removing the block; passing the block
            // entity lets the drop copy its material, and the iron pickaxe stands in as the tool.
            List<ItemStack> drops = Block.getDrops(helper.getBlockState(AT), helper.getLevel(),
                absolute, helper.getLevel().getBlockEntity(absolute), null, new ItemStack(Items.IRON_PICKAXE));
            // Exactly one drop is required, so a second stack, such as a separate plank drop,
            // fails the test just as a wrong wood does.
            helper.assertTrue(drops.size() == 1 && drops.get(0).is(kind)
                    && SPRUCE.equals(drops.get(0).get(MaterialContent.MATERIAL.get())),
                "the drop keeps spruce, got " + drops);
        }
        helper.succeed();
    }

    /**
     * Sneak-using the carrot dismantles the rail, and a single birch rail item lands where it stood.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void dismantleKeepsWood(GameTestHelper helper) {
        helper.setBlock(AT.below(), Blocks.STONE.defaultBlockState());
        ItemStack stack = woodRail(ServusShuttlesItems.RAIL.get(), BIRCH);
        TestPlayers.useOnTop(helper, TestPlayers.holding(helper, stack), stack, AT.below());
        helper.assertBlockPresent(ServusShuttlesBlocks.RAIL.get(), AT);

        // A separate survival mock player does the dismantling, and it sneaks before the carrot
        // use.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        GameTestSteps.useCarrot(helper, player, AT, Direction.UP);
        BlockPos absolute = helper.absolutePos(AT);

        // The checks wait two ticks before running; the search box is the rail's cell grown by two
        // blocks each way, and exactly one item entity must lie inside it.
        helper.runAfterDelay(2, () -> {
            helper.assertBlockPresent(Blocks.AIR, AT);
            List<ItemEntity> dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(absolute).inflate(2));
            helper.assertTrue(dropped.size() == 1
                        && dropped.get(0).getItem().is(ServusShuttlesItems.RAIL.get())
                        && BIRCH.equals(dropped.get(0).getItem().get(MaterialContent.MATERIAL.get())),
                    "a birch rail should drop, got " + dropped.stream()
                        .map(item -> item.getItem() + " " + item.getItem().get(MaterialContent.MATERIAL.get()))
                        .toList());
            helper.succeed();
        });
    }

    /**
     * The result is 16 rails, and they record the planks used in the grid.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void railRecipeRecordsWood(GameTestHelper helper) {
        // The grid is iron down both outer columns with a birch plank in the centre; assemble must
        // tag the sixteen rails with birch.
        CraftingRecipe rail = recipe(helper, "rail");
        CraftingInput birch = grid(Items.IRON_INGOT, Items.AIR, Items.IRON_INGOT,
            Items.IRON_INGOT, Items.BIRCH_PLANKS, Items.IRON_INGOT,
            Items.IRON_INGOT, Items.AIR, Items.IRON_INGOT);

        helper.assertTrue(rail.matches(birch, helper.getLevel()), "the rail recipe should take birch planks");
        ItemStack result = rail.assemble(birch);
        helper.assertTrue(result.is(ServusShuttlesItems.RAIL.get()) && result.getCount() == 16
                    && BIRCH.equals(result.get(MaterialContent.MATERIAL.get())),
                "sixteen birch rails, got " + result + " " + result.get(MaterialContent.MATERIAL.get()));
        helper.succeed();
    }

    /** The farm rail takes copper in the rail's grid; the same grid in iron does not match. */
    @ServusGameTest(timeoutTicks = 20)
    public static void farmRailRecipeTakesCopper(GameTestHelper helper) {
        // The farm rail uses the rail's shape with copper in place of iron, here with a spruce
        // plank so the wood tag reads spruce.
        CraftingRecipe rail = recipe(helper, "farm_rail");
        CraftingInput copper = grid(Items.COPPER_INGOT, Items.AIR, Items.COPPER_INGOT,
            Items.COPPER_INGOT, Items.SPRUCE_PLANKS, Items.COPPER_INGOT,
            Items.COPPER_INGOT, Items.AIR, Items.COPPER_INGOT);

        helper.assertTrue(rail.matches(copper, helper.getLevel()), "the farm rail recipe should take copper and planks");
        ItemStack result = rail.assemble(copper);
        helper.assertTrue(result.is(ServusShuttlesItems.FARM_RAIL.get()) && result.getCount() == 16
                    && SPRUCE.equals(result.get(MaterialContent.MATERIAL.get())),
                "sixteen spruce farm rails, got " + result);

        // The same shape in iron must not match the farm rail recipe, so the two recipes cannot
        // both claim one grid.
        CraftingInput iron = grid(Items.IRON_INGOT, Items.AIR, Items.IRON_INGOT,
            Items.IRON_INGOT, Items.SPRUCE_PLANKS, Items.IRON_INGOT,
            Items.IRON_INGOT, Items.AIR, Items.IRON_INGOT);
        helper.assertFalse(rail.matches(iron, helper.getLevel()),
            "iron makes a Warehouse Rail, not a farm rail");
        helper.succeed();
    }

    /** Sneak-using birch rails on an existing run extends it, and the added rails are birch. */
    @ServusGameTest(timeoutTicks = 40)
    public static void runKeepsWood(GameTestHelper helper) {
        // Stone runs along x 0 to 9 so every cell the run might grow into has a block beneath it;
        // the fixture then lays rails at x 1 and 2.
        for (int x = 0; x <= 9; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), Blocks.STONE.defaultBlockState());
        }
        for (int x = 1; x <= 2; x++) {
            WarehouseFixtures.rail(helper, new BlockPos(x, 2, 3));
        }

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Absolute because the position goes straight into BlockHitResult and UseOnContext, which
        // work in level coordinates.
        BlockPos clicked = helper.absolutePos(new BlockPos(1, 2, 3));
        // Both uses click the rail at x 1; the checks below expect the new rails at x 3 and then x
        // 4, past the run's end at x 2.
        for (int i = 0; i < 2; i++) {
            ItemStack stack = woodRail(ServusShuttlesItems.RAIL.get(), BIRCH);
            // Each pass puts a fresh birch stack in the main hand, so the wood of every added rail
            // comes from its own stack.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.setShiftKeyDown(true);
            // The hit point lies 0.9 along x, near the +x edge of the clicked cell, and 0.125
            // above its base, on the top face.
            Vec3 at = new Vec3(clicked.getX() + 0.9, clicked.getY() + 0.125, clicked.getZ() + 0.5);
            stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(at, Direction.UP, clicked, false)));
            // Shift is cleared after each use so each use starts from the same sneak state the
            // loop sets.
            player.setShiftKeyDown(false);
        }

        for (int x = 3; x <= 4; x++) {
            BlockPos pos = new BlockPos(x, 2, 3);
            // Each added cell must hold the rail block, and its block entity must report birch.
            helper.assertBlockPresent(ServusShuttlesBlocks.RAIL.get(), pos);
            helper.assertTrue(BIRCH.equals(woodAt(helper, pos)),
                "the run's rail at x " + x + " is birch, got " + woodAt(helper, pos));
        }
        helper.succeed();
    }
}
