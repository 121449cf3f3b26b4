/*
 * Checks the Sink in game tests: a 2x2x2 cube of Sink blocks that the Configuration Carrot forms
 * from a front face, that takes items, fluid and energy on its other faces without giving any
 * back, and that voids its buffer in timed batches. Many tests start from sink(), which places the
 * cube, forms it from the north and stacks Chimney blocks on a top part. They then probe the
 * result through NeoForge block capabilities wrapped in ItemView, FluidView and EnergyView,
 * through hoppers and buckets, or through a SinkMenu opened on the controller's block entity.
 * Chimney height sets the voiding rate, and five blocks make it unlimited. Checks that depend on a
 * batch run inside runAfterDelay or succeedWhen callbacks, so they see the level after the
 * scheduled ticks.
 */
package io.github.velvonor.mc.servus.foundation.machine.sink;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineTestSupport;
import io.github.velvonor.mc.servus.foundation.machine.menu.SinkMenu;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.EnergyView;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The Sink's game tests: forming from all four parts and the limits
 * around it, dismantling, and the looks in the GUI.
 */
public final class SinkGameTests {

    /**
     * Relative position of the controller of the cube that sink() builds at 2,0,2. With the front
     * facing north, the forming tests expect the lower front block at the larger x to carry part
     * 0.
     */
    private static final BlockPos SINK = new BlockPos(3, 0, 2);

    /**
     * Seven different items for the seven slots of one buffer row. A slot that holds one item
     * takes no other, so after all seven are full stacks, a new item finds no room while only the
     * first row is open.
     */
    private static final List<Item> SEVEN = List.of(Items.STONE, Items.GRANITE, Items.DIORITE,
        Items.ANDESITE, Items.SAND, Items.GRAVEL, Items.COBBLESTONE);

    /**
     * Ticks to wait after setup before checking the first voiding batch. The tests check later
     * batches 20 ticks after that.
     */
    private static final int AFTER_FIRST_BATCH = 25;

    private SinkGameTests() {
    }

    /** Turns the 2x2x2 cube at {@code min} into Sink blocks, except the one at {@code skip}. */
    static void sinkBox(GameTestHelper h, BlockPos min, BlockPos skip) {
        // betweenClosed includes both corners, so offsetting by 1,1,1 yields the eight cube
        // positions. skip may be null, and then all eight are set, because equals(null) is false.
        for (BlockPos pos : BlockPos.betweenClosed(min, min.offset(1, 1, 1))) {
            if (!pos.equals(skip)) {
                h.setBlock(pos, MachineContent.SINK.get().defaultBlockState());
            }
        }
    }

