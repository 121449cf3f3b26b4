/*
 * Game tests for the machine adapter, mostly set up by onFurnace with a vanilla furnace and an
 * adapter beside it, facing it. They check that the adapter reads the furnace's smelting recipes
 * from its profile and forwards ingredients and expected fuel into the right furnace slots. They
 * also check that the furnace's output can be drained, that cobblestone is refused in front of a
 * chest with no profile, and that every held-item interaction is passed on to the empty-hand path.
 * Each test asserts on state straight after placing blocks and calls succeed in the same call.
 */
package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class AdapterGameTests {
    private static final String EMPTY = "empty_12x6x12";
    /**
     * ADAPTER sits one block south of MACHINE, at z plus one, so facing NORTH points the adapter
     * at the machine.
     */
    private static final BlockPos MACHINE = new BlockPos(3, 1, 3);
    private static final BlockPos ADAPTER = new BlockPos(3, 1, 4);

    private AdapterGameTests() {
    }

    /** Places a furnace with an adapter facing it. */
    private static MachineAdapterBlockEntity onFurnace(GameTestHelper helper) {
        helper.setBlock(MACHINE, Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.EAST));
        helper.setBlock(
            ADAPTER,
            AdapterContent.BLOCK.get().defaultBlockState().setValue(MachineAdapterBlock.FACING, Direction.NORTH)
        );
        return helper.getBlockEntity(ADAPTER, MachineAdapterBlockEntity.class);
    }

    /**
     * Fetched afresh on every call, so each check sees the furnace slots as they are at that
     * moment.
     */
    private static AbstractFurnaceBlockEntity furnace(GameTestHelper helper) {
        return helper.getBlockEntity(MACHINE, AbstractFurnaceBlockEntity.class);
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void adapterReportsSmelting(GameTestHelper helper) {
        MachineAdapterBlockEntity adapter = onFurnace(helper);

        helper.assertTrue(adapter.profile().isPresent(), "the furnace should have a profile");
        List<ProductionRecipe> recipes = adapter.production().recipes();
        // Matches on the first input and the first output only; the vanilla cobblestone smelting
        // recipe uses one item and the default 200-tick cook time, which the next check expects.
        Optional<ProductionRecipe> stone = recipes.stream()
            .filter(recipe -> recipe.inputs().get(0).is(Items.COBBLESTONE) && recipe.outputs().get(0).is(Items.STONE))
            .findFirst();
        helper.assertTrue(stone.isPresent(), "stone from cobblestone should be a recipe, got " + recipes.size() + " recipes");
        helper.assertTrue(
            stone.get().ticks() == 200 && stone.get().inputs().get(0).getCount() == 1,
            "one cobblestone in 200 ticks, got " + stone.get()
        );

        // Coal is fuel, not a recipe input.
        helper.assertTrue(
            recipes.stream().noneMatch(recipe -> recipe.inputs().stream().anyMatch(input -> input.is(Items.COAL))),
            "no recipe has coal as an input"
        );
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void adapterForwardsIngredients(GameTestHelper helper) {
        MachineAdapterBlockEntity adapter = onFurnace(helper);

        // Vanilla furnace slots are 0 ingredient, 1 fuel and 2 result; an empty remainder means
        // every cobblestone was accepted, and the next check confirms they went to slot 0 rather
        // than to fuel.
        ItemStack left = new ItemView(adapter.itemHandler()).insertItemStacked(new ItemStack(Items.COBBLESTONE, 8), false);
        helper.assertTrue(left.isEmpty(), "all cobblestone should be taken, left " + left);
        helper.assertTrue(
            furnace(helper).getItem(0).is(Items.COBBLESTONE) && furnace(helper).getItem(0).getCount() == 8,
            "8 cobblestone in the ingredient slot, got " + furnace(helper).getItem(0)
        );
        Optional<Identifier> active = adapter.production().active();
        helper.assertTrue(active.isPresent() && active.get().getPath().contains("stone"),
            "the cobblestone recipe is active, got " + active);

        // Setting coal as the upkeep item and expecting three makes the next three coal go to the
        // fuel slot instead of the ingredients, which is why the coal inserted here is checked in
        // slot 1.
        adapter.setUpkeepItem(new ItemStack(Items.COAL));
        adapter.expect(3);
        ItemStack coalLeft = new ItemView(adapter.itemHandler()).insertItemStacked(new ItemStack(Items.COAL, 3), false);
        helper.assertTrue(
            coalLeft.isEmpty() && furnace(helper).getItem(1).getCount() == 3,
            "3 coal in the fuel slot beside the cobblestone, left " + coalLeft
        );
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void adapterRoutesExpectedUpkeep(GameTestHelper helper) {
        MachineAdapterBlockEntity adapter = onFurnace(helper);
        adapter.setUpkeepItem(new ItemStack(Items.COAL));
        adapter.expect(4);

        // Only the four expected coal go to the fuel slot; the rest goes to the ingredients.
        new ItemView(adapter.itemHandler()).insertItemStacked(new ItemStack(Items.COAL, 6), false);
        // With 6 coal and 4 expected, receiveUpkeep puts 4 into fuel slot 1 and returns 2, which
        // then go on to ingredient slot 0.
        helper.assertTrue(
            furnace(helper).getItem(1).is(Items.COAL) && furnace(helper).getItem(1).getCount() == 4,
            "4 expected coal in the fuel slot, got " + furnace(helper).getItem(1)
        );
        helper.assertTrue(furnace(helper).getItem(0).getCount() == 2, "the 2 unexpected coal go to the ingredient slot");
        // The expected count falls by what was routed, from 4 to 0, while upkeepCount reports the
        // 4 now in the machine.
        helper.assertTrue(
            adapter.expected() == 0 && adapter.upkeepCount() == 4,
            "nothing expected any more, 4 in the machine"
        );
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void adapterOffersOutput(GameTestHelper helper) {
        MachineAdapterBlockEntity adapter = onFurnace(helper);
        // Stone is put straight into result slot 2, so no smelting is needed before draining.
        furnace(helper).setItem(2, new ItemStack(Items.STONE, 8));

        // Draining every slot of the adapter takes the furnace's output.
        ItemView handler = new ItemView(adapter.itemHandler());
        int taken = 0;
        // Slot 0 of the adapter handler extracts nothing, so the sum comes only from the output
        // slots: 8 stone, which leaves slot 2 empty.
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            taken += handler.extractItem(slot, 64, false).getCount();
        }
        helper.assertTrue(taken == 8 && furnace(helper).getItem(2).isEmpty(), "8 stone should come out, got " + taken);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void adapterOnChestOffersNothing(GameTestHelper helper) {
        // A chest has no machine profile, so the adapter should offer no recipes.
        helper.setBlock(MACHINE, Blocks.CHEST.defaultBlockState());
        helper.setBlock(ADAPTER, AdapterContent.BLOCK.get().defaultBlockState()
            .setValue(MachineAdapterBlock.FACING, Direction.NORTH));
        MachineAdapterBlockEntity adapter =
            helper.getBlockEntity(ADAPTER, MachineAdapterBlockEntity.class);

        helper.assertTrue(adapter.production().recipes().isEmpty(), "no recipes without a profile");
        // Without a machine profile, the ingredient slot refuses everything.
        ItemStack left = new ItemView(adapter.itemHandler()).insertItemStacked(new ItemStack(Items.COBBLESTONE, 8), false);
        // A remainder of all 8 means nothing was accepted.
        helper.assertTrue(left.getCount() == 8, "the cobblestone is refused");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void adapterOpensWithAnyItem(GameTestHelper helper) {
        onFurnace(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(ADAPTER);

        // Covers an ordinary item, the configuration carrot and an empty hand, and each must give
        // the same result.
        for (ItemStack held : List.of(
            new ItemStack(Items.COBBLESTONE),
            new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()),
            ItemStack.EMPTY
        )) {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // TRY_WITH_EMPTY_HAND makes the game go on to the block's empty-hand use instead of
            // finishing the interaction with the held item.
            InteractionResult result = helper.getBlockState(ADAPTER).useItemOn(
                held, helper.getLevel(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)
            );
            helper.assertTrue(
                result == InteractionResult.TRY_WITH_EMPTY_HAND,
                "holding " + held + " should reach the GUI, got " + result
            );
        }
        helper.succeed();
    }
}
