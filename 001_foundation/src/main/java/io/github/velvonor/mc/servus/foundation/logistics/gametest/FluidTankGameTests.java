package io.github.velvonor.mc.servus.foundation.logistics.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlock;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankItem;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.tank.TankStatsManager;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Game tests for fluid tanks: forming a tank from blocks and item
 * form, capability and buckets, placement rules, drops and crafting.
 */
public final class FluidTankGameTests {
    private static final String EMPTY = "empty_12x6x12";

    private FluidTankGameTests() {}

    /** Capacity of one block, read from the live stats, never hard-coded. */
    private static int cap() {
        return TankStatsManager.INSTANCE.capacityPerBlock();
    }

    private static void tank(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState());
    }

    private static void box(GameTestHelper helper, BlockPos min, BlockPos max) {
        // betweenClosed hands out one mutable position that changes on every step, so each block
        // gets its own copy.
        for (var pos : BlockPos.betweenClosed(min, max)) tank(helper, pos.immutable());
    }

    private static FluidView handler(GameTestHelper helper, BlockPos pos) {
        // The level wants an absolute position, while the test passes positions relative to the
        // test structure.
        FluidView handler = FluidView.of(helper.getLevel().getCapability(
                Capabilities.Fluid.BLOCK, helper.absolutePos(pos), Direction.UP));
        // The assertion throws when no handler is found, so callers always receive a non-null
        // handler.
        helper.assertTrue(handler != null,
                "tank at " + pos.toShortString() + " should expose a fluid handler");
        return handler;
    }

    private static FluidTankBlockEntity entity(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockEntity(pos, FluidTankBlockEntity.class);
    }

    private static FluidStack water(int amount) {
        return new FluidStack(Fluids.WATER, amount);
    }

    private static void assertCapacity(GameTestHelper helper, BlockPos pos, int expected) {
        // A formed tank reports itself as one tank at index 0 with the capacity of the whole
        // group, not of one block.
        int capacity = handler(helper, pos).getTankCapacity(0);
        helper.assertTrue(capacity == expected,
                "tank at " + pos.toShortString() + " should report " + expected + " mB, got " + capacity);
    }

    private static void assertAmount(GameTestHelper helper, BlockPos pos, int expected) {
        int amount = handler(helper, pos).getFluidInTank(0).getAmount();
        helper.assertTrue(amount == expected,
                "tank at " + pos.toShortString() + " should hold " + expected + " mB, got " + amount);
    }

    private static void assertShare(GameTestHelper helper, BlockPos pos, int expected) {
        // share() is this block's own portion. The handler amount, by contrast, is the fluid of
        // the whole formed tank.
        int amount = entity(helper, pos).share().getAmount();
        helper.assertTrue(amount == expected, "block at " + pos.toShortString()
                + " should hold a share of " + expected + " mB, got " + amount);
    }

    private static boolean joined(GameTestHelper helper, BlockPos pos, Direction side) {
        // The per-face property is true where the block joins its neighbour. False shows a frame
        // on that face.
        return helper.getBlockState(pos).getValue(FluidTankBlock.property(side));
    }

    private static boolean anyJoined(GameTestHelper helper, BlockPos pos) {
        // This is false only when all six faces show a frame, which is the sign of a block that
        // stands alone.
        for (var side : Direction.values()) if (joined(helper, pos, side)) return true;
        return false;
    }

    /** A player places the item; the given position defines the click. */
    private static InteractionResult placeItem(GameTestHelper helper, Player player,
                                               BlockPos pos, ItemStack stack) {
        // Clicking the centre of an empty position places the tank at that position itself.
        return place(helper, player, pos, stack, Vec3.atCenterOf(helper.absolutePos(pos)));
    }

    private static InteractionResult place(GameTestHelper helper, Player player, BlockPos pos,
                                           ItemStack stack, Vec3 location) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit names the clicked block by its absolute position and the UP face. If that block
        // is air, it is replaceable and the tank goes there. If it is solid, the tank goes on top
        // of it.
        var hit = new BlockHitResult(location, Direction.UP, helper.absolutePos(pos), false);
        var context = new BlockPlaceContext(new UseOnContext(
                helper.getLevel(), player, InteractionHand.MAIN_HAND, stack, hit));
        // The stack must hold a FluidTankItem, or this cast throws. Calling place directly lets
        // the item's own placement shrink the stack and choose between one block and a whole
        // layer.
        return ((io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankItem) stack.getItem()).place(context);
    }

    // ---- capability and joining ----

    /** The base case: two blocks form one tank of two blocks. */
    @ServusGameTest(timeoutTicks = 100)
    public static void twoBlocksShareOneTank(GameTestHelper helper) {
        BlockPos bottom = new BlockPos(2, 1, 2);
        BlockPos top = bottom.above();
        tank(helper, bottom);
        tank(helper, top);

        helper.startSequence()
                // Give the tank two ticks to form before the capacity is checked.
                .thenIdle(2)
                .thenExecute(() -> {
                    // A tower of two blocks reports the capacity of both blocks through either
                    // one.
                    assertCapacity(helper, bottom, 2 * cap());
                    assertCapacity(helper, top, 2 * cap());
                    helper.assertTrue(joined(helper, bottom, Direction.UP)
                                    && joined(helper, top, Direction.DOWN),
                            "the two blocks should be joined");

                    // Fill through one block; both share the same fluid.
                    int filled = handler(helper, top).fill(water(cap() + 4000), false);
                    // Bottom-up, cap() + 4000 fills the bottom block to cap() and leaves 4000 in
                    // the top. This needs cap() of at least 4000, or the fill would not fit in 2 *
                    // cap() and the shares below would differ.
                    helper.assertTrue(filled == cap() + 4000,
                            "the top should take all the water, took " + filled);
                    assertAmount(helper, bottom, cap() + 4000);
                    assertShare(helper, bottom, cap());
                    assertShare(helper, top, 4000);

                    // Draining through the other block takes from the same fluid.
                    var drained = handler(helper, bottom).drain(3000, false);
                    helper.assertTrue(drained.getAmount() == 3000 && drained.is(Fluids.WATER),
                            "the bottom should give 3000 mB of water");
                    // cap() + 4000 minus the 3000 drained leaves cap() + 1000. It is read through
                    // the top block to show that both blocks see one fluid.
                    assertAmount(helper, top, cap() + 1000);
                })
                .thenSucceed();
    }

    /** A player places an item on the top face of a block. */
    private static InteractionResult placeOnTop(GameTestHelper helper, Player player,
                                                BlockPos pos, ItemStack stack) {
        // The hit point sits on the top face of the clicked block, so the placement lands above
        // it. This is the path that may place a whole layer.
        return place(helper, player, pos, stack,
                Vec3.atCenterOf(helper.absolutePos(pos)).relative(Direction.UP, 0.5));
    }

    /**
     * Three blocks in an L form a pair and a single block; a fourth
     * block completes the floor of four. An incomplete form shows a
     * full frame so the player sees what is missing.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void floorFormsWithTheFourthBlock(GameTestHelper helper) {
        BlockPos a = new BlockPos(2, 1, 2);
        BlockPos b = a.east();
        BlockPos c = a.south();
        BlockPos d = a.east().south();
        tank(helper, a);
        tank(helper, b);
        tank(helper, c);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // a and b form a pair; c stands alone.
                    assertCapacity(helper, a, 2 * cap());
                    // Only a and b form a pair. c has no partner on a full rectangle, so it keeps
                    // the capacity of one block.
                    assertCapacity(helper, c, cap());

                    // The pair is one tank; the single block is its own.
                    handler(helper, a).fill(water(1000), false);
                    handler(helper, c).fill(water(1000), false);
                    // b was never filled directly. It reads 1000 only because it shares the pair's
                    // tank with a.
                    assertAmount(helper, b, 1000);
                    assertAmount(helper, c, 1000);
                    helper.assertTrue(joined(helper, a, Direction.EAST)
                                    && !joined(helper, a, Direction.SOUTH),
                            "the pair joins, the single does not");
                    helper.assertTrue(!anyJoined(helper, c),
                            "the single shows its full frame");

                    // d is placed inside this step, and the idle that follows gives the floor of
                    // four time to form.
                    tank(helper, d);
                })
                // Give the floor of four time to form.
                .thenIdle(2)
                .thenExecute(() -> {
                    for (var pos : List.of(a, b, c, d)) {
                        assertCapacity(helper, pos, 4 * cap());
                        // The merged floor holds the 1000 mB from the pair plus the 1000 mB from
                        // the single block, 2000 in all. A single layer spreads it evenly, 2000 /
                        // 4 = 500 per block.
                        assertAmount(helper, pos, 2000);
                        assertShare(helper, pos, 500);
                    }
                    // A corner joins toward the box and shows a frame elsewhere.
                    helper.assertTrue(joined(helper, a, Direction.EAST)
                                    && joined(helper, a, Direction.SOUTH)
                                    && !joined(helper, a, Direction.WEST)
                                    && !joined(helper, a, Direction.UP),
                            "a corner joins toward the box only");
                })
                .thenSucceed();
    }

    /**
     * A block on top of a filled floor does not hollow out the tank,
     * and placing a whole layer on top grows the tank upwards.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void blockOnTopKeepsTheTankAndALayerGrowsIt(GameTestHelper helper) {
        BlockPos min = new BlockPos(2, 1, 2);
        box(helper, min, new BlockPos(3, 1, 3));

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    handler(helper, min).fill(water(2 * cap()), false);
                    // A single block on top is not a full layer, so it must stay its own tank and
                    // the filled floor must keep its water.
                    tank(helper, min.above());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // The floor stays one tank and shows a frame toward the block on top.
                    assertCapacity(helper, min, 4 * cap());
                    assertAmount(helper, min, 2 * cap());
                    // The block on top is its own tank of one block.
                    assertCapacity(helper, min.above(), cap());
                    helper.assertTrue(joined(helper, min, Direction.EAST)
                                    && !joined(helper, min, Direction.UP),
                            "the floor stays joined and shows a frame toward the block on top");

                    // A full layer on top grows the tank.
                    tank(helper, min.above().east());
                    tank(helper, min.above().south());
                    tank(helper, min.above().east().south());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // Two full layers of four make a tank of 8 * cap().
                    assertCapacity(helper, min, 8 * cap());
                    // The upper layer reports the same 2 * cap() as the floor, which shows the two
                    // layers are one tank.
                    assertAmount(helper, min.above(), 2 * cap());
                    helper.assertTrue(joined(helper, min, Direction.UP),
                            "the two layers join");
                })
                .thenSucceed();
    }

    /**
     * Breaking a corner of a 2x2x2 box regroups the rest into a
     * smaller tank, and the remaining blocks keep their shares.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void brokenCornerRegroupsAndKeepsShares(GameTestHelper helper) {
        BlockPos min = new BlockPos(2, 1, 2);
        BlockPos max = new BlockPos(3, 2, 3);
        box(helper, min, max);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    assertCapacity(helper, min, 8 * cap());
                    // Bottom-up filling of 6 * cap() into the 8 * cap() box fills the four bottom
                    // blocks to cap() each. The remaining 2 * cap() spreads over the four top
                    // blocks as cap() / 2 each. The check below expects exactly that split.
                    handler(helper, max).fill(water(6 * cap()), false);
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    for (var pos : BlockPos.betweenClosed(min, max)) {
                        // The expected share is cap() on the bottom layer and cap() / 2 on the top
                        // layer, as worked out from the fill above.
                        assertShare(helper, pos.immutable(),
                                pos.getY() == min.getY() ? cap() : cap() / 2);
                    }
                    // Removing the top corner breaks the box. The remaining seven blocks must
                    // regroup.
                    helper.setBlock(max, Blocks.AIR.defaultBlockState());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // The shares of the remaining blocks add up to the old
                    // fill minus the broken block's share.
                    int total = 0;
                    for (var pos : BlockPos.betweenClosed(min, max)) {
                        var p = pos.immutable();
                        // max is now air and has no block entity, so it is skipped rather than
                        // passed to entity().
                        if (!p.equals(max)) total += entity(helper, p).share().getAmount();
                    }
                    // The sum must equal 6 * cap() - cap() / 2: the box held 6 * cap(), and the
                    // broken top corner carried cap() / 2 of it. For example, a cap() of 8000
                    // gives 48000 - 4000 = 44000. Every other millilitre must survive the regroup.
                    helper.assertTrue(total == 6 * cap() - cap() / 2,
                            "only the broken block's share may be gone, left " + total);
                    // The bottom layer is now a tank of its own.
                    assertCapacity(helper, min, 4 * cap());
                    assertAmount(helper, min, 4 * cap());
                })
                .thenSucceed();
    }

    /**
     * A single block next to a formed box stays its own tank and
     * leaves the box formed.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void neighbourBlockLeavesTheBoxFormed(GameTestHelper helper) {
        BlockPos min = new BlockPos(2, 1, 2);
        BlockPos max = new BlockPos(3, 2, 3);
        BlockPos stray = new BlockPos(4, 1, 2);
        box(helper, min, max);
        tank(helper, stray);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // The box keeps its capacity; the single block is its
                    // own tank, shown entirely as a frame.
                    assertCapacity(helper, min, 8 * cap());
                    // The stray block is not a full layer of the box, so it keeps one block's
                    // capacity.
                    assertCapacity(helper, stray, cap());
                    // min.east() is the box's east edge. Its east face toward the stray block must
                    // show a frame.
                    helper.assertTrue(joined(helper, min, Direction.EAST)
                                    && !joined(helper, min.east(), Direction.EAST)
                                    && !anyJoined(helper, stray),
                            "the box is joined and shows a frame toward the single block");
                })
                .thenSucceed();
    }

    /**
     * The item form, upwards: an item placed on top of a floor places
     * the full layer of four, not one block.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void stackOnTopPlacesAWholeLayer(GameTestHelper helper) {
        BlockPos min = new BlockPos(2, 1, 2);
        box(helper, min, new BlockPos(3, 1, 3));
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    var stack = new ItemStack(ServusLogisticsItems.FLUID_TANK.get(), 16);
                    // Place on top of the east block: the whole layer goes
                    // on top of the floor, four items.
                    placeOnTop(helper, player, min.east(), stack);
                    for (var pos : BlockPos.betweenClosed(
                            min.above(), new BlockPos(3, 2, 3))) {
                        helper.assertBlockPresent(ServusLogisticsBlocks.FLUID_TANK.get(),
                                pos.immutable());
                    }
                    // 16 - 4 = 12 means one item was used for each block of the layer.
                    helper.assertTrue(stack.getCount() == 12,
                            "four items should be used, left " + stack.getCount());
                })
                .thenIdle(2)
                .thenExecute(() -> assertCapacity(helper, min, 8 * cap()))
                .thenSucceed();
    }

    /** Item thresholds and obstacles for layer placement. */
    @ServusGameTest(timeoutTicks = 100)
    public static void layerFallsBackToOneBlock(GameTestHelper helper) {
        // Too few items for a layer: one block is placed.
        BlockPos few = new BlockPos(1, 1, 1);
        // The player sneaks: one block is placed.
        BlockPos sneak = new BlockPos(5, 1, 1);
        // A stone block in the way of the layer.
        BlockPos blocked = new BlockPos(1, 1, 5);
        // Each case starts from its own 2x2 floor, spaced so that the floors do not touch.
        for (var min : List.of(few, sneak, blocked)) box(helper, min, min.east().south());
        // Stone in one spot of the layer above makes the whole layer impossible at that floor.
        helper.setBlock(blocked.above().east(), Blocks.STONE.defaultBlockState());

        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    var three = new ItemStack(ServusLogisticsItems.FLUID_TANK.get(), 3);
                    placeOnTop(helper, player, few, three);
                    // Three items are fewer than the four a layer needs. 3 - 1 = 2 shows exactly
                    // one block was placed.
                    helper.assertTrue(three.getCount() == 2,
                            "too few items place one block, left " + three.getCount());
                    helper.assertBlockNotPresent(ServusLogisticsBlocks.FLUID_TANK.get(),
                            few.above().east());

                    player.setShiftKeyDown(true);
                    var sneaking = new ItemStack(ServusLogisticsItems.FLUID_TANK.get(), 16);
                    placeOnTop(helper, player, sneak, sneaking);
                    helper.assertTrue(sneaking.getCount() == 15,
                            "sneaking places one block, left " + sneaking.getCount());
                    // Sneaking is cleared so the blocked case below tests only the obstacle.
                    player.setShiftKeyDown(false);

                    var stack = new ItemStack(ServusLogisticsItems.FLUID_TANK.get(), 16);
                    placeOnTop(helper, player, blocked, stack);
                    // With 16 items and no sneaking, only the stone stops the layer. One block is
                    // still placed, and 16 - 1 = 15.
                    helper.assertTrue(stack.getCount() == 15,
                            "a blocked spot places one block, left " + stack.getCount());
                    helper.assertBlockPresent(ServusLogisticsBlocks.FLUID_TANK.get(), blocked.above());
                })
                .thenSucceed();
    }

    // ---- bucket interaction ----

    /** Buckets fill and empty tanks by right click, with real items. */
    @ServusGameTest(timeoutTicks = 100)
    public static void bucketsFillAndEmpty(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        tank(helper, pos);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    BlockPos absolute = helper.absolutePos(pos);
                    var hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false);
                    BlockState state = helper.getLevel().getBlockState(absolute);

                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
                    // Using a water bucket puts one bucket, 1000 mB, into the tank and leaves an
                    // empty bucket in the hand.
                    state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND),
                            helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
                    assertAmount(helper, pos, 1000);
                    helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET),
                            "the player should hold an empty bucket");

                    // The same state is used again with the now empty bucket, which drains the
                    // 1000 mB back out.
                    state.useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND),
                            helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
                    assertAmount(helper, pos, 0);
                    helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.WATER_BUCKET),
                            "the player should hold a water bucket again");
                })
                .thenSucceed();
    }

    /** A water tank takes nothing but water, single or formed. */
    @ServusGameTest(timeoutTicks = 100)
    public static void waterTankRefusesLava(GameTestHelper helper) {
        BlockPos single = new BlockPos(2, 1, 2);
        BlockPos formed = new BlockPos(6, 1, 6);
        tank(helper, single);
        tank(helper, formed);
        tank(helper, formed.above());

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    for (var pos : List.of(single, formed)) {
                        // The water is put in first so that the tank is a water tank before lava
                        // is offered.
                        handler(helper, pos).fill(water(1000), false);
                        // The lava fill must return 0 and leave the 1000 mB of water untouched.
                        int lava = handler(helper, pos).fill(new FluidStack(Fluids.LAVA, 1000), false);
                        helper.assertTrue(lava == 0, "the water tank at " + pos.toShortString()
                                + " took " + lava + " mB of lava");
                        assertAmount(helper, pos, 1000);
                    }
                })
                .thenSucceed();
    }

    /**
     * A tank may not be placed where it would join a water tank and a
     * lava tank; the rule is tested through the item's placement.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void placementBetweenWaterAndLavaIsRefused(GameTestHelper helper) {
        BlockPos waterTank = new BlockPos(2, 1, 2);
        BlockPos lavaTank = new BlockPos(4, 1, 2);
        BlockPos between = new BlockPos(3, 1, 2);
        // This spot touches the water tank only, so placing there has to succeed.
        BlockPos nextToWater = new BlockPos(2, 1, 3);
        tank(helper, waterTank);
        tank(helper, lavaTank);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // Filling gives each tank its fluid. Placement between them would join water
                    // with lava and must fail.
                    handler(helper, waterTank).fill(water(1000), false);
                    handler(helper, lavaTank).fill(new FluidStack(Fluids.LAVA, 1000), false);

                    // Between water and lava: refused.
                    var refused = placeItem(helper, player, between,
                            new ItemStack(ServusLogisticsItems.FLUID_TANK.get()));
                    helper.assertTrue(refused == InteractionResult.FAIL,
                            "placing between water and lava should fail, got " + refused);
                    helper.assertBlockNotPresent(ServusLogisticsBlocks.FLUID_TANK.get(), between);

                    // Next to water alone: allowed.
                    var placed = placeItem(helper, player, nextToWater,
                            new ItemStack(ServusLogisticsItems.FLUID_TANK.get()));
                    helper.assertTrue(placed.consumesAction(),
                            "placing next to water alone should work, got " + placed);
                    helper.assertBlockPresent(ServusLogisticsBlocks.FLUID_TANK.get(), nextToWater);
                })
                .thenSucceed();
    }

    // ---- drops with moved blocks ----

    /** A dropped full block carries its water to a new place. */
    @ServusGameTest(timeoutTicks = 100)
    public static void movedFullBlockKeepsItsWater(GameTestHelper helper) {
        BlockPos from = new BlockPos(2, 1, 2);
        BlockPos to = new BlockPos(7, 1, 7);
        tank(helper, from);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    handler(helper, from).fill(water(cap()), false);

                    // The drops are read and placed directly.
                    BlockPos core = helper.absolutePos(from);
                    // The drops are computed with the block entity, so the dropped item can carry
                    // the stored fluid.
                    var drops = Block.getDrops(helper.getLevel().getBlockState(core),
                            helper.getLevel(), core, helper.getLevel().getBlockEntity(core));
                    helper.assertTrue(drops.size() == 1 && drops.get(0).is(ServusLogisticsItems.FLUID_TANK.get()),
                            "the block should drop one tank item");
                    var carried = FluidTankItem.fluid(drops.get(0));
                    helper.assertTrue(carried.is(Fluids.WATER) && carried.getAmount() == cap(),
                            "the item should carry the water, got " + carried);

                    // Move: the item comes down at the other place.
                    var dropped = drops.get(0);
                    // The source block is cleared so that the only water left is what the item
                    // carries.
                    helper.setBlock(from, Blocks.AIR.defaultBlockState());
                    var placed = placeItem(helper, player, to, dropped);
                    helper.assertTrue(placed.consumesAction(),
                            "the item should place, got " + placed);
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    assertAmount(helper, to, cap());
                    helper.assertTrue(handler(helper, to).getFluidInTank(0).is(Fluids.WATER),
                            "the placed tank should hold water");
                })
                .thenSucceed();
    }

    // ---- bottom-up filling ----

    /**
     * A tower of four fills bottom-up, and breaking the empty top
     * keeps the fluid in the blocks below.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void towerFillsBottomUpAndKeepsFluidWhenTopBreaks(GameTestHelper helper) {
        BlockPos base = new BlockPos(2, 1, 2);
        for (int i = 0; i < 4; i++) tank(helper, base.above(i));

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // Filling through the top still fills from the bottom. 2 * cap() fills the
                    // lower two blocks and leaves the upper two empty.
                    handler(helper, base.above(3)).fill(water(2 * cap()), false);
                    // Bottom-up: two full blocks, two empty.
                    assertShare(helper, base, cap());
                    assertShare(helper, base.above(1), cap());
                    assertShare(helper, base.above(2), 0);
                    assertShare(helper, base.above(3), 0);

                    BlockPos top = helper.absolutePos(base.above(3));
                    var drops = Block.getDrops(helper.getLevel().getBlockState(top),
                            helper.getLevel(), top, helper.getLevel().getBlockEntity(top));
                    // The empty top block has no share, so its item carries no fluid.
                    helper.assertTrue(drops.size() == 1 && FluidTankItem.fluid(drops.get(0)).isEmpty(),
                            "the empty top should drop an empty tank");

                    helper.setBlock(base.above(3), Blocks.AIR.defaultBlockState());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // Without the top, the tower is three blocks, 3 * cap(), and still holds all 2
                    // * cap() of water.
                    assertCapacity(helper, base, 3 * cap());
                    assertAmount(helper, base, 2 * cap());
                })
                .thenSucceed();
    }

    // ---- crafting with the floor block ----

    private static CraftingInput tankGrid(Item floor) {
        // Each slot gets its own copy, so no two slots share one stack.
        var c = new ItemStack(Items.COPPER_INGOT);
        var g = new ItemStack(Items.GLASS);
        // Copper in the corners, glass on the sides, nothing in the
        // middle and the floor block at the bottom middle.
        return CraftingInput.of(3, 3, List.of(
                c.copy(), g.copy(), c.copy(),
                g.copy(), ItemStack.EMPTY, g.copy(),
                c.copy(), new ItemStack(floor), c.copy()));
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void recipeTakesTheFloorBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // Stone bricks as the floor: the tank remembers the floor.
        CraftingInput bricks = tankGrid(Items.STONE_BRICKS);
        var match = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, bricks, level);
        helper.assertTrue(match.isPresent(),
                "copper, glass and stone bricks should match the tank recipe");
        ItemStack result = match.get().value().assemble(bricks);
        helper.assertTrue(result.is(ServusLogisticsItems.FLUID_TANK.get()) && result.getCount() == 1,
                "result should be one tank");
        helper.assertTrue(FluidTankItem.floor(result) == Blocks.STONE_BRICKS,
                "the tank should remember stone bricks");

        // Glass in the floor spot must not give a tank.
        var glass = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, tankGrid(Items.GLASS), level);
        // Another recipe may match the same grid. Only a match to the tank recipe is forbidden
        // here.
        helper.assertTrue(glass.isEmpty()
                        || !(glass.get().value() instanceof FluidTankRecipe),
                "glass must not be a floor");

        helper.succeed();
    }

    // ---- floor and creative ----

    /** Placing the item and dropping the block keep the floor block. */
    @ServusGameTest(timeoutTicks = 100)
    public static void floorTravelsWithTheItem(GameTestHelper helper) {
        BlockPos pos = new BlockPos(3, 1, 3);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        // Place a tank item with a stone brick floor and let it form.
        var placed = placeItem(helper, player, pos,
                FluidTankItem.withFloor(Blocks.STONE_BRICKS));
        helper.assertTrue(placed.consumesAction(), "the tank should place, got " + placed);

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    var absolute = helper.absolutePos(pos);
                    var tank = (FluidTankBlockEntity) helper.getLevel().getBlockEntity(absolute);
                    helper.assertTrue(tank != null && tank.floor() == Blocks.STONE_BRICKS,
                            "the placed tank should have a stone brick floor");

                    var drops = Block.getDrops(helper.getLevel().getBlockState(absolute),
                            helper.getLevel(), absolute, tank);
                    helper.assertTrue(drops.size() == 1
                                    && FluidTankItem.floor(drops.get(0)) == Blocks.STONE_BRICKS,
                            "the dropped tank should keep its floor");
                })
                .thenSucceed();
    }

    /** A creative player keeps the empty bucket and gets a water bucket. */
    @ServusGameTest(timeoutTicks = 100)
    public static void creativeBucketGetsFilled(GameTestHelper helper) {
        BlockPos pos = new BlockPos(3, 1, 3);
        tank(helper, pos);
        var player = helper.makeMockPlayer(GameType.CREATIVE);
        // The ability is set explicitly. The creative bucket handling below depends on instabuild.
        player.getAbilities().instabuild = true;

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // Fill one block's worth of water.
                    handler(helper, pos).fill(water(cap()), false);

                    var bucket = new ItemStack(Items.BUCKET);
                    player.setItemInHand(InteractionHand.MAIN_HAND, bucket);
                    BlockPos absolute = helper.absolutePos(pos);
                    var hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false);
                    helper.getLevel().getBlockState(absolute)
                            .useItemOn(bucket, helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);

                    // The bucket that was used stays in the hand, and the
                    // water bucket appears in the inventory instead.
                    helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET),
                            "the empty bucket should stay in the hand");
                    helper.assertTrue(player.getInventory().contains(new ItemStack(Items.WATER_BUCKET)),
                            "a water bucket should be in the inventory");
                    // One bucket of 1000 mB was taken from the cap() that was filled.
                    assertAmount(helper, pos, cap() - 1000);
                })
                .thenSucceed();
    }

}
