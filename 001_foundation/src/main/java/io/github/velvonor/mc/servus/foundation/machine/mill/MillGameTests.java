/*
 * Game tests that build a Mill at a fixed spot in the test structure and check grinding, energy
 * use, which faces take drive, items and power, where a crank may be placed, and hopper-to-chest
 * automation. Helpers place the Mill, an electric motor on its east or a hand crank on its west,
 * and read the Mill's input slot, output slot and gathered work. Crank tests stand in for a held
 * crank by scheduling repeated uses in advance. They time their checks from ticksPerSand, which
 * reads the shipped recipe and the crank's stats. A value read in one scheduled check and compared
 * in a later one is kept in a one-element array that both lambdas capture.
 */
package io.github.velvonor.mc.servus.foundation.machine.mill;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.drive.DriveStats;
import io.github.velvonor.mc.servus.foundation.drive.DriveStatsManager;
import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorBlock;
import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorBlockEntity;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlock;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlockEntity;
import io.github.velvonor.mc.servus.foundation.drive.MotorRate;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineTestSupport;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** Game tests for the Mill and the drives that turn it. */
public final class MillGameTests {

    /**
     * Positions are relative to the test structure: helper setBlock, getBlockState and useBlock
     * take them as they are, but level capability lookups need helper.absolutePos first. The motor
     * sits east of the Mill and the crank west, both on the Mill's sides.
     */
    private static final BlockPos MILL = new BlockPos(5, 2, 5);
    private static final BlockPos MOTOR = MILL.east();
    private static final BlockPos CRANK = MILL.west();

    private MillGameTests() {
    }

    /** Puts a Mill with the given input. */
    private static MillBlockEntity mill(final GameTestHelper helper, final ItemStack input) {
        // Facing north puts the Mill's front, where the tests expect the chute, on the north face,
        // so its back is south and its sides are east and west.
        helper.setBlock(MILL,
                MachineContent.MILL.get().defaultBlockState()
                        .setValue(MachineBlock.FACING, Direction.NORTH));
        final MillBlockEntity be = helper.getBlockEntity(MILL, MillBlockEntity.class);
        // Slot 0 is the input and slot 1 the output; passing ItemStack.EMPTY leaves the Mill with
        // nothing to grind.
        be.inventory().setStackInSlot(0, input);
        return be;
    }

    /** Puts a Motor on the Mill's east side with the given energy. */
    private static ElectricMotorBlockEntity motor(final GameTestHelper helper, final int energy) {
        // Facing west points the motor at the Mill, which leaves its back on the east, the only
        // face motorTakesEnergyOnlyFromTheBack expects to accept power.
        helper.setBlock(MOTOR,
                MachineContent.ELECTRIC_MOTOR.get().defaultBlockState()
                        .setValue(MachineBlock.FACING, Direction.WEST));
        final ElectricMotorBlockEntity be =
                helper.getBlockEntity(MOTOR, ElectricMotorBlockEntity.class);
        // Sets the stored energy directly instead of charging it; 0 gives a motor with no power at
        // all.
        be.energyStorage().setEnergy(energy);
        return be;
    }

    /** Puts a Hand Crank on the Mill's west side, facing away from it. */
    private static void crank(final GameTestHelper helper) {
        // Facing west is facing away from the Mill, the way a crank placed on the Mill's west side
        // ends up in crankNeedsADrivenBlock.
        helper.setBlock(CRANK,
                MachineContent.HAND_CRANK.get().defaultBlockState()
                        .setValue(HandCrankBlock.FACING, Direction.WEST));
    }

    private static ItemStack output(final MillBlockEntity be) {
        return be.inventory().getStackInSlot(1);
    }

    private static ItemStack input(final MillBlockEntity be) {
        return be.inventory().getStackInSlot(0);
    }

    /**
     * The first container data value, which the tests treat as the work gathered so far toward the
     * current item.
     */
    private static int work(final MillBlockEntity be) {
        return be.containerData().get(0);
    }

    /** A player that records the exhaustion turning costs. */
    private static final class TiringPlayer extends Player {
        private float exhaustion;

