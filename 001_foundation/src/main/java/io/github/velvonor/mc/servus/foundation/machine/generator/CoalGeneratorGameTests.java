package io.github.velvonor.mc.servus.foundation.machine.generator;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineStatus;
import io.github.velvonor.mc.servus.foundation.machine.MachineTestSupport;
import io.github.velvonor.mc.servus.foundation.machine.PoweredMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.menu.CoalGeneratorMenu;
import io.github.velvonor.mc.servus.foundation.machine.pump.PumpGameTests;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.EnergyView;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Behaviour of the two-tile Coal Generator: placing and breaking both halves, the GUI and capabilities of the chimney and the cube, and the demand-driven burn. */
public final class CoalGeneratorGameTests {

    /**
     * Test-relative position of the cube. Tests turn it into a world position with
     * helper.absolutePos wherever they read the level directly, and the chimney is always
     * GEN.above().
     */
    private static final BlockPos GEN = new BlockPos(5, 2, 5);

    private CoalGeneratorGameTests() {}

    /** Places a generator's two halves directly, facing the given way. */
    public static void place(GameTestHelper helper, BlockPos pos, Direction facing) {
        CoalGeneratorBlock block = MachineContent.COAL_GENERATOR.get();
        // The lower half is built first and the upper state is derived from it with upperOf, so
        // both halves get the same FACING.
        BlockState lower = block.defaultBlockState().setValue(MachineBlock.FACING, facing);
        helper.setBlock(pos, lower);
        helper.setBlock(pos.above(), block.upperOf(lower));
    }

    private static boolean isHalf(GameTestHelper helper, BlockPos pos, DoubleBlockHalf half) {
        return MachineTestSupport.isHalf(helper, pos, half, MachineContent.COAL_GENERATOR.get());
    }

    private static ItemStack placeWithItem(GameTestHelper helper, BlockPos pos) {
        return MachineTestSupport.placeWithItem(helper, pos,
                new ItemStack(MachineContent.COAL_GENERATOR_ITEM.get()));
    }

    private static List<ItemEntity> drops(GameTestHelper helper, BlockPos pos) {
        // Every drop check, from either half, goes through this one helper around the cube's
        // position.
        return GameTestSteps.drops(helper, pos, 2);
    }