    /** Uses a stack held in the main hand on the given face of a block. */
    static void useOn(GameTestHelper h, Player player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos absolute = h.absolutePos(pos);
        // The hit point is the centre of the clicked face, half a block from the block centre
        // along the face normal. For NORTH that is the centre plus 0, 0, -0.5.
        Vec3 hit = Vec3.atCenterOf(absolute).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        // Goes through the stack's own useOn with the absolute position and the clicked face, as a
        // click from outside the block (inside is false).
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(hit, face, absolute, false)));
    }

    /** Uses the Configuration Carrot on the face of the block, sneaking to dismantle. */
    static void carrot(GameTestHelper h, BlockPos pos, Direction face, boolean sneak) {
        // A new mock survival player for each use, so the sneak flag set for one call does not
        // carry over to the next.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(sneak);
        useOn(h, player, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()), pos, face);
    }

    /** A formed Sink at 2,0,2 with the given number of Chimney blocks on its back right top part. */
    static SinkBlockEntity sink(GameTestHelper h, int chimneys) {
        // Places all eight blocks first. Forming needs the full cube, as sinkSevenBlocksDoNotForm
        // shows.
        sinkBox(h, new BlockPos(2, 0, 2), null);
        // Clicks the north face of the controller itself, so SINK ends up as part 0.
        carrot(h, SINK, Direction.NORTH, false);
        // The back top block at the smaller x. Chimney blocks stack from y 2 upward on it. The
        // tests call this part 7.
        BlockPos column = new BlockPos(2, 1, 3);
        // Counts from 1, so chimneys of 0 places nothing and the Sink keeps height 0.
        for (int i = 1; i <= chimneys; i++) {
            h.setBlock(column.above(i), MachineContent.CHIMNEY.get().defaultBlockState());
        }
        // The entity is read after forming and after the chimney is placed, and the tests compare
        // its chimneyHeight right away with the count they passed.
        return h.getBlockEntity(SINK, SinkBlockEntity.class);
    }

    /** Whether the Sink block at the relative position is formed. */
    static boolean formed(GameTestHelper h, BlockPos pos) {
        // Reads only the formed flag of the block state through SinkBlock, not the block entity.
        return SinkBlock.isFormed(h.getBlockState(pos));
    }

    /** All eight blocks formed, every with the same orientation, one part each. */
    private static void assertFormedCube(GameTestHelper h, BlockPos min, Direction facing, BlockPos controller) {
        // Eight blocks with eight distinct part values mean that each part appears exactly once.
        Set<Integer> parts = new HashSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, min.offset(1, 1, 1))) {
            BlockState state = h.getBlockState(pos);
            // betweenClosed hands out one mutable position that it moves on. immutable() takes a
            // copy for the message.
            h.assertTrue(SinkBlock.isFormed(state), "every block should be formed, not " + pos.immutable());
            h.assertTrue(state.getValue(SinkBlock.FACING) == facing, "every block should face " + facing);
            parts.add(state.getValue(SinkBlock.PART));
        }
        // A duplicate part, such as two blocks claiming part 0, shrinks the set below eight and
        // fails here.
        h.assertTrue(parts.size() == 8, "eight different parts, got " + parts);
        // The controller is checked on its own, because the set above only proves that part 0
        // occurs, not where.
        h.assertTrue(h.getBlockState(controller).getValue(SinkBlock.PART) == 0,
            "the front lower left block should be the controller for " + facing);
    }

    /**
     * Forms four cubes, one per facing, each by clicking a different front block. The test checks
     * that the controller lands on the lower front block on the viewer's left, wherever the click
     * was.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void sinkFormsFromEachFrontPart(GameTestHelper h) {
        // North: the front is the -Z side.
        sinkBox(h, new BlockPos(1, 0, 1), null);
        // For north, the click is on the controller itself at 2,0,1, the minimum plus 1,0,0.
        carrot(h, new BlockPos(2, 0, 1), Direction.NORTH, false);
        assertFormedCube(h, new BlockPos(1, 0, 1), Direction.NORTH, new BlockPos(2, 0, 1));

        // East: the front is the +X side.
        sinkBox(h, new BlockPos(5, 0, 1), null);
        // For east, the front is x 6. The click hits the lower block at z 1, but the controller is
        // 6,0,2, the block at the larger z.
        carrot(h, new BlockPos(6, 0, 1), Direction.EAST, false);
        assertFormedCube(h, new BlockPos(5, 0, 1), Direction.EAST, new BlockPos(6, 0, 2));

        // South: the front is the +Z side.
        sinkBox(h, new BlockPos(1, 0, 5), null);
        // For south, the click is on an upper block at 1,1,6. The controller is still the lower
        // block 1,0,6, at the smaller x.
        carrot(h, new BlockPos(1, 1, 6), Direction.SOUTH, false);
        assertFormedCube(h, new BlockPos(1, 0, 5), Direction.SOUTH, new BlockPos(1, 0, 6));

        // West: the front is the -X side.
        sinkBox(h, new BlockPos(5, 0, 5), null);
        // For west, the upper block at 5,1,6 is clicked. The controller is 5,0,5, the lower front
        // block at the smaller z, which is also the cube's minimum.
        carrot(h, new BlockPos(5, 1, 6), Direction.WEST, false);
        assertFormedCube(h, new BlockPos(5, 0, 5), Direction.WEST, new BlockPos(5, 0, 5));

        h.succeed();
    }

    /**
     * Forming needs all eight blocks and a click on a front face. The test covers seven blocks,
     * then eight blocks clicked on top, then eight clicked on the front.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void sinkSevenBlocksDoNotForm(GameTestHelper h) {
        BlockPos min = new BlockPos(2, 0, 2);
        // Leaves out the back top block at 2,1,3, so only seven casings stand.
        sinkBox(h, min, new BlockPos(2, 1, 3));
        carrot(h, SINK, Direction.NORTH, false);
        for (BlockPos pos : BlockPos.betweenClosed(min, min.offset(1, 1, 1))) {
            // Checks all eight positions. The missing one is air, and its formed check is expected
            // to be false too.
            h.assertTrue(!formed(h, pos), "nothing should form from seven blocks");
        }

        // With the eighth block in place, the top face is still no front.
        h.setBlock(new BlockPos(2, 1, 3), MachineContent.SINK.get().defaultBlockState());
        // The UP face of the upper front block 3,1,2 is the wrong face. Clicking it is expected to
        // leave the cube unformed.
        carrot(h, new BlockPos(3, 1, 2), Direction.UP, false);
        h.assertTrue(!formed(h, SINK), "the top face is no front");

        // The front face forms it.
        carrot(h, new BlockPos(3, 1, 2), Direction.NORTH, false);
        // The same block clicked on its north face forms the cube. The controller is SINK even
        // though the click hit an upper block.
        assertFormedCube(h, min, Direction.NORTH, SINK);
        h.succeed();
    }

    /**
     * A formed Sink must not give its blocks to a second cube that would overlap it.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void sinkFormingIgnoresFormedNeighbour(GameTestHelper h) {
        sink(h, 0);

        // Casings right next to the formed Sink.
        BlockPos column = new BlockPos(4, 0, 2);
        // Four casings at x 4, y 0 to 1 and z 2 to 3. Together with the formed Sink's x 3 column,
        // they would make a full 2x2x2 cube.
        for (BlockPos pos : BlockPos.betweenClosed(column, column.offset(0, 1, 1))) {
            h.setBlock(pos, MachineContent.SINK.get().defaultBlockState());
        }
        carrot(h, column, Direction.NORTH, false);
        // The clicked casing stays unformed, and the first Sink keeps its eight parts.
        h.assertTrue(!formed(h, column), "the casings must not form with blocks of a formed Sink");
        assertFormedCube(h, new BlockPos(2, 0, 2), Direction.NORTH, SINK);

        // Once the second cube is complete, it forms on its own.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(5, 0, 2), new BlockPos(5, 1, 3))) {
            h.setBlock(pos, MachineContent.SINK.get().defaultBlockState());
        }
        carrot(h, column, Direction.NORTH, false);
        // Clicking the same block as before now forms the new cube. Its controller is 5,0,2, the
        // lower front block at the larger x.
        assertFormedCube(h, new BlockPos(4, 0, 2), Direction.NORTH, new BlockPos(5, 0, 2));

        // The first Sink is checked again to show that forming next to it left it as it was.
        assertFormedCube(h, new BlockPos(2, 0, 2), Direction.NORTH, SINK);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkBreakingUnformsAndReforms(GameTestHelper h) {
        sink(h, 0);

        // Breaking one block leaves the rest as unformed casings,
        // and only the broken one drops as an item.
        BlockPos broken = new BlockPos(2, 1, 3);
        // destroyBlock with drops enabled, as a player break would.
        h.getLevel().destroyBlock(h.absolutePos(broken), true);
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2, 0, 2), new BlockPos(3, 1, 3))) {
            if (pos.equals(broken)) continue;
            BlockState state = h.getBlockState(pos);
            // The other seven must still be Sink blocks and lose their formed flag together, not
            // just the broken one.
            h.assertTrue(state.is(MachineContent.SINK.get()) && !state.getValue(SinkBlock.FORMED),
                "the rest should be unformed casings, not " + state);
        }
        List<ItemEntity> drops = GameTestSteps.drops(h, broken, 2);
        // Exactly one Sink item is expected. The unformed casings stay in place and drop nothing.
        int dropped = MachineTestSupport.count(drops, MachineContent.SINK_ITEM.get());
        h.assertTrue(dropped == 1, "one Sink block should drop, dropped " + dropped);
        // The drops are discarded, so they do not count for later checks in this test.
        drops.forEach(Entity::discard);

        // Put back, the cube forms again.
        h.setBlock(broken, MachineContent.SINK.get().defaultBlockState());
        // Reformed by clicking the lower front block at the smaller x. The controller still ends
        // up at SINK.
        carrot(h, new BlockPos(2, 0, 2), Direction.NORTH, false);
        assertFormedCube(h, new BlockPos(2, 0, 2), Direction.NORTH, SINK);
        h.succeed();
    }

    /**
     * Sneaking with the carrot takes off the clicked block and leaves the rest as casings.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void sinkSneakCarrotDismantlesOneBlock(GameTestHelper h) {
        sink(h, 0);
        carrot(h, SINK, Direction.NORTH, true);

        h.assertBlockNotPresent(MachineContent.SINK.get(), SINK);
        // Only one of the remaining blocks is checked as a sample for the unformed rest.
        h.assertTrue(!formed(h, new BlockPos(2, 0, 2)), "the rest should be unformed");
        List<ItemEntity> drops = GameTestSteps.drops(h, SINK, 2);
        h.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(MachineContent.SINK_ITEM.get())),
            "the block should drop as a Sink item");
        h.succeed();
    }

    private static ItemView sinkItems(GameTestHelper h, BlockPos pos, Direction side) {
        // Queries the block capability at the absolute position from the given side, as a
        // neighbour on that face would. The front and casing tests compare the wrapped result with
        // null.
        return ItemView.of(h.getLevel().getCapability(Capabilities.Item.BLOCK, h.absolutePos(pos), side));
    }

    private static FluidView sinkFluid(GameTestHelper h, BlockPos pos, Direction side) {
        // Same query for the fluid capability from the given side.
        return FluidView.of(h.getLevel().getCapability(Capabilities.Fluid.BLOCK, h.absolutePos(pos), side));
    }

    private static EnergyView sinkEnergy(GameTestHelper h, BlockPos pos, Direction side) {
        // Same query for the energy capability from the given side.
        return EnergyView.of(h.getLevel().getCapability(Capabilities.Energy.BLOCK, h.absolutePos(pos), side));
    }

    /** The buffer's items together. */
    private static int itemsHeld(SinkBlockEntity sink) {
        // Sums the counts of all slots, open or locked. For example, 64 in slot 0 and 10 in slot 1
        // give 74.
        int count = 0;
        for (int slot = 0; slot < sink.items().getSlots(); slot++) {
            count += sink.items().getStackInSlot(slot).getCount();
        }
        return count;
    }

    /** One full stack in each of the first seven slots, through the right side. */
    private static void fillFirstRow(GameTestHelper h) {
        // Goes through the east side of the controller. Any face but the front is expected to
        // reach the same buffer.
        ItemView side = sinkItems(h, SINK, Direction.EAST);
        for (Item item : SEVEN) {
            // A real insert. Seven full stacks of 64 make 448 items, and each must fit whole, so
            // the Sink must have an empty first row.
            ItemStack left = side.insertItem(new ItemStack(item, 64), false);
            h.assertTrue(left.isEmpty(), "a full stack of " + item + " should fit, left " + left);
        }
    }

    /** One Capacity Upgrade. */
    private static ItemStack capacityUpgrade() {
        return new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get());
    }

    /**
     * With five chimneys the Sink is unlimited, so whatever the hoppers push in is voided in one
     * batch. succeedWhen retries the checks until they pass or the 200 ticks run out.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void hopperEmptiesIntoSink(GameTestHelper h) {
        // Five chimneys make the Sink unlimited, so anything the hoppers push in is gone after one
        // batch.
        SinkBlockEntity sink = sink(h, 5);

        // A hopper at the side, pointing at the controller.
        BlockPos east = new BlockPos(4, 0, 2);
        // The hopper at x 4 faces west, into the controller at 3,0,2.
        h.setBlock(east, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.WEST));
        HopperBlockEntity intoController = h.getBlockEntity(east, HopperBlockEntity.class);
        intoController.setItem(0, new ItemStack(Items.COBBLESTONE, 5));

        // A hopper at the back, pointing into a casing: every face works the same way.
        BlockPos back = new BlockPos(2, 0, 4);
        // The hopper at z 4 faces north, into 2,0,3, the back lower block at the smaller x.
        h.setBlock(back, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.NORTH));
        HopperBlockEntity intoBack = h.getBlockEntity(back, HopperBlockEntity.class);
        intoBack.setItem(0, new ItemStack(Items.COBBLESTONE, 5));

        h.succeedWhen(() -> {
            h.assertTrue(intoController.isEmpty(), "the hopper at the side should empty into the Sink");
            h.assertTrue(intoBack.isEmpty(), "the hopper at the back should empty into the Sink");
            h.assertTrue(!sink.holdsAnything(), "the buffer should be voided");
            // No cobblestone item entity may appear, so the items went into the Sink and were not
            // spilled.
            h.assertItemEntityNotPresent(Items.COBBLESTONE);
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void sinkFrontRefuses(GameTestHelper h) {
        sink(h, 5);

        // Not a single capability through the four front blocks.
        for (BlockPos front : List.of(new BlockPos(2, 0, 2), SINK, new BlockPos(2, 1, 2), new BlockPos(3, 1, 2))) {
            h.assertTrue(sinkItems(h, front, Direction.NORTH) == null, "no items through the front");
            h.assertTrue(sinkFluid(h, front, Direction.NORTH) == null, "no fluid through the front");
            h.assertTrue(sinkEnergy(h, front, Direction.NORTH) == null, "no energy through the front");
        }

        // And a hopper at the front keeps its items.
        BlockPos hopperPos = new BlockPos(2, 0, 1);
        // The hopper at z 1 faces south, into the front block 2,0,2.
        h.setBlock(hopperPos, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.SOUTH));
        HopperBlockEntity hopper = h.getBlockEntity(hopperPos, HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        // After 40 ticks the hopper must still hold all five items, so none went through the
        // front.
        h.runAfterDelay(40, () -> {
            h.assertTrue(hopper.getItem(0).getCount() == 5, "the hopper at the front should keep its items");
            h.succeed();
        });
    }

    /**
     * At height 0, one batch voids four items, taken from the first slot before the next slot is
     * touched.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void sinkBaseRateVoidsFourPerBatch(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);

        // Through the top face, but only into the buffer.
        ItemView top = sinkItems(h, new BlockPos(3, 1, 2), Direction.UP);
        h.assertTrue(top != null, "the top takes items");
        // A simulated insert must report the full stack as fitting, yet leave the buffer at 0
        // items.
        ItemStack simulated = top.insertItem(new ItemStack(Items.COBBLESTONE, 64), true);
        h.assertTrue(simulated.isEmpty() && itemsHeld(sink) == 0, "a simulated insert fits and changes nothing");
        ItemStack left = top.insertItem(new ItemStack(Items.COBBLESTONE, 64), false);
        h.assertTrue(left.isEmpty(), "the Sink should take all 64 into its buffer, left " + left);

        // Another face fills the same buffer.
        ItemStack more = sinkItems(h, new BlockPos(2, 0, 3), Direction.WEST).insertItem(new ItemStack(Items.COBBLESTONE, 10), false);
        h.assertTrue(more.isEmpty() && sink.items().getStackInSlot(1).getCount() == 10,
            "another face fills the same buffer, stacking after the first slot");

        // One batch voids four from the first slot, the next one four more.
        h.runAfterDelay(AFTER_FIRST_BATCH, () -> {
            h.assertTrue(sink.items().getStackInSlot(0).getCount() == 60,
                "one batch voids 4 from the first slot, holds " + sink.items().getStackInSlot(0));
            h.assertTrue(sink.items().getStackInSlot(1).getCount() == 10, "the second slot waits");
            h.runAfterDelay(20, () -> {
                h.assertTrue(sink.items().getStackInSlot(0).getCount() == 56, "the next batch voids 4 more");
                h.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkFullBufferRefuses(GameTestHelper h) {
        sink(h, 0);
        // With one row open, the first row filled with seven kinds leaves no free slot.
        fillFirstRow(h);

        // The seven slots are full of their own, the dirt finds no place.
        ItemStack dirt = new ItemStack(Items.DIRT, 16);
        // All 16 dirt come back: no slot is empty, and none holds dirt.
        ItemStack left = sinkItems(h, SINK, Direction.EAST).insertItem(dirt, false);
        h.assertTrue(left.getCount() == 16, "the dirt should be refused, left " + left);
        // A full slot of stone takes no more stone, so the one stone is returned too.
        ItemStack stone = sinkItems(h, SINK, Direction.EAST).insertItem(new ItemStack(Items.STONE, 1), false);
        h.assertTrue(stone.getCount() == 1, "a full stack of stone takes no more stone");
        h.succeed();
    }

    /**
     * At height 5, energy, fluid and items are taken without the per tick and per batch limits.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void sinkWithFiveChimneysIsUnlimited(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 5);
        h.assertTrue(sink.chimneyHeight() == 5, "five Chimney blocks, height " + sink.chimneyHeight());

        // Energy is voided on the spot, none is stored.
        EnergyView energy = sinkEnergy(h, new BlockPos(3, 0, 3), Direction.SOUTH);
        // Two inserts of 10,000 FE in one tick are both taken in full, unlike the shared budget in
        // sinkRateGrowsWithChimney.
        h.assertTrue(energy.receiveEnergy(10000, false) == 10000, "all energy should be accepted");
        h.assertTrue(energy.receiveEnergy(10000, false) == 10000, "again in the same tick");
        h.assertTrue(energy.getEnergyStored() == 0, "the Sink reports no stored energy");

        // Fluid goes in up to one full tank.
        FluidView fluid = sinkFluid(h, new BlockPos(3, 1, 2), Direction.UP);
        // The unlimited rate does not grow the tank. Of 100,000 mB offered, 8,000 are taken, one
        // tank's capacity.
        int filled = fluid.fill(new FluidStack(Fluids.LAVA, 100000), false);
        h.assertTrue(filled == 8000, "one tank of 8,000 mB of lava should be accepted, got " + filled);

        // Filling the first row adds 448 items to the buffer. One batch is expected to void them
        // all.
        fillFirstRow(h);
        h.runAfterDelay(AFTER_FIRST_BATCH, () -> {
            h.assertTrue(!sink.holdsAnything(), "one batch should void all of it");
            h.succeed();
        });
    }

    /**
     * At height 2, energy is limited per Sink and tick, and fluid per batch.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void sinkRateGrowsWithChimney(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 2);

        // The energy rate is one budget per Sink and tick, not per block.
        EnergyView back = sinkEnergy(h, new BlockPos(2, 0, 3), Direction.SOUTH);
        // Of 100,000 FE offered, 8,000 are taken: 400 FE per tick for 20 ticks.
        h.assertTrue(back.receiveEnergy(100000, false) == 8000, "one second of 400 FE per tick");
        // The east side of the controller, in the same tick, gets 0. The budget belongs to the
        // Sink, not to the block asked.
        h.assertTrue(sinkEnergy(h, SINK, Direction.EAST).receiveEnergy(100000, false) == 0,
            "another block of the same Sink gets nothing more this tick");

        // Fills the tank to 8,000 mB through the back top block.
        h.assertTrue(sinkFluid(h, new BlockPos(2, 1, 3), Direction.UP)
            .fill(new FluidStack(Fluids.WATER, 100000), false) == 8000,
            "the tank takes 8,000 mB");

        h.runAfterDelay(AFTER_FIRST_BATCH, () -> {
            int held = sink.tank(0).getAmount();
            // Trace: 8,000 mB minus 4,000 voided in one batch at height 2 leaves 4,000. Height 0
            // voids only 1,000, as sinkFluidBatch shows.
            h.assertTrue(held == 4000, "one batch at height 2 voids 4,000 mB, holds " + held);
            h.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void sinkFluidBatch(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);

        // One batch voids 1,000 mB of the full tank.
        sinkFluid(h, SINK, Direction.UP).fill(new FluidStack(Fluids.WATER, 8000), false);
        h.runAfterDelay(AFTER_FIRST_BATCH, () -> {
            int held = sink.tank(0).getAmount();
            // Trace: 8,000 minus 1,000 in one batch leaves 7,000.
            h.assertTrue(held == 7000, "one batch leaves 7,000 mB, holds " + held);
            h.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkTwoFluidsInTwoTanks(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        FluidView fluid = sinkFluid(h, SINK, Direction.UP);
        // With one row open there is one tank, and water takes it.
        h.assertTrue(fluid.fill(new FluidStack(Fluids.WATER, 2000), false) == 2000, "water goes in");
        // Lava is refused whole, with 0 mB taken, because the one tank holds water.
        h.assertTrue(fluid.fill(new FluidStack(Fluids.LAVA, 1000), false) == 0, "lava has no free tank");

        // A Capacity Upgrade opens a second tank for the lava.
        sink.upgrades().setStackInSlot(0, capacityUpgrade());
        h.assertTrue(sink.openRows() == 2, "one upgrade opens a second row and tank");
        h.assertTrue(fluid.fill(new FluidStack(Fluids.LAVA, 1000), false) == 1000, "now the lava goes in");
        // The 500 mB of water join tank 0, making 2,500, rather than starting a new tank.
        h.assertTrue(fluid.fill(new FluidStack(Fluids.WATER, 500), false) == 500, "more water joins the water");
        h.assertTrue(sink.tank(0).getFluid() == Fluids.WATER && sink.tank(0).getAmount() == 2500,
            "water in the first tank");
        h.assertTrue(sink.tank(1).getFluid() == Fluids.LAVA && sink.tank(1).getAmount() == 1000,
            "lava in the second tank");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkGivesNothing(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        ItemView items = sinkItems(h, SINK, Direction.DOWN);
        // Items and fluid are put in through the bottom face. Extraction is then tried on that
        // same face.
        items.insertItem(new ItemStack(Items.COBBLESTONE, 2), false);
        sinkFluid(h, SINK, Direction.DOWN).fill(new FluidStack(Fluids.WATER, 1000), false);

        h.assertTrue(items.extractItem(0, 64, false).isEmpty(), "nothing can be extracted");
        h.assertTrue(sinkFluid(h, SINK, Direction.DOWN).drain(1000, false).isEmpty(), "nothing can be drained");
        h.assertTrue(sinkEnergy(h, SINK, Direction.DOWN).extractEnergy(1000, false) == 0,
            "no energy can be extracted");
        // After the failed extraction, the buffer still holds the 2 cobblestone and the 1,000 mB
        // of water.
        h.assertTrue(itemsHeld(sink) == 2 && sink.tank(0).getAmount() == 1000, "the buffer keeps what it holds");
        h.succeed();
    }

    /**
     * Eight casings placed but never clicked with the carrot.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void sinkCasingsExposeNothing(GameTestHelper h) {
        sinkBox(h, new BlockPos(2, 0, 2), null);
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2, 0, 2), new BlockPos(3, 1, 3))) {
            // All six sides of all eight casings are checked, 48 queries per capability type.
            for (Direction side : Direction.values()) {
                h.assertTrue(sinkItems(h, pos, side) == null, "a casing takes no items");
                h.assertTrue(sinkFluid(h, pos, side) == null, "a casing takes no fluid");
                h.assertTrue(sinkEnergy(h, pos, side) == null, "a casing takes no energy");
            }
        }

        // A hopper pointing into a casing stays full.
        BlockPos hopperPos = new BlockPos(4, 0, 2);
        // The hopper faces west into 3,0,2, the block that would be the controller once formed.
        h.setBlock(hopperPos, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.WEST));
        HopperBlockEntity hopper = h.getBlockEntity(hopperPos, HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        h.runAfterDelay(40, () -> {
            h.assertTrue(hopper.getItem(0).getCount() == 5, "the hopper should keep its items");
            h.succeed();
        });
    }

    /**
     * The ACTIVE flag turns on with voiding and off after a fixed active time. Only the controller
     * shows it.
     */
    @ServusGameTest(timeoutTicks = 120)
    public static void sinkActiveWhileVoiding(GameTestHelper h) {
        sink(h, 0);
        BlockPos back = new BlockPos(2, 1, 3);
        // Right after forming, with nothing voided yet, the controller is expected to be idle.
        h.assertTrue(!h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "a new Sink is idle");

        // A simulated insert voids nothing and does not count.
        sinkEnergy(h, back, Direction.UP).receiveEnergy(50, true);
        h.assertTrue(!h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "a simulated insert does not count");

        // A real insert of 50 FE through the top of the back block is voided at once. The
        // controller turns active in the same tick.
        sinkEnergy(h, back, Direction.UP).receiveEnergy(50, false);
        h.assertTrue(h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "voiding turns the controller active");
        // The back block the energy went through stays inactive.
        h.assertTrue(!h.getBlockState(back).getValue(SinkBlock.ACTIVE), "only the controller carries the active state");

        // Still active 20 ticks later and idle 45 ticks later, so the active time ends between the
        // two checks.
        h.runAfterDelay(20, () -> {
            h.assertTrue(h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "still active within the active time");
            h.runAfterDelay(25, () -> {
                h.assertTrue(!h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "idle after the active time");
                h.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 160)
    public static void sinkEmptiesAndStops(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // 4 cobblestone, exactly one batch at height 0.
        sinkItems(h, SINK, Direction.EAST).insertItem(new ItemStack(Items.COBBLESTONE, 4), false);
        BlockPos absolute = h.absolutePos(SINK);

        // The insert schedules the heartbeat.
        h.assertTrue(h.getLevel().getBlockTicks().hasScheduledTick(absolute, MachineContent.SINK.get()),
            "an insert schedules the heartbeat");

        h.runAfterDelay(AFTER_FIRST_BATCH, () -> {
            // After one batch the 4 items are gone and the Sink turned active.
            h.assertTrue(!sink.holdsAnything(), "the first batch voids the 4 items");
            h.assertTrue(h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "voiding turns the Sink active");

            // Once idle and empty, no tick stays scheduled.
            h.runAfterDelay(60, () -> {
                h.assertTrue(!h.getBlockState(SINK).getValue(SinkBlock.ACTIVE), "idle again");
                h.assertTrue(!h.getLevel().getBlockTicks().hasScheduledTick(absolute, MachineContent.SINK.get()),
                    "an empty idle Sink schedules nothing");
                h.succeed();
            });
        });
    }

    /** A column of Chimney blocks on top of the part, bottom first. */
    static void chimneyColumn(GameTestHelper h, BlockPos topPart, int height) {
        for (int i = 1; i <= height; i++) {
            h.setBlock(topPart.above(i), MachineContent.CHIMNEY.get().defaultBlockState());
        }
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkCountsItsChimney(GameTestHelper h) {
        // Height 3 on the back top block at the smaller x, 2,1,3.
        SinkBlockEntity sink = sink(h, 3);
        BlockPos column = new BlockPos(2, 1, 3);

        h.assertTrue(sink.chimneyHeight() == 3, "expected height 3, got " + sink.chimneyHeight());
        // The message ties the value 7 to that block, the back right top part seen from the front.
        h.assertTrue(sink.chimneyColumn() == 7,
            "the column stands on the back right top part, got " + sink.chimneyColumn());

        // The cap sits on the top block and moves up with the column.
        h.assertTrue(!h.getBlockState(column.above(1)).getValue(ChimneyBlock.TOP), "the lowest block has no cap");
        h.assertTrue(!h.getBlockState(column.above(2)).getValue(ChimneyBlock.TOP), "the middle block has no cap");
        h.assertTrue(h.getBlockState(column.above(3)).getValue(ChimneyBlock.TOP), "the top block has the cap");
        // A fourth block on top moves the cap up. The Sink now reports height 4.
        h.setBlock(column.above(4), MachineContent.CHIMNEY.get().defaultBlockState());
        h.assertTrue(!h.getBlockState(column.above(3)).getValue(ChimneyBlock.TOP), "the cap moves up");
        h.assertTrue(sink.chimneyHeight() == 4, "expected height 4, got " + sink.chimneyHeight());
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkFiveOnACornerIsUnlimited(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // A column on another top part counts as well.
        chimneyColumn(h, new BlockPos(3, 1, 2), 5);
        h.assertTrue(sink.chimneyHeight() == 5, "expected height 5, got " + sink.chimneyHeight());
        h.assertTrue(sink.chimneyColumn() == 2,
            "the column stands on the front left top part, got " + sink.chimneyColumn());

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // A menu with window id 1 on the controller's entity, used only to read the rates.
        SinkMenu menu = new SinkMenu(1, player.getInventory(), sink);
        // The menu reports -1 for a rate it shows as Unlimited.
        h.assertTrue(menu.itemRate() == -1, "an unlimited Sink shows Unlimited");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkTallestColumnCounts(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // Height 2 on 3,1,3, the back top block at the larger x (part 6).
        chimneyColumn(h, new BlockPos(3, 1, 3), 2);
        // Height 4 on 2,1,2, the front top block at the smaller x (part 3). This column is taller,
        // so it counts.
        chimneyColumn(h, new BlockPos(2, 1, 2), 4);

        h.assertTrue(sink.chimneyHeight() == 4, "the taller column counts, got " + sink.chimneyHeight());
        h.assertTrue(sink.chimneyColumn() == 3,
            "the front right top part carries it, got " + sink.chimneyColumn());

        // Once it breaks down, the other one takes over.
        h.destroyBlock(new BlockPos(2, 1, 2).above(4));
        h.destroyBlock(new BlockPos(2, 1, 2).above(3));
        h.destroyBlock(new BlockPos(2, 1, 2).above(2));
        h.assertTrue(sink.chimneyHeight() == 2, "the other column is now the tallest, got " + sink.chimneyHeight());
        h.assertTrue(sink.chimneyColumn() == 6,
            "the back left top part carries it, got " + sink.chimneyColumn());
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkChimneyMiddleRemoved(GameTestHelper h) {
        // Height 4 on the back top block 2,1,3.
        SinkBlockEntity sink = sink(h, 4);
        BlockPos column = new BlockPos(2, 1, 3);
        h.assertTrue(sink.chimneyHeight() == 4, "expected height 4, got " + sink.chimneyHeight());

        // A gap cuts the column off at the block below it.
        h.destroyBlock(column.above(2));
        // Removing the second block leaves blocks 3 and 4 floating. Only the unbroken run from the
        // bottom counts, so the height drops from 4 to 1.
        h.assertTrue(sink.chimneyHeight() == 1, "expected height 1, got " + sink.chimneyHeight());
        h.assertTrue(h.getBlockState(column.above(1)).getValue(ChimneyBlock.TOP), "the remaining block shows the cap");

        // Filling the gap lets the column join again.
        h.setBlock(column.above(2), MachineContent.CHIMNEY.get().defaultBlockState());
        h.assertTrue(sink.chimneyHeight() == 4, "filling the gap joins the column again, got " + sink.chimneyHeight());
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void chimneyWithoutSinkIsDecorative(GameTestHelper h) {
        // Stands on the block it is placed on, in a column of its own.
        BlockPos base = new BlockPos(8, 0, 8);
        // A plain stone block as the base, far from any Sink.
        h.setBlock(base, Blocks.STONE.defaultBlockState());
        chimneyColumn(h, base, 2);
        h.assertTrue(!h.getBlockState(base.above(1)).getValue(ChimneyBlock.TOP), "lower block without cap");
        h.assertTrue(h.getBlockState(base.above(2)).getValue(ChimneyBlock.TOP), "top block with cap");
        // Breaking the top block passes the cap down to the one below.
        h.destroyBlock(base.above(2));
        h.assertTrue(h.getBlockState(base.above(1)).getValue(ChimneyBlock.TOP), "the cap moves down");

        // Casings count no chimney; forming counts the column already standing.
        sinkBox(h, new BlockPos(2, 0, 2), null);
        // Three Chimney blocks on the casing at 2,1,3 before the cube is formed.
        chimneyColumn(h, new BlockPos(2, 1, 3), 3);
        SinkBlockEntity casing = h.getBlockEntity(SINK, SinkBlockEntity.class);
        // The unformed casing at SINK reports height 0.
        h.assertTrue(casing.chimneyHeight() == 0, "a casing counts no chimney, got " + casing.chimneyHeight());

        carrot(h, SINK, Direction.NORTH, false);
        // The entity is read again after forming, rather than reusing the casing reference from
        // above.
        SinkBlockEntity sink = h.getBlockEntity(SINK, SinkBlockEntity.class);
        // Forming picks up the three blocks that were already standing, without any new block
        // being placed.
        h.assertTrue(sink.chimneyHeight() == 3, "forming counts the column already standing, got " + sink.chimneyHeight());
        h.succeed();
    }

    /** Uses a bucket in the main hand on the top face of the block and returns what the hand holds afterwards. */
    private static ItemStack useBucket(GameTestHelper h, Player player, ItemStack bucket, BlockPos pos) {
        // The bucket goes in the hand first, and the hand is read back afterwards. The returned
        // stack shows what the use left there, such as an empty bucket.
        player.setItemInHand(InteractionHand.MAIN_HAND, bucket);
        BlockPos absolute = h.absolutePos(pos);
        // A hit on the centre of the top face, from outside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute).add(0, 0.5, 0), Direction.UP, absolute, false);
        // Goes through the block state's useItemOn, so the block's own handling of the bucket
        // runs.
        h.getBlockState(pos).useItemOn(bucket, h.getLevel(), player, InteractionHand.MAIN_HAND, hit);
        return player.getItemInHand(InteractionHand.MAIN_HAND);
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkEmptiesLavaBucket(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);

        // Any block of the formed Sink takes a bucket.
        ItemStack held = useBucket(h, player, new ItemStack(Items.LAVA_BUCKET), new BlockPos(2, 1, 3));
        h.assertTrue(held.is(Items.BUCKET) && held.getCount() == 1, "the player should hold an empty bucket, holds " + held);
        // One bucket puts 1,000 mB of lava in tank 0 of the shared buffer.
        h.assertTrue(sink.tank(0).getFluid() == Fluids.LAVA && sink.tank(0).getAmount() == 1000,
            "the tank should hold 1,000 mB of lava, holds " + sink.tank(0).getAmount());

        // A lone casing takes no lava.
        BlockPos casing = new BlockPos(8, 0, 8);
        // A single Sink block far from the cube is never formed.
        h.setBlock(casing, MachineContent.SINK.get().defaultBlockState());
        ItemStack kept = useBucket(h, player, new ItemStack(Items.LAVA_BUCKET), casing);
        h.assertTrue(kept.is(Items.LAVA_BUCKET), "a casing takes no lava");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkRefusesBucketWithoutRoom(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // Tank 0 now holds 1,000 mB of water. With one row open there is no second tank.
        sinkFluid(h, SINK, Direction.UP).fill(new FluidStack(Fluids.WATER, 1000), false);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);

        ItemStack held = useBucket(h, player, new ItemStack(Items.LAVA_BUCKET), SINK);
        // The lava bucket stays full in the hand, because no tank can take lava.
        h.assertTrue(held.is(Items.LAVA_BUCKET), "the player should keep the full lava bucket, holds " + held);
        h.assertTrue(sink.tank(0).getFluid() == Fluids.WATER && sink.tank(0).getAmount() == 1000, "the water is untouched");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkUpgradeRemovalRefusedThenAllowed(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Stands the mock player on the block north of the controller. sinkGuiShowsLockedRows
        // checks that the menu is valid from this spot.
        player.setPos(Vec3.atCenterOf(h.absolutePos(SINK.north())));
        SinkMenu menu = new SinkMenu(1, player.getInventory(), sink);

        // One Capacity Upgrade opens the second row.
        int upgradeSlot = menu.bufferSlots();
        // Set through the menu slot, so the menu and the entity must both report two open rows.
        menu.getSlot(upgradeSlot).set(capacityUpgrade());
        h.assertTrue(sink.openRows() == 2 && menu.openRows() == 2, "one upgrade opens the second row");
        // Rows are seven slots wide: slot 7 starts the second row and slot 14 the third.
        h.assertTrue(menu.getSlot(7).isActive() && !menu.getSlot(14).isActive(),
            "the second row is open, the third closed");

        // With the first row full, dirt goes into the second row,
        // which keeps the upgrade in place.
        fillFirstRow(h);
        // With the first row full of seven kinds, the 5 dirt go into slot 7, the first slot of the
        // second row.
        ItemStack left = sinkItems(h, SINK, Direction.EAST).insertItem(new ItemStack(Items.DIRT, 5), false);
        h.assertTrue(left.isEmpty() && sink.items().getStackInSlot(7).is(Items.DIRT), "the dirt goes into the second row");
        // A pickup click on the upgrade slot is refused while the second row holds items. The
        // cursor stays empty, and the menu flags the refusal.
        menu.clicked(upgradeSlot, 0, ContainerInput.PICKUP, player);
        h.assertTrue(menu.getCarried().isEmpty() && menu.getSlot(upgradeSlot).hasItem(), "the upgrade must stay");
        h.assertTrue(menu.upgradeJustRefused(), "the GUI should say why");

        // Taking the dirt out by hand empties the second row.
        menu.clicked(7, 0, ContainerInput.PICKUP, player);
        h.assertTrue(menu.getCarried().is(Items.DIRT), "the player takes the dirt back by hand");
        // The dirt goes back into the inventory and the cursor is cleared, so the next click on
        // the upgrade slot starts with an empty cursor.
        player.getInventory().add(menu.getCarried());
        menu.setCarried(ItemStack.EMPTY);

        // With the second row empty, the upgrade comes out.
        menu.clicked(upgradeSlot, 0, ContainerInput.PICKUP, player);
        h.assertTrue(menu.getCarried().is(ServusFoundationItems.CAPACITY_UPGRADE.get()), "now the upgrade comes out");
        // With the upgrade out, the Sink is back to one row, and slot 7 turns inactive again.
        h.assertTrue(sink.openRows() == 1 && !menu.getSlot(7).isActive(), "the second row locks again");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkShiftClickBothWays(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Inventory slots 9 and 10 are the first two slots above the hotbar. The test expects the
        // menu to list them first in its player part.
        player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 64));
        player.getInventory().setItem(10, capacityUpgrade());
        SinkMenu menu = new SinkMenu(1, player.getInventory(), sink);

        // The player's slots follow the buffer and upgrade slots.
        int inventoryStart = menu.bufferSlots() + menu.upgradeSlots();
        // A shift click on the first player slot moves all 64 cobblestone into buffer slot 0.
        menu.quickMoveStack(player, inventoryStart);
        h.assertTrue(sink.items().getStackInSlot(0).getCount() == 64 && player.getInventory().getItem(9).isEmpty(),
            "the cobblestone moves into the buffer");
        // The upgrade goes only to the upgrade slots. The buffer still holds exactly the 64
        // cobblestone.
        menu.quickMoveStack(player, inventoryStart + 1);
        h.assertTrue(sink.upgrades().count() == 1 && itemsHeld(sink) == 64,
            "the upgrade goes to the upgrade slots only");

        // And back out of the Sink into the inventory.
        menu.quickMoveStack(player, 0);
        h.assertTrue(itemsHeld(sink) == 0 && player.getInventory().countItem(Items.COBBLESTONE) == 64,
            "the cobblestone comes back");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkBreakingDropsUpgradesNotItems(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // Two upgrades are set straight into upgrade slots 0 and 1.
        sink.upgrades().setStackInSlot(0, capacityUpgrade());
        sink.upgrades().setStackInSlot(1, capacityUpgrade());
        // 40 cobblestone go into the buffer. These should be lost on breaking.
        sinkItems(h, SINK, Direction.EAST).insertItem(new ItemStack(Items.COBBLESTONE, 40), false);

        // Breaking one block drops the upgrades, but not the buffer's items.
        BlockPos broken = new BlockPos(2, 1, 3);
        // The back top block is broken, not the controller, yet the upgrades held by the
        // controller's entity drop.
        h.getLevel().destroyBlock(h.absolutePos(broken), true);
        List<ItemEntity> drops = GameTestSteps.drops(h, SINK, 3);
        int upgrades = MachineTestSupport.count(drops, ServusFoundationItems.CAPACITY_UPGRADE.get());
        h.assertTrue(upgrades == 2, "two Capacity Upgrades should drop, dropped " + upgrades);
        // The buffer's items are not dropped.
        h.assertTrue(MachineTestSupport.count(drops, Items.COBBLESTONE) == 0, "no cobblestone drops");
        drops.forEach(Entity::discard);

        // Put back and reformed, the Sink starts empty.
        h.setBlock(broken, MachineContent.SINK.get().defaultBlockState());
        carrot(h, SINK, Direction.NORTH, false);
        SinkBlockEntity reformed = h.getBlockEntity(SINK, SinkBlockEntity.class);
        // After reforming, the new entity holds no items and no upgrades.
        h.assertTrue(!reformed.holdsAnything() && reformed.upgrades().count() == 0, "a reformed Sink starts empty");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkBreakingControllerDropsUpgrades(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // A single upgrade in slot 2, with 4,000 mB of water in the tank.
        sink.upgrades().setStackInSlot(2, capacityUpgrade());
        sinkFluid(h, SINK, Direction.UP).fill(new FluidStack(Fluids.WATER, 4000), false);

        // This time the controller itself is broken.
        h.getLevel().destroyBlock(h.absolutePos(SINK), true);
        List<ItemEntity> drops = GameTestSteps.drops(h, SINK, 2);
        int upgrades = MachineTestSupport.count(drops, ServusFoundationItems.CAPACITY_UPGRADE.get());
        h.assertTrue(upgrades == 1, "the Capacity Upgrade should drop, dropped " + upgrades);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void sinkKeepsBufferOnReload(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        sink.upgrades().setStackInSlot(0, capacityUpgrade());
        sinkItems(h, SINK, Direction.EAST).insertItem(new ItemStack(Items.COBBLESTONE, 30), false);
        sinkFluid(h, SINK, Direction.UP).fill(new FluidStack(Fluids.LAVA, 3000), false);

        // A snapshot of the entity's saved data, taken before dissolve() clears it.
        CompoundTag saved = sink.saveWithoutMetadata(h.getLevel().registryAccess());
        sink.dissolve();
        // After dissolve() the buffer must be empty, so the checks below can only pass through
        // loading.
        h.assertTrue(!sink.holdsAnything(), "cleared before loading");

        // Drops from dissolving are discarded.
        drops(h).forEach(Entity::discard);
        // Loads the snapshot back into the same entity. The DISCARDING reporter drops any load
        // problems instead of reporting them.
        sink.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(), saved));
        // All three parts of the state must come back: 30 items, 3,000 mB of lava and one upgrade.
        h.assertTrue(itemsHeld(sink) == 30, "the cobblestone is back, holds " + itemsHeld(sink));
        h.assertTrue(sink.tank(0).getAmount() == 3000, "the lava is back");
        h.assertTrue(sink.upgrades().count() == 1, "the upgrade is back");

        // onLoad restarts the heartbeat.
        sink.onLoad();
        h.runAfterDelay(AFTER_FIRST_BATCH, () -> {
            // Trace: 30 cobblestone minus 4 in one batch at height 0 leaves 26.
            h.assertTrue(itemsHeld(sink) == 26, "the loaded Sink voids in batches, holds " + itemsHeld(sink));
            h.succeed();
        });
    }

    /**
     * Collects drops around the controller with the same arguments as in
     * sinkBreakingDropsUpgradesNotItems.
     */
    private static List<ItemEntity> drops(GameTestHelper h) {
        return GameTestSteps.drops(h, SINK, 3);
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkGuiShowsLockedRows(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(h.absolutePos(SINK.north())));
        SinkMenu menu = new SinkMenu(1, player.getInventory(), sink);
        // From the spot north of the controller, the menu of a formed Sink is valid.
        h.assertTrue(menu.stillValid(player), "the GUI of a formed Sink is valid");

        // 28 buffer slots make four rows of seven. Without upgrades, only the first row is open.
        h.assertTrue(menu.bufferSlots() == 28 && menu.maxRows() == 4 && menu.openRows() == 1, "one of four rows open");
        // Slot 6 is the last of the first row and slot 7 the first of the second, so the lock
        // starts exactly at the row border.
        h.assertTrue(menu.getSlot(6).isActive() && !menu.getSlot(7).isActive(), "only the first row is open");
        // At height 0, the menu shows 4 items and 1,000 mB per second, the same amounts the batch
        // tests see voided per batch.
        h.assertTrue(menu.chimneyHeight() == 0 && menu.itemRate() == 4 && menu.fluidRate() == 1000,
            "height 0 shows 4 items and 1,000 mB per second");
        h.assertTrue(menu.tankCapacity() == 8000, "tanks hold 8,000 mB");

        // Unforming closes the GUI.
        h.destroyBlock(new BlockPos(2, 1, 3));
        h.assertTrue(!menu.stillValid(player), "the GUI closes once the Sink is unformed");
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkGuiShowsUnlimited(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 5);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        SinkMenu menu = new SinkMenu(1, player.getInventory(), sink);

        h.assertTrue(menu.chimneyHeight() == 5, "height 5, got " + menu.chimneyHeight());
        // At height 5, item, fluid and energy rates all report -1, shown as Unlimited.
        h.assertTrue(menu.itemRate() == -1 && menu.fluidRate() == -1
            && menu.energyRate() == -1, "all three Unlimited");
        h.succeed();
    }

    /** Sets the stone the block at {@code pos} is made of. */
    static void stone(GameTestHelper h, BlockPos pos, Block stone) {
        ((MaterialHolder) h.getBlockEntity(pos, BlockEntity.class)).materialSlot()
            .set(BuiltInRegistries.BLOCK.getKey(stone));
    }

    /** The eight positions of the cube at {@code min}. */
    private static List<BlockPos> cube(BlockPos min) {
        // Copies each position with immutable(), because betweenClosed reuses one mutable
        // position. Without the copy, the list would hold eight references to the last position.
        List<BlockPos> cube = new ArrayList<>();
        BlockPos.betweenClosed(min, min.offset(1, 1, 1)).forEach(pos -> cube.add(pos.immutable()));
        return cube;
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void mixedStonesRefuseForming(GameTestHelper h) {
        BlockPos min = new BlockPos(2, 0, 2);
        sinkBox(h, min, null);
        List<BlockPos> cube = cube(min);
        // The first two positions in betweenClosed order get deepslate bricks, the other six stone
        // bricks.
        for (int i = 0; i < cube.size(); i++) {
            stone(h, cube.get(i), i < 2 ? Blocks.DEEPSLATE_BRICKS : Blocks.STONE_BRICKS);
        }

        // Calls tryForm on the block directly, with the controller's absolute position and the
        // north face, to get the refusal message that a carrot click does not return.
        Component refusal = MachineContent.SINK.get()
            .tryForm(h.getLevel(), h.absolutePos(SINK), Direction.NORTH);
        for (BlockPos pos : cube) {
            h.assertTrue(!formed(h, pos), "a cube of mixed stones does not form");
        }
        // The refusal names both stones, not just that something differs.
        h.assertTrue(refusal != null && refusal.getContents() instanceof TranslatableContents key
                && key.getKey().equals("message.servus_foundation.sink.mixed_stone"),
            "the refusal says the stones differ, got " + refusal);
        // The check looks for both block translation keys in the string form of the component,
        // which includes its arguments.
        String names = refusal.toString();
        h.assertTrue(names.contains("block.minecraft.stone_bricks") && names.contains("block.minecraft.deepslate_bricks"),
            "the refusal names both stones, got " + names);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void oneStoneForms(GameTestHelper h) {
        BlockPos min = new BlockPos(2, 0, 2);
        sinkBox(h, min, null);
        // All eight blocks get polished deepslate before forming.
        cube(min).forEach(pos -> stone(h, pos, Blocks.POLISHED_DEEPSLATE));
        carrot(h, SINK, Direction.NORTH, false);

        assertFormedCube(h, min, Direction.NORTH, SINK);
        // The material is read from a non-controller block. That block also keeps the stone after
        // forming.
        Identifier kept = h.getBlockEntity(new BlockPos(2, 1, 3), SinkBlockEntity.class).materialSlot().material();
        h.assertTrue(BuiltInRegistries.BLOCK.getKey(Blocks.POLISHED_DEEPSLATE).equals(kept),
            "the formed blocks keep polished deepslate, got " + kept);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void missingStoneCountsAsBricks(GameTestHelper h) {
        BlockPos min = new BlockPos(2, 0, 2);
        sinkBox(h, min, null);
        List<BlockPos> cube = cube(min);
        // The loop starts at 1, so the first position keeps no stone set. The other seven get
        // bricks.
        for (int i = 1; i < cube.size(); i++) {
            stone(h, cube.get(i), Blocks.BRICKS);
        }
        carrot(h, SINK, Direction.NORTH, false);

        // The block without a stone counts as bricks, like the rest.
        assertFormedCube(h, min, Direction.NORTH, SINK);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkDropKeepsStone(GameTestHelper h) {
        BlockPos pos = new BlockPos(2, 0, 2);
        // A lone, unformed Sink block made of sandstone.
        h.setBlock(pos, MachineContent.SINK.get().defaultBlockState());
        stone(h, pos, Blocks.SANDSTONE);

        // A sneaking carrot click takes off even an unformed block.
        carrot(h, pos, Direction.NORTH, true);
        h.assertBlockNotPresent(MachineContent.SINK.get(), pos);

        List<ItemEntity> drops = GameTestSteps.drops(h, pos, 2);
        Identifier sandstone = BuiltInRegistries.BLOCK.getKey(Blocks.SANDSTONE);
        // The dropped item must be a Sink item whose material component holds the sandstone key,
        // so the stone goes along with the item.
        h.assertTrue(drops.stream()
                .anyMatch(e -> e.getItem().is(MachineContent.SINK_ITEM.get())
                    && sandstone.equals(e.getItem().get(MaterialContent.MATERIAL.get()))),
            "the dropped Sink block carries sandstone, got " + drops);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void stoneDoesNotChangeRates(GameTestHelper h) {
        // A Sink of the default stone with height 2, at 2,0,2.
        SinkBlockEntity bricks = sink(h, 2);

        BlockPos min = new BlockPos(6, 0, 2);
        sinkBox(h, min, null);
        // A second cube at x 6 to 7, all of quartz. Its controller after forming from the north is
        // 7,0,2.
        cube(min).forEach(pos -> stone(h, pos, Blocks.QUARTZ_BLOCK));
        BlockPos quartzController = new BlockPos(7, 0, 2);
        carrot(h, quartzController, Direction.NORTH, false);
        // The column goes on 6,1,3, the back top block at the smaller x, after forming. It counts
        // just as one placed before forming would.
        chimneyColumn(h, new BlockPos(6, 1, 3), 2);
        SinkBlockEntity quartz = h.getBlockEntity(quartzController, SinkBlockEntity.class);
        h.assertTrue(bricks.chimneyHeight() == 2 && quartz.chimneyHeight() == 2,
            "both report height 2, got " + bricks.chimneyHeight() + " and " + quartz.chimneyHeight());

        // The material counts for nothing but the look: the rate is still the rate.
        int bricksEnergy = sinkEnergy(h, SINK, Direction.EAST).receiveEnergy(100000, false);
        int quartzEnergy = sinkEnergy(h, quartzController, Direction.EAST).receiveEnergy(100000, false);
        h.assertTrue(bricksEnergy == 8000 && quartzEnergy == 8000,
            "both take one second of 400 FE per tick, got " + bricksEnergy + " and " + quartzEnergy);
        h.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void sinkMarksNextBatch(GameTestHelper h) {
        SinkBlockEntity sink = sink(h, 0);
        // A small stack first in the row, full stacks behind it.
        sink.items().setStackInSlot(0, new ItemStack(Items.DIRT, 2));
        sink.items().setStackInSlot(1, new ItemStack(Items.GRAVEL, 64));
        sink.items().setStackInSlot(2, new ItemStack(Items.SAND, 64));

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        SinkMenu menu = new SinkMenu(1, player.getInventory(), sink);

        // The first batch takes the whole first stack and the first 2 of the second.
        boolean[] marked = menu.nextBatchSlots();
        h.assertTrue(marked[0] && marked[1] && !marked[2], "the first two slots are marked");

        // While items wait, the ticks to the next batch are 0 or more.
        h.assertTrue(menu.ticksToBatch() >= 0, "a batch waits");
        h.succeed();
    }
}