        private TiringPlayer(final GameTestHelper helper) {
            // Each instance gets a fresh random UUID.
            super(helper.getLevel(), new GameProfile(UUID.randomUUID(), "cranker"));
        }

        /**
         * Always reports survival mode, whatever the level's own settings.
         */
        public GameType gameMode() {
            return GameType.SURVIVAL;
        }

        @Override
        public void causeFoodExhaustion(final float amount) {
            // The amount is added before the normal handling runs, so the record keeps every
            // charge the game makes.
            this.exhaustion += amount;
            super.causeFoodExhaustion(amount);
        }
    }

    /** Ticks the crank needs to grind one Sand, rounded to whole turns. */
    private static int ticksPerSand(final GameTestHelper helper) {
        // Takes the work from the first milling recipe for one Gravel; orElseThrow fails the test
        // outright if no recipe matches.
        final int work = ServusRecipes
                .first(helper.getLevel(), MachineContent.MILLING.get(),
                        new SingleRecipeInput(new ItemStack(Items.GRAVEL)))
                .orElseThrow().value().work();
        // Work per turn comes from the drive stats keyed by the crank's ID, with
        // DriveStats.HAND_CRANK passed as the second argument.
        final int perTurn = DriveStatsManager.INSTANCE
                .get(HandCrankBlockEntity.ID, DriveStats.HAND_CRANK).workPerTurn();
        // Ceiling division gives whole turns, and each turn is counted as 16 ticks. For example,
        // work 100 and 30 per turn give (100 + 29) / 30 = 4 turns, so 64 ticks.
        return (work + perTurn - 1) / perTurn * 16;
    }

    /** Uses the crank again and again: the way holding it looks to the game. */
    private static void holdCrank(final GameTestHelper helper, final Player player, final int ticks) {
        // Schedules a use on ticks 1, 5, 9 and so on, every 4 ticks while the tick is at most the
        // given count. For 20 ticks that means uses on 1, 5, 9, 13 and 17, so the last one comes
        // at 17.
        for (int tick = 1; tick <= ticks; tick += 4) {
            // All uses are scheduled up front; each runs later on the tick it was scheduled for.
            helper.runAfterDelay(tick, () -> helper.useBlock(CRANK, player));
        }
    }

    /**
     * Reads a boolean block state property at a relative position, such as the crank's TURNING or
     * the Mill's LIT.
     */
    private static boolean turning(final GameTestHelper helper, final BlockPos pos,
                                   final BooleanProperty property) {
        return helper.getBlockState(pos).getValue(property);
    }

    /** A motor grinds Gravel into Sand. */
    @ServusGameTest(timeoutTicks = 200)
    public static void motorGrindsGravelToSand(final GameTestHelper helper) {
        // A single Gravel, so a single Sand is expected.
        final MillBlockEntity mill = mill(helper, new ItemStack(Items.GRAVEL));
        motor(helper, 8000);

        // succeedWhen polls the check until both hold, and the test fails if that has not happened
        // within the 200-tick timeout.
        helper.succeedWhen(() -> {
            helper.assertTrue(input(mill).isEmpty(), "the Gravel is used up");
            helper.assertTrue(output(mill).is(Items.SAND) && output(mill).getCount() == 1,
                    "one Sand is in the output");
        });
    }