    /** Both halves stand together and only the cube holds the machine. */
    @ServusGameTest(timeoutTicks = 20)
    public static void placesTwoHalves(GameTestHelper helper) {
        // Stone below the cube is shared with noRoomAbove, so the blocked space above is the only
        // difference between the two tests.
        helper.setBlock(GEN.below(), Blocks.STONE.defaultBlockState());
        ItemStack left = placeWithItem(helper, GEN);

        helper.assertTrue(left.isEmpty(), "the item is used up");
        helper.assertTrue(isHalf(helper, GEN, DoubleBlockHalf.LOWER), "the cube is placed");
        helper.assertTrue(isHalf(helper, GEN.above(), DoubleBlockHalf.UPPER), "the chimney is placed above");
        helper.assertTrue(
                helper.getBlockState(GEN).getValue(MachineBlock.FACING)
                        == helper.getBlockState(GEN.above()).getValue(MachineBlock.FACING),
                "both halves face the same way");
        helper.assertTrue(helper.getBlockEntity(GEN, CoalGeneratorBlockEntity.class) != null,
                "the cube holds the machine");
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(GEN.above())) == null,
                "the chimney has no block entity");
        helper.succeed();
    }

    /** Without a free block above, nothing is placed and the item stays in the hand. */
    @ServusGameTest(timeoutTicks = 20)
    public static void noRoomAbove(GameTestHelper helper) {
        helper.setBlock(GEN.below(), Blocks.STONE.defaultBlockState());
        // Only the space above is blocked. The placement must then fail as a whole rather than
        // leave a lone cube.
        helper.setBlock(GEN.above(), Blocks.STONE.defaultBlockState());
        ItemStack left = placeWithItem(helper, GEN);

        helper.assertTrue(left.getCount() == 1, "the item stays in the hand");
        helper.assertTrue(helper.getBlockState(GEN).isAir(), "nothing is placed");
        helper.succeed();
    }

    /** Breaking the chimney removes both halves and drops one Coal Generator and the fuel. */
    @ServusGameTest(timeoutTicks = 20)
    public static void breakChimneyDropsOneAndFuel(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        // Slot 0 is the fuel slot. Five coal give a count that cannot be mistaken for the single
        // generator item.
        helper.getBlockEntity(GEN, CoalGeneratorBlockEntity.class)
                .inventory().setStackInSlot(0, new ItemStack(Items.COAL, 5));

        // The second argument asks for drops, as a survival break would.
        helper.getLevel().destroyBlock(helper.absolutePos(GEN.above()), true);

        helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, GEN), "both halves are gone");
        List<ItemEntity> drops = drops(helper, GEN);
        helper.assertTrue(MachineTestSupport.count(drops, MachineContent.COAL_GENERATOR_ITEM.get()) == 1,
                "exactly one Coal Generator drops");
        helper.assertTrue(MachineTestSupport.count(drops, Items.COAL) == 5, "the coal drops");
        // The drops are removed so the item entities do not stay in the world after the test.
        drops.forEach(Entity::discard);
        helper.succeed();
    }

    /** Breaking generators in creative drops no generator, whether the chimney or the cube is broken. */
    @ServusGameTest(timeoutTicks = 20)
    public static void creativeDropsNothing(GameTestHelper helper) {
        // Three blocks east, so the two generators and their drops stay apart.
        BlockPos second = GEN.east(3);
        place(helper, GEN, Direction.NORTH);
        place(helper, second, Direction.NORTH);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Break the first generator at its chimney and the second at its cube.
        for (BlockPos broken : new BlockPos[]{GEN.above(), second}) {
            BlockPos pos = helper.absolutePos(broken);
            BlockState state = helper.getLevel().getBlockState(pos);
            // This calls the block's creative pre-break hook with a creative player and then
            // removes the block without drops. Any drop could only come from the hook or from the
            // removal of the other half.
            state.getBlock().playerWillDestroy(helper.getLevel(), pos, state, player);
            helper.getLevel().removeBlock(pos, false);
        }
        for (BlockPos pos : new BlockPos[]{GEN, second}) {
            helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, pos), "both halves are gone at " + pos);
            helper.assertTrue(MachineTestSupport.count(drops(helper, pos),
                    MachineContent.COAL_GENERATOR_ITEM.get()) == 0,
                    "no generator drops at " + pos);
        }
        helper.succeed();
    }

    /**
     * Uses the carrot on the given block, sneaking or not, through the east face.
     */
    private static void carrot(GameTestHelper helper, Player player, BlockPos at, boolean sneak) {
        // The block reads the sneak state from the player, so set it around the use.
        player.setShiftKeyDown(sneak);
        GameTestSteps.useCarrot(helper, player, at, Direction.EAST);
        // The sneak flag is cleared again so later uses by the same player are plain clicks.
        player.setShiftKeyDown(false);
    }

    /** SHIFT + carrot on the chimney dismantles the whole machine; a plain click changes nothing. */
    @ServusGameTest(timeoutTicks = 20)
    public static void carrotOnChimneyDismantles(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        CoalGeneratorBlockEntity generator = helper.getBlockEntity(GEN, CoalGeneratorBlockEntity.class);
        // The east side mode is recorded first, so a plain click that quietly cycled a side would
        // be caught.
        SideMode before = generator.sideMode(Direction.EAST);

        // A plain click on the chimney: nothing drops, no side changes.
        carrot(helper, player, GEN.above(), false);
        helper.assertTrue(isHalf(helper, GEN.above(), DoubleBlockHalf.UPPER), "a plain click leaves the chimney");
        helper.assertTrue(generator.sideMode(Direction.EAST) == before, "a plain click on the chimney changes no side");

        // SHIFT + carrot on the chimney picks up the machine: both halves gone, one machine back.
        carrot(helper, player, GEN.above(), true);
        helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, GEN), "both halves are gone");
        List<ItemEntity> drops = drops(helper, GEN);
        helper.assertTrue(MachineTestSupport.count(drops, MachineContent.COAL_GENERATOR_ITEM.get()) == 1,
                "exactly one Coal Generator drops");
        drops.forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * Pistons cannot push either half of the generator.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void pistonMovesNothing(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        // A powered piston pushes against each half; neither may move.
        for (BlockPos pos : new BlockPos[]{GEN, GEN.above()}) {
            // The piston faces east, into the half. The redstone block west of it powers it at
            // once.
            helper.setBlock(pos.west(), Blocks.PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));
            helper.setBlock(pos.west(2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        }

        // Ten ticks give each piston time to extend. A moved half would show up in the air cells
        // east of the generator.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(isHalf(helper, GEN, DoubleBlockHalf.LOWER), "the cube stays");
            helper.assertTrue(isHalf(helper, GEN.above(), DoubleBlockHalf.UPPER), "the chimney stays");
            helper.assertTrue(helper.getBlockState(GEN.east()).isAir()
                    && helper.getBlockState(GEN.above().east()).isAir(), "nothing was pushed east");
            helper.succeed();
        });
    }

    /** Right-click on the chimney opens the generator's GUI, anchored at the cube. */
    @ServusGameTest(timeoutTicks = 20)
    public static void chimneyOpensGui(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        MachineTestSupport.MenuRecorder player = new MachineTestSupport.MenuRecorder(helper, "generator-test");
        BlockPos top = helper.absolutePos(GEN.above());

        // The block state's use handler is called directly, with a hit on the chimney's west face.
        // No item is involved, so only the plain GUI path runs.
        helper.getLevel().getBlockState(top)
                .useWithoutItem(helper.getLevel(), player, new BlockHitResult(Vec3.atCenterOf(top), Direction.WEST, top, false));

        MenuProvider opened = player.opened();
        helper.assertTrue(opened instanceof CoalGeneratorBlockEntity,
                "the generator opens its GUI, got " + opened);
        // The menu must be anchored at the cube's world position, not at the chimney that was
        // clicked.
        helper.assertTrue(helper.absolutePos(GEN).equals(player.openedAt()),
                "the GUI belongs to the cube");
        // The provider must also build the generator's own menu.
        helper.assertTrue(opened.createMenu(0, player.getInventory(), player) instanceof CoalGeneratorMenu,
                "its menu is the generator menu");
        helper.succeed();
    }

    /**
     * The chimney offers nothing -- no energy, no items, no fluids, no upkeep -- and a duct
     * beside it grows no arm toward it.
     */
    @ServusGameTest(timeoutTicks = 20)
    public static void chimneyHasNoCapabilities(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        BlockPos top = helper.absolutePos(GEN.above());

        for (Direction side : Direction.values()) {
            helper.assertTrue(EnergyView.of(helper.getLevel()
                            .getCapability(Capabilities.Energy.BLOCK, top, side)) == null,
                    "no energy on " + side);
            helper.assertTrue(ItemView.of(helper.getLevel()
                            .getCapability(Capabilities.Item.BLOCK, top, side)) == null,
                    "no items on " + side);
            helper.assertTrue(FluidView.of(helper.getLevel()
                            .getCapability(Capabilities.Fluid.BLOCK, top, side)) == null,
                    "no fluid on " + side);
            helper.assertTrue(helper.getLevel()
                            .getCapability(ServusFoundationCapabilities.UPKEEP, top, side) == null,
                    "no upkeep on " + side);
        }

        // A duct beside the chimney finds no arm toward it.
        BlockPos ductPos = GEN.above().east();
        GameTestSteps.duct(helper, ductPos, Line.ENERGY, Line.ITEM);
        UtilityDuctBlockEntity duct = helper.getBlockEntity(ductPos, UtilityDuctBlockEntity.class);
        helper.assertFalse(duct.hasArm(Line.ENERGY, Direction.WEST), "no Power Cable arm toward the chimney");
        helper.assertFalse(duct.hasArm(Line.ITEM, Direction.WEST), "no Item Pipe arm toward the chimney");
        helper.succeed();
    }

    /** The cube's top offers no energy and takes no fuel, while its other free sides offer energy. */
    @ServusGameTest(timeoutTicks = 20)
    public static void noEnergyUpward(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        BlockPos pos = helper.absolutePos(GEN);

        helper.assertTrue(EnergyView.of(helper.getLevel()
                        .getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP)) == null,
                "no energy toward the chimney");
        // Only the top is special: a free side keeps its capability.
        for (Direction side : new Direction[]{Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.DOWN}) {
            helper.assertTrue(EnergyView.of(helper.getLevel()
                            .getCapability(Capabilities.Energy.BLOCK, pos, side)) != null,
                    "energy is offered on " + side);
        }

        // Either no item handler on top, or one that rejects the coal.
        ItemView above = ItemView.of(helper.getLevel()
                .getCapability(Capabilities.Item.BLOCK, pos, Direction.UP));
        // insertItem returns the remainder. With simulate false, a remainder of 2 means the
        // handler took none of the coal.
        helper.assertTrue(above == null || above.insertItem(new ItemStack(Items.COAL, 2), false).getCount() == 2,
                "no fuel from above");
        helper.succeed();
    }

    /** The fed energy reaches a machine beside the cube, and the chimney is lit while the cube burns. */
    @ServusGameTest(timeoutTicks = 100)
    public static void pushesIntoNeighbourBeside(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        helper.getBlockEntity(GEN, CoalGeneratorBlockEntity.class)
                .inventory().setStackInSlot(0, new ItemStack(Items.COAL, 4));
        // The pump stands east of the cube, on a free side that offers energy.
        PumpGameTests.placeElectricPump(helper, GEN.east());

        // This check is retried every tick until both conditions hold or the 100-tick timeout ends
        // the test.
        helper.succeedWhen(() -> {
            PoweredMachineBlockEntity pump = helper.getBlockEntity(GEN.east(), PoweredMachineBlockEntity.class);
            helper.assertTrue(pump.energyStorage().getEnergyStored() > 0,
                    "the pump should receive energy from the generator");
            helper.assertTrue(helper.getBlockState(GEN.above()).getValue(MachineBlock.LIT),
                    "the chimney is lit while the cube burns");
        });
    }

    /** The fixed front and the chimney offer no items, while a free side does. */
    @ServusGameTest(timeoutTicks = 20)
    public static void fixedFrontOffersNoItems(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        BlockPos pos = helper.absolutePos(GEN);

        helper.assertTrue(helper.getLevel().getCapability(Capabilities.Item.BLOCK, pos, Direction.NORTH) == null,
                "no items at the front");
        // pos is already absolute here, so pos.above() is the chimney and UP is its top face.
        helper.assertTrue(helper.getLevel().getCapability(Capabilities.Item.BLOCK, pos.above(), Direction.UP) == null,
                "no items at the chimney");

        helper.assertTrue(helper.getLevel().getCapability(Capabilities.Item.BLOCK, pos, Direction.EAST) != null,
                "items on a free side");
        helper.succeed();
    }

    /**
     * Fails the test unless the status the menu receives equals expected.
     */
    private static void assertMenuStatus(GameTestHelper helper, CoalGeneratorBlockEntity generator, MachineStatus expected) {
        // Data slot 6 carries the machine status.
        MachineStatus status = MachineStatus.byOrdinal(generator.containerData().get(6));
        helper.assertTrue(status == expected, "the menu should show " + expected + ", got " + status);
    }

    /** Without coal the menu reports OUT_OF_FUEL. */
    @ServusGameTest(timeoutTicks = 20)
    public static void reportsOutOfFuel(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        CoalGeneratorBlockEntity generator = helper.getBlockEntity(GEN, CoalGeneratorBlockEntity.class);
        // Two ticks let the block entity tick and publish its status before it is read.
        helper.runAfterDelay(2, () -> {
            assertMenuStatus(helper, generator, MachineStatus.OUT_OF_FUEL);
            helper.succeed();
        });
    }

    /** Places a generator with two coals in its fuel slot and nobody drawing. */
    private static CoalGeneratorBlockEntity burningGenerator(GameTestHelper helper) {
        place(helper, GEN, Direction.NORTH);
        CoalGeneratorBlockEntity generator = helper.getBlockEntity(GEN, CoalGeneratorBlockEntity.class);
        generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 2)); // one to light, one left in the slot
        return generator;
    }

    /** With a full buffer the burn is banked: its time stays, both halves go dark and no new coal is lit. */
    @ServusGameTest(timeoutTicks = 100)
    public static void fullBufferKeepsTheBurn(GameTestHelper helper) {
        CoalGeneratorBlockEntity generator = burningGenerator(helper);

        // Ten ticks give the generator time to light the first coal.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(generator.isBurning(), "the generator burns its coal");
            // A full buffer removes all demand for energy.
            generator.energyStorage().setEnergy(generator.energyStorage().getMaxEnergyStored());

            // The banked time is read only after five ticks, once the generator has reacted to the
            // full buffer.
            helper.runAfterDelay(5, () -> {
                int banked = generator.burnTime();
                helper.assertTrue(banked > 0, "a burn is banked");
                helper.runAfterDelay(40, () -> {
                    helper.assertTrue(generator.burnTime() == banked,
                            "the banked burn keeps its time, " + banked + " then " + generator.burnTime());
                    helper.assertFalse(generator.isBurning(), "a banked fire is not lit");
                    helper.assertFalse(helper.getBlockState(GEN).getValue(MachineBlock.LIT), "the cube is dark");
                    helper.assertFalse(helper.getBlockState(GEN.above()).getValue(MachineBlock.LIT), "the chimney is dark");
                    // One of the two coals was lit before banking. A count of 1 proves the second
                    // was never consumed.
                    helper.assertTrue(generator.inventory().getStackInSlot(0).getCount() == 1, "no new coal is lit");
                    helper.succeed();
                });
            });
        });
    }

    /** The generator waits at 60 percent, reports half the capacity as its restart level, and runs again below it. */
    @ServusGameTest(timeoutTicks = 120)
    public static void restartsOnlyBelowHalf(GameTestHelper helper) {
        CoalGeneratorBlockEntity generator = burningGenerator(helper);

        helper.runAfterDelay(10, () -> {
            int capacity = generator.energyStorage().getMaxEnergyStored();
            // The buffer is filled first so the generator stops, before it is dropped to 60
            // percent.
            generator.energyStorage().setEnergy(capacity);

            // Above half the generator only waits and adds nothing.
            helper.runAfterDelay(5, () -> {
                // Multiplying before dividing keeps the integer result exact. A capacity of 10000
                // gives 6000.
                generator.energyStorage().setEnergy(capacity * 6 / 10);
                helper.runAfterDelay(20, () -> {
                    int sixty = capacity * 6 / 10;
                    // An exact match after 20 ticks shows the generator added nothing while above
                    // half.
                    helper.assertTrue(generator.energyStorage().getEnergyStored() == sixty,
                            "the generator waits at 60 percent");
                    helper.assertFalse(helper.getBlockState(GEN).getValue(MachineBlock.LIT), "a waiting generator is dark");
                    assertMenuStatus(helper, generator, MachineStatus.WAITING);
                    // Data slot 19 carries the energy level at which the generator runs again.
                    int level = generator.containerData().get(19);
                    // Integer division. A capacity of 10000 gives 5000, and 10001 also gives 5000.
                    helper.assertTrue(level == capacity / 2, "the menu gets the restart level, got " + level);

                    // Below half it burns again, without anyone drawing.
                    int belowHalf = capacity / 2 - 100;
                    generator.energyStorage().setEnergy(belowHalf);
                    helper.runAfterDelay(10, () -> {
                        // Nothing draws from the buffer, so any rise above the set value must come
                        // from the generator.
                        helper.assertTrue(generator.energyStorage().getEnergyStored() > belowHalf,
                                "the generator runs again below half");
                        helper.assertTrue(helper.getBlockState(GEN).getValue(MachineBlock.LIT), "a running generator is lit");
                        assertMenuStatus(helper, generator, MachineStatus.RUNNING);
                        helper.succeed();
                    });
                });
            });
        });
    }

    /** A small load draining a nearly full buffer does not wake the generator: it stays dark and WAITING. */
    @ServusGameTest(timeoutTicks = 100)
    public static void smallLoadStillWaits(GameTestHelper helper) {
        CoalGeneratorBlockEntity generator = burningGenerator(helper);
        // A small load draws 5 energy per tick after the first ten ticks.
        helper.onEachTick(() -> {
            // The load starts after tick 10, once setEnergy below has run, so it only drains the
            // nearly full buffer.
            if (helper.getTick() > 10) {
                generator.energyStorage().extractEnergy(5, false);
            }
        });

        helper.runAfterDelay(10, () -> {
            int capacity = generator.energyStorage().getMaxEnergyStored();
            // Five below capacity keeps the buffer far above half. The drain alone must therefore
            // not restart the generator.
            generator.energyStorage().setEnergy(capacity - 5);
            // While the load drains the buffer, the generator adds nothing.
            helper.runAfterDelay(20, () -> {
                // About 20 ticks at 5 per tick drain roughly 100. A buffer still above capacity -
                // 40 would mean the generator had topped it up.
                helper.assertTrue(generator.energyStorage().getEnergyStored() < capacity - 40, "a waiting generator adds nothing while the load drains it");
                helper.assertFalse(helper.getBlockState(GEN).getValue(MachineBlock.LIT), "a waiting generator is dark");
                assertMenuStatus(helper, generator, MachineStatus.WAITING);
                helper.succeed();
            });
        });
    }
}