    /** Without its Drive, the Mill draws nothing and grinds nothing. */
    @ServusGameTest(timeoutTicks = 200)
    public static void millWithoutDriveDoesNothing(final GameTestHelper helper) {
        final MillBlockEntity mill = mill(helper, new ItemStack(Items.GRAVEL));

        // With no drive attached, checks after 100 ticks that the input is untouched, no work was
        // gathered and the Mill is not lit.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(input(mill).is(Items.GRAVEL) && input(mill).getCount() == 1,
                    "the Gravel is still there");
            helper.assertTrue(output(mill).isEmpty(), "nothing was ground");
            helper.assertTrue(work(mill) == 0, "no work was collected");
            helper.assertTrue(!helper.getBlockState(MILL).getValue(MachineBlock.LIT),
                    "the Mill does not work");
            helper.succeed();
        });
    }

    /** A Motor without power grinds nothing. */
    @ServusGameTest(timeoutTicks = 200)
    public static void motorWithoutPowerDoesNothing(final GameTestHelper helper) {
        final MillBlockEntity mill = mill(helper, new ItemStack(Items.GRAVEL));
        // A motor placed with 0 energy; here the motor's own LIT flag is checked as well as the
        // Mill.
        motor(helper, 0);

        helper.runAfterDelay(100, () -> {
            helper.assertTrue(input(mill).getCount() == 1 && output(mill).isEmpty(),
                    "nothing was ground");
            helper.assertTrue(work(mill) == 0, "no work was collected");
            helper.assertTrue(!helper.getBlockState(MOTOR).getValue(MachineBlock.LIT),
                    "the motor does not run");
            helper.succeed();
        });
    }

    /** An idle motor spends no power. */
    @ServusGameTest(timeoutTicks = 100)
    public static void idleMotorKeepsItsEnergy(final GameTestHelper helper) {
        // An empty Mill gives the motor nothing to grind.
        mill(helper, ItemStack.EMPTY);
        final ElectricMotorBlockEntity motor = motor(helper, 8000);

        helper.runAfterDelay(40, () -> {
            // The stored energy must still be exactly the starting 8000 after 40 ticks.
            helper.assertTrue(motor.energyStorage().getEnergyStored() == 8000,
                    "an idle motor spends nothing");
            helper.assertTrue(!helper.getBlockState(MOTOR).getValue(MachineBlock.LIT),
                    "the motor stands");
            helper.succeed();
        });
    }

    /** An upgrade doubles work and energy per tick, and they scale together. */
    @ServusGameTest(timeoutTicks = 100)
    public static void speedUpgradeDoublesWorkAndEnergy(final GameTestHelper helper) {
        // 64 Gravel keeps the Mill busy for the whole 10-tick window, so the motor works
        // throughout.
        mill(helper, new ItemStack(Items.GRAVEL, 64));
        final ElectricMotorBlockEntity motor = motor(helper, 8000);
        // The base rate is read before the upgrade goes in; rate() is called again after slot 0 is
        // filled to get the upgraded one.
        final MotorRate base = motor.rate();

        motor.upgrades().setStackInSlot(0,
                new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()));
        final MotorRate upgraded = motor.rate();
        helper.assertTrue(upgraded.workPerTick() == 2 * base.workPerTick(),
                "work per tick doubles");
        helper.assertTrue(upgraded.energyPerTick() == 2 * base.energyPerTick(),
                "energy per tick doubles");

        helper.runAfterDelay(10, () -> {
            final int spent = 8000 - motor.energyStorage().getEnergyStored();
            // Energy spent must be a whole multiple of the upgraded rate. For example, with an
            // upgraded rate of 40 per tick, 7 working ticks spend 280, while a tick at the base
            // rate would leave a remainder.
            helper.assertTrue(spent > 0 && spent % upgraded.energyPerTick() == 0,
                    "every working tick costs the upgraded rate, spent " + spent);
            helper.succeed();
        });
    }

    /** The motor takes power only through its back face. */
    @ServusGameTest(timeoutTicks = 20)
    public static void motorTakesEnergyOnlyFromTheBack(final GameTestHelper helper) {
        motor(helper, 0);
        // Capability lookups on the level take world coordinates, so the relative position is
        // converted first.
        final BlockPos motor = helper.absolutePos(MOTOR);

        // East is the motor's back, because it faces west toward the Mill.
        helper.assertTrue(helper.getLevel().getCapability(
                        Capabilities.Energy.BLOCK, motor, Direction.EAST) != null,
                "the back takes power");
        // These are the other five faces, and none may offer an energy handler.
        for (final Direction side : new Direction[]{Direction.WEST, Direction.NORTH, Direction.SOUTH,
                Direction.UP, Direction.DOWN}) {
            helper.assertTrue(helper.getLevel().getCapability(
                            Capabilities.Energy.BLOCK, motor, side) == null,
                    "no power through " + side);
        }
        helper.succeed();
    }

    /** A Mill takes drive through its back and sides, never through the top, bottom or front. */
    @ServusGameTest(timeoutTicks = 20)
    public static void driveOnlyOnBackAndSides(final GameTestHelper helper) {
        mill(helper, ItemStack.EMPTY);
        final BlockPos mill = helper.absolutePos(MILL);

        // With the Mill facing north, south is its back and east and west its sides.
        for (final Direction side : new Direction[]{Direction.EAST, Direction.WEST, Direction.SOUTH}) {
            helper.assertTrue(helper.getLevel().getCapability(
                            ServusFoundationCapabilities.DRIVE, mill, side) != null,
                    "drive through " + side);
        }
        // Drive must be refused on the north front, the top and the bottom.
        for (final Direction side : new Direction[]{Direction.NORTH, Direction.UP, Direction.DOWN}) {
            helper.assertTrue(helper.getLevel().getCapability(
                            ServusFoundationCapabilities.DRIVE, mill, side) == null,
                    "no drive through " + side);
        }
        helper.succeed();
    }

    /** Turning the crank grinds Gravel into Sand, and tires its turner. */
    @ServusGameTest(timeoutTicks = 300)
    public static void crankTurnsGrindAndTire(final GameTestHelper helper) {
        final MillBlockEntity mill = mill(helper, new ItemStack(Items.GRAVEL));
        crank(helper);
        final TiringPlayer player = new TiringPlayer(helper);

        final int ticks = ticksPerSand(helper);
        // The crank is held 48 ticks past the expected finish, so it keeps being used after the
        // Gravel is gone.
        holdCrank(helper, player, ticks + 48);
        // One turn, 16 ticks, before the expected finish, the output must still be empty even
        // though work has been gathered and the player is already tired.
        helper.runAfterDelay(ticks - 16, () -> {
            helper.assertTrue(output(mill).isEmpty(), "one turn short, nothing is ground yet");
            helper.assertTrue(work(mill) > 0, "the held crank gave work");
            helper.assertTrue(player.exhaustion > 0.0F, "turning tires the player");
        });
        // One-element array so the exhaustion read in one scheduled check can be compared in a
        // later one.
        final float[] tired = new float[1];
        // Half a turn past the expected finish, the Sand must be in the output.
        helper.runAfterDelay(ticks + 8, () -> {
            helper.assertTrue(output(mill).is(Items.SAND), "the last turn grinds the Sand");
            tired[0] = player.exhaustion;
        });
        // Checked after the crank's final use is scheduled, the exhaustion must equal the value
        // recorded once the Sand appeared, since turning an empty Mill costs nothing.
        helper.runAfterDelay(ticks + 48, () -> {
            helper.assertTrue(player.exhaustion == tired[0],
                    "turning an empty Mill costs nothing");
            helper.succeed();
        });
    }

    /** Let go, the crank stops, and its Mill with it. */
    @ServusGameTest(timeoutTicks = 100)
    public static void crankStopsWhenLetGo(final GameTestHelper helper) {
        final MillBlockEntity mill = mill(helper, new ItemStack(Items.GRAVEL, 64));
        crank(helper);
        final TiringPlayer player = new TiringPlayer(helper);

        // Uses on ticks 1, 5, 9, 13 and 17, then stops.
        holdCrank(helper, player, 20);
        // Tick 10 falls between uses, yet both the crank and the Mill must show as turning.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(turning(helper, CRANK, HandCrankBlock.TURNING), "the held crank turns");
            helper.assertTrue(turning(helper, MILL, MachineBlock.LIT), "the Mill turns with it");
        });
        final int[] work = new int[1];
        // Thirteen ticks after the final use on 17, both the crank and the Mill must have stopped.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(!turning(helper, CRANK, HandCrankBlock.TURNING), "let go, the crank stops");
            helper.assertTrue(!turning(helper, MILL, MachineBlock.LIT), "and the Mill with it");
            // Keeps the work gathered so far, which the check at tick 60 compares against.
            work[0] = work(mill);
            helper.assertTrue(work[0] > 0, "the held crank gave work");
        });
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(work(mill) == work[0],
                    "no work after letting go, " + work(mill) + " vs " + work[0]);
            helper.succeed();
        });
    }

    /** The crank turns an empty Mill too, without tiring anyone. */
    @ServusGameTest(timeoutTicks = 100)
    public static void crankTurnsAnEmptyMill(final GameTestHelper helper) {
        mill(helper, ItemStack.EMPTY);
        crank(helper);
        final TiringPlayer player = new TiringPlayer(helper);

        // Uses run through tick 37, so the crank is still held at the check on tick 30.
        holdCrank(helper, player, 40);
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(turning(helper, CRANK, HandCrankBlock.TURNING), "the crank turns");
            helper.assertTrue(turning(helper, MILL, MachineBlock.LIT), "the empty Mill's wheel turns along");
            helper.assertTrue(player.exhaustion == 0.0F, "turning an empty Mill costs nothing");
            helper.succeed();
        });
    }

    /** A Hand Crank can only be placed on a block it drives. */
    @ServusGameTest(timeoutTicks = 20)
    public static void crankNeedsADrivenBlock(final GameTestHelper helper) {
        mill(helper, ItemStack.EMPTY);

        // On a block with no drive and on a Mill's top, no crank is placed.
        final BlockPos stone = new BlockPos(2, 2, 2);
        // The stone is placed away from the Mill, so its east neighbour touches nothing the crank
        // could drive.
        helper.setBlock(stone, Blocks.STONE.defaultBlockState());
        // A mock survival player, so a successful placement would use up the item stack.
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        final ItemStack onStone = new ItemStack(MachineContent.HAND_CRANK_ITEM.get());
        GameTestSteps.useOn(helper, player, onStone, stone, Direction.EAST);
        // A count still at 1 shows the item was not used up, and air shows no block was placed.
        helper.assertTrue(helper.getBlockState(stone.east()).isAir() && onStone.getCount() == 1,
                "no crank on stone");

        final ItemStack onTop = new ItemStack(MachineContent.HAND_CRANK_ITEM.get());
        GameTestSteps.useOn(helper, player, onTop, MILL, Direction.UP);
        helper.assertTrue(helper.getBlockState(MILL.above()).isAir() && onTop.getCount() == 1,
                "no crank on the Mill's top");

        // On the Mill's west side the crank is placed, facing away from the Mill.
        final ItemStack onSide = new ItemStack(MachineContent.HAND_CRANK_ITEM.get());
        // Using the item on the Mill's west face places the crank at MILL.west(), which is CRANK.
        GameTestSteps.useOn(helper, player, onSide, MILL, Direction.WEST);
        final BlockState placed = helper.getBlockState(CRANK);
        helper.assertTrue(placed.is(MachineContent.HAND_CRANK.get())
                        && placed.getValue(HandCrankBlock.FACING) == Direction.WEST,
                "a crank on the Mill's side, facing away from it");
        helper.succeed();
    }

    /** A crank left on its Mill drops as an item when the block goes. */
    @ServusGameTest(timeoutTicks = 40)
    public static void crankDropsWhenTheMillGoes(final GameTestHelper helper) {
        mill(helper, ItemStack.EMPTY);
        crank(helper);

        // Removing the Mill takes away the block the crank was placed on.
        helper.setBlock(MILL, Blocks.AIR.defaultBlockState());
        helper.succeedWhen(() -> {
            helper.assertTrue(helper.getBlockState(CRANK).isAir(), "the crank is gone");
            // The check counts Hand Crank items among the drops GameTestSteps.drops finds for the
            // crank's position, and exactly one must be there.
            helper.assertTrue(
                    MachineTestSupport.count(GameTestSteps.drops(helper, CRANK, 2),
                            MachineContent.HAND_CRANK_ITEM.get()) == 1,
                    "the crank dropped as an item");
        });
    }

    /** A hopper above and a chest in front: the Mill's chute is automated. */
    @ServusGameTest(timeoutTicks = 300)
    public static void hopperAboveChestInFront(final GameTestHelper helper) {
        // The Mill starts empty, so all of its input must arrive from the hopper.
        mill(helper, ItemStack.EMPTY);
        motor(helper, 8000);

        // A hopper facing down feeds into the block below it, which is the Mill's top.
        helper.setBlock(MILL.above(),
                Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        final HopperBlockEntity hopper =
                helper.getBlockEntity(MILL.above(), HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.GRAVEL, 2));

        final BlockPos front = MILL.north();
        // The chest sits on the north face, which is the Mill's chute side.
        helper.setBlock(front,
                Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH));
        final ChestBlockEntity chest = helper.getBlockEntity(front, ChestBlockEntity.class);

        helper.succeedWhen(() -> {
            int sand = 0;
            // The Sand is summed across every chest slot, so it passes however the chest stores
            // it, and exactly 2 are needed.
            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                final ItemStack stack = chest.getItem(slot);
                if (stack.is(Items.SAND)) {
                    sand += stack.getCount();
                }
            }
            helper.assertTrue(sand == 2, "both Sand went through the chute into the chest, now " + sand);
        });
    }

    /** The Mill's chute side only takes out. */
    @ServusGameTest(timeoutTicks = 20)
    public static void chuteRefusesInput(final GameTestHelper helper) {
        mill(helper, ItemStack.EMPTY);

        // The item handler on the north face, the chute side, is wrapped as an ItemView.
        final ItemView chute = ItemView.of(helper.getLevel().getCapability(
                Capabilities.Item.BLOCK, helper.absolutePos(MILL), Direction.NORTH));
        helper.assertTrue(chute != null, "the chute side offers the output");

        // Passing false makes this a real insert, not a simulation; the returned stack is what was
        // left over, so a count of 1 means the Gravel was refused.
        final ItemStack left = chute.insertItem(new ItemStack(Items.GRAVEL), false);
        helper.assertTrue(left.getCount() == 1, "nothing goes in through the chute");
        helper.succeed();
    }

    /** The Mill's top takes Gravel and nothing else. */
    @ServusGameTest(timeoutTicks = 20)
    public static void millRefusesOtherItems(final GameTestHelper helper) {
        final MillBlockEntity mill = mill(helper, ItemStack.EMPTY);

        final ItemView top = ItemView.of(helper.getLevel().getCapability(
                Capabilities.Item.BLOCK, helper.absolutePos(MILL), Direction.UP));

        // The returned stack is the leftover: Cobblestone comes back whole.
        final ItemStack refused = top.insertItem(new ItemStack(Items.COBBLESTONE), false);
        helper.assertTrue(refused.getCount() == 1, "Cobblestone is refused");

        // Gravel must be fully taken, and the check below confirms that it landed in input slot 0.
        final ItemStack taken = top.insertItem(new ItemStack(Items.GRAVEL), false);
        helper.assertTrue(taken.isEmpty(), "Gravel goes in through the top");
        helper.assertTrue(input(mill).is(Items.GRAVEL), "into the input slot");
        helper.succeed();
    }

    /** The Gravel-to-Sand recipe ships with the mod. */
    @ServusGameTest(timeoutTicks = 20)
    public static void millingRecipeShipped(final GameTestHelper helper) {
        // Uses the same lookup as ticksPerSand, so a failure here also explains a failure there.
        final Optional<RecipeHolder<MillingRecipe>> recipe = ServusRecipes.first(helper.getLevel(),
                MachineContent.MILLING.get(), new SingleRecipeInput(new ItemStack(Items.GRAVEL)));
        helper.assertTrue(recipe.isPresent(), "Gravel has a milling recipe");
        final MillingRecipe milling = recipe.get().value();
        helper.assertTrue(milling.result().is(Items.SAND) && milling.result().getCount() == 1,
                "one Sand");
        // Positive work matters to ticksPerSand: with zero work its ceiling division would give
        // zero turns.
        helper.assertTrue(milling.input().count() == 1 && milling.work() > 0,
                "from one Gravel for some work");
        helper.succeed();
    }
}
