/*
 * Game tests that build small scenes and check how the two-block pumps behave: pumping water from
 * a pond into their buffer and out to neighbours, burning or holding fuel, taking energy, and
 * exposing fluid, item and energy capabilities only on certain faces of the lower half. Shared
 * helpers lay a 4×4 stone shelf with up to four water sources under the fixed PUMP spot. They
 * place both halves directly, with the lower half facing north, and read the buffer, stubs and
 * capabilities back in absolute world coordinates. Timed tests chain runAfterDelay callbacks so
 * each check sees the state a set number of ticks after the one before. Placement, breaking,
 * piston and GUI tests use the separate ENGINE spot, away from the pond.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineStatus;
import io.github.velvonor.mc.servus.foundation.machine.MachineTestSupport;
import io.github.velvonor.mc.servus.foundation.machine.PoweredMachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorGameTests;
import io.github.velvonor.mc.servus.foundation.machine.menu.ElectricPumpMenu;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.EnergyView;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

/** Game tests for the Burner Pump and the Electric Pump. */
public final class PumpGameTests {
    /** The pump sits right above the pond. */
    private static final BlockPos PUMP = new BlockPos(3, 2, 3);

    /** A spot away from the pond for the placement and breaking tests. */
    private static final BlockPos ENGINE = new BlockPos(6, 2, 6);

    /**
     * Only static tests and helpers live here, so the private constructor keeps the class from
     * being instantiated.
     */
    private PumpGameTests() {
    }

    /**
     * A 4×4 stone shelf with {@code sources} water blocks under the pump: one means no
     * infinite source, the full four make one.
     */
    private static void pool(GameTestHelper helper, int sources) {
        // The shelf spans x and z from 2 to 5 at y = 1, one layer under PUMP at (3, 2, 3). The
        // pond blocks at x and z 3 to 4 are set over it afterwards, so the shelf's outer ring
        // walls the water in on every side.
        for (int x = 2; x <= 5; x++) {
            for (int z = 2; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
            }
        }
        // sources must lie between 0 and 4, because poolBlocks() has four entries and a larger
        // count would index past them. With 1, only (3, 1, 3) directly under the pump is water;
        // with 4, the whole 2×2 pond from (3, 1, 3) to (4, 1, 4) is.
        for (int i = 0; i < sources; i++) {
            helper.setBlock(poolBlocks()[i], Blocks.WATER.defaultBlockState());
        }
    }

    /** The pond positions, filled in this order. */
    private static BlockPos[] poolBlocks() {
        // Index 0 is the block directly under the pump, so pool(helper, 1) and the drain test both
        // leave exactly that block as the lone source. The other three entries complete the square
        // toward east and south.
        BlockPos below = PUMP.below();
        return new BlockPos[] {below, below.east(), below.south(), below.south().east()};
    }

    /** All four pond blocks are still water sources. */
    private static boolean poolIntact(GameTestHelper helper) {
        for (BlockPos pos : poolBlocks()) {
            // getLevel() works in world coordinates, so each relative pond position is converted
            // with absolutePos first. The check needs both a source state and the water tag, so
            // flowing water or a source of another fluid fails it.
            FluidState fluid = helper.getLevel().getFluidState(helper.absolutePos(pos));
            if (!fluid.isSource() || !fluid.is(FluidTags.WATER)) {
                return false;
            }
        }
        return true;
    }

    /** The pump's fluid capability on a side. */
    private static FluidView pumpFluid(GameTestHelper helper, Direction side) {
        // The capability lookup also takes absolute coordinates. The tests read a null FluidView
        // as the side exposing no fluid handler at all.
        return FluidView.of(helper.getLevel()
                .getCapability(Capabilities.Fluid.BLOCK, helper.absolutePos(PUMP), side));
    }

    /** Millibuckets of water in the pump's buffer. */
    private static int buffered(GameTestHelper helper) {
        // The cast assumes a pump machine stands at PUMP and throws ClassCastException otherwise.
        // The amount comes from the internal tank, so it counts water whichever sides are open.
        PumpMachine pump = (PumpMachine) helper.getBlockEntity(PUMP, BlockEntity.class);
        return pump.pump().tank().getFluidAmount();
    }

    /** A Burner Pump on the pond with {@code coal} in its fuel slot. */
    private static void burnerPump(GameTestHelper helper, int coal) {
        placeBurnerPump(helper, PUMP);
        MachineBlockEntity pump = helper.getBlockEntity(PUMP, MachineBlockEntity.class);
        // Slot 0 is the fuel slot. A count of 0 gives an empty stack, which the side and stub
        // tests use for a pump that has nothing to burn.
        pump.inventory().setStackInSlot(0, new ItemStack(Items.COAL, coal));
    }

    /** Places a Burner Pump, both halves, facing north. */
    static void placeBurnerPump(GameTestHelper helper, BlockPos pos) {
        placeBeamPump(helper, pos, MachineContent.BURNER_PUMP.get());
    }

    /** Places an Electric Pump, both halves, exactly like the Burner Pump. */
    public static void placeElectricPump(GameTestHelper helper, BlockPos pos) {
        placeBeamPump(helper, pos, MachineContent.ELECTRIC_PUMP.get());
    }

    private static void placeBeamPump(GameTestHelper helper, BlockPos pos, BeamPumpBlock block) {
        // Both halves are set directly with helper.setBlock, so no item placement and no room
        // check run here. The lower half faces north, which is why the tests treat NORTH as the
        // closed front.
        BlockState lower = block.defaultBlockState().setValue(MachineBlock.FACING, Direction.NORTH);
        helper.setBlock(pos, lower);
        // The upper state is derived from the already-built lower state, so both halves carry the
        // same facing, as the item-placement tests also require.
        helper.setBlock(pos.above(), block.upperOf(lower));
    }

    private static boolean cauldronFull(GameTestHelper helper, BlockPos pos) {
        BlockState state = helper.getBlockState(pos);
        // The block check runs first. An empty cauldron is a different block without the LEVEL
        // property, and the short-circuit keeps getValue from reading a property the state lacks.
        return state.is(Blocks.WATER_CAULDRON)
                && state.getValue(LayeredCauldronBlock.LEVEL) == LayeredCauldronBlock.MAX_FILL_LEVEL;
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void burnerPumpFillsAdjacentCauldron(GameTestHelper helper) {
        pool(helper, 4);
        burnerPump(helper, 4);
        // The cauldron goes west of the pump, on a side rather than on the north front, which the
        // other tests show carries no water.
        BlockPos cauldron = PUMP.west();
        helper.setBlock(cauldron, Blocks.CAULDRON.defaultBlockState());

        // succeedWhen reruns the block every tick until all three checks pass together or the
        // 300-tick timeout fails the test. The buffer check therefore passes only once the pump
        // has pumped again after topping up the cauldron.
        helper.succeedWhen(() -> {
            helper.assertTrue(cauldronFull(helper, cauldron), "the cauldron should fill with water");
            FluidView east = pumpFluid(helper, Direction.EAST);
            helper.assertTrue(east != null && east.getFluidInTank(0).is(Fluids.WATER)
                    && east.getFluidInTank(0).getAmount() > 0,
                    "the pump buffer should hold water again after filling the cauldron");
            helper.assertTrue(poolIntact(helper), "the pond must stay unchanged");
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void pumpOnLoneSourceBurnsNoFuel(GameTestHelper helper) {
        // One source under the pump and one coal. The pump must find the source is not infinite
        // before lighting anything, so after 60 ticks the single coal is still in slot 0, nothing
        // burns and the buffer is empty.
        pool(helper, 1);
        burnerPump(helper, 1);

        helper.runAfterDelay(60, () -> {
            BurnerPumpBlockEntity pump =
                    helper.getBlockEntity(PUMP, BurnerPumpBlockEntity.class);
            helper.assertTrue(pump.inventory().getStackInSlot(0).getCount() == 1, "the coal must stay");
            helper.assertTrue(!pump.isBurning(), "nothing burns");
            helper.assertTrue(buffered(helper) == 0, "no water from a lone source, got " + buffered(helper));
            helper.assertTrue(!pump.pump().sourceValid(), "a lone source is not infinite");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 120)
    public static void fullTankKeepsTheBurn(GameTestHelper helper) {
        pool(helper, 4);
        // Two coals: by tick 10 one is burning, which leaves one in slot 0 for the count check at
        // the end.
        burnerPump(helper, 2);
        BurnerPumpBlockEntity pump = helper.getBlockEntity(PUMP, BurnerPumpBlockEntity.class);

        helper.runAfterDelay(10, () -> {
            helper.assertTrue(pump.isBurning(), "the pump burns its coal");
            // Fill the buffer; with no drain and no neighbour the pump idles WAITING while the
            // burn is banked.
            pump.pump().tank().fill(new FluidStack(Fluids.WATER, 4000), false);

            // Checks run at ticks 10, 40 and 80 after the start, inside the 120-tick timeout. The
            // 4000 mB poured in matches the amount the electric test treats as a full buffer, so
            // the pump has no room left to pump into.
            helper.runAfterDelay(30, () -> {
                // burnTime is sampled after the pump has settled and compared 40 ticks later.
                // Equal values show the remaining burn is held, neither spent nor restarted.
                int banked = pump.burnTime();
                helper.assertTrue(banked > 0, "a burn is banked");
                helper.runAfterDelay(40, () -> {
                    // A banked fire keeps its time and lights no new coal.
                    helper.assertTrue(pump.burnTime() == banked,
                            "the banked burn keeps its time, " + banked + " then " + pump.burnTime());
                    helper.assertFalse(pump.isBurning(), "a banked fire is not lit");
                    helper.assertFalse(helper.getBlockState(PUMP).getValue(MachineBlock.LIT), "the pump is dark");
                    helper.assertTrue(pump.inventory().getStackInSlot(0).getCount() == 1, "no new coal is lit");
                    // Slot 6 of the menu data is compared with the WAITING ordinal, so reordering
                    // the MachineStatus constants changes what this check reads.
                    helper.assertTrue(pump.containerData().get(6) == MachineStatus.WAITING.ordinal(),
                            "the menu shows the pump waiting");
                    // The menu reports the level below which the pump restarts.
                    helper.assertTrue(pump.containerData().get(19) == 2000, "the pump restarts below 2000 mB");
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void pumpStopsWhenSourceIsDrained(GameTestHelper helper) {
        pool(helper, 4);
        burnerPump(helper, 4);

        helper.runAfterDelay(50, () -> {
            helper.assertTrue(buffered(helper) > 0, "the pump should have pumped on the pond");

            BlockPos[] pool = poolBlocks();
            // The loop starts at 1, so poolBlocks()[0], the block under the pump, stays water. The
            // pond shrinks to the lone source that pumpOnLoneSourceBurnsNoFuel shows is not
            // infinite.
            for (int i = 1; i < pool.length; i++) {
                helper.setBlock(pool[i], Blocks.STONE.defaultBlockState());
            }
            // The buffer is sampled at the moment the pond shrinks, so any later rise comes from
            // pumping after that point.
            int atRemoval = buffered(helper);
            helper.runAfterDelay(40, () -> {
                int afterNextCycle = buffered(helper);
                // A cycle already under way may still finish, so up to 250 mB more is tolerated.
                // For example, 1500 at removal allows up to 1750 at tick 90.
                helper.assertTrue(afterNextCycle <= atRemoval + 250,
                        "at most the running cycle finishes, " + atRemoval + " then " + afterNextCycle);
                helper.runAfterDelay(40, () -> {
                    // Forty ticks later the amount must not move at all. The three checks fall at
                    // ticks 50, 90 and 130, inside the 200-tick timeout.
                    helper.assertTrue(buffered(helper) == afterNextCycle,
                            "the pump must have stopped, got " + buffered(helper));
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void pumpSidesAreFixed(GameTestHelper helper) {
        burnerPump(helper, 0);
        MachineBlockEntity pump = helper.getBlockEntity(PUMP, MachineBlockEntity.class);
        // Every RelativeSide value must be locked, so a side added to that enum is checked here
        // too.
        for (RelativeSide side : RelativeSide.values()) {
            helper.assertTrue(pump.sideConfig().isLocked(side), "side " + side + " should be fixed");
        }
        // The value compared is what cycleFace returns for the west face; a locked side must come
        // back as AUTO.
        helper.assertTrue(pump.cycleFace(Direction.WEST) == SideMode.AUTO, "a side stays Auto when cycled");

        ItemView west = ItemView.of(helper.getLevel()
                .getCapability(Capabilities.Item.BLOCK, helper.absolutePos(PUMP), Direction.WEST));
        // If the capability is missing, assertTrue throws here, so insertItem is never called on a
        // null view.
        helper.assertTrue(west != null, "a side takes fuel by automation");
        ItemStack left = west.insertItem(new ItemStack(Items.COAL, 3), false);
        // insertItem returns what it could not take. An empty remainder and a count of 3 in slot 0
        // show that all the coal reached the fuel slot.
        helper.assertTrue(left.isEmpty() && pump.inventory().getStackInSlot(0).getCount() == 3,
                "the coal should go into the fuel slot");
        helper.succeed();
    }

    private static int stub(GameTestHelper helper, IntegerProperty face) {
        // Reads one of the lower half's per-face integer properties. The tests treat 0 as no stub,
        // 1 as thin and 2 as medium.
        return helper.getBlockState(PUMP).getValue(face);
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void pumpStubsFollowNeighbours(GameTestHelper helper) {
        burnerPump(helper, 0);
        // Each neighbour covers one case: a cauldron on a side, a cauldron against the north
        // front, plain stone, and a one-line Item duct to the south.
        helper.setBlock(PUMP.east(), Blocks.CAULDRON.defaultBlockState());
        helper.setBlock(PUMP.north(), Blocks.CAULDRON.defaultBlockState());
        helper.setBlock(PUMP.west(), Blocks.STONE.defaultBlockState());
        GameTestSteps.duct(helper, PUMP.south(), Line.ITEM);

        // Expected stub values are cauldron 2, front 0, stone 0 and one-line duct 1. The south
        // stub then grows to 2 when a second line the pump can use is added.
        helper.assertTrue(stub(helper, PumpBlock.EAST) == 2, "a cauldron to the east gets a medium stub");
        helper.assertTrue(stub(helper, PumpBlock.NORTH) == 0, "the front never gets a stub");
        helper.assertTrue(stub(helper, PumpBlock.WEST) == 0, "stone gets no stub");
        helper.assertTrue(stub(helper, PumpBlock.SOUTH) == 1, "an Item Pipe that brings fuel gets a thin stub");

        // The Burner Pump takes fluid and items only; an Energy line passes through the
        // south duct but never adds a stub of its own.
        UtilityDuctBlockEntity duct = helper.getBlockEntity(PUMP.south(),
                UtilityDuctBlockEntity.class);
        // Adding a line to the existing duct, not placing a new block, must still update the
        // pump's south stub.
        duct.addLine(Line.FLUID);
        helper.assertTrue(stub(helper, PumpBlock.SOUTH) == 2, "a second line grows the stub");
        // The Energy line is the duct's third line, yet the expected value stays 2, because the
        // Burner Pump does not count the Energy line.
        duct.addLine(Line.ENERGY);
        helper.assertTrue(stub(helper, PumpBlock.SOUTH) == 2, "a Burner Pump takes no power, so the stub stays at two lines");

        // Replacing the cauldron with air must clear the east stub, so the stub has to follow
        // neighbour changes after placement.
        helper.setBlock(PUMP.east(), Blocks.AIR.defaultBlockState());
        helper.assertTrue(stub(helper, PumpBlock.EAST) == 0, "removing the cauldron removes the stub");
        // The UP property exists on the state but must stay 0, since the block above the lower
        // half is its own upper half.
        helper.assertTrue(stub(helper, PumpBlock.UP) == 0, "the Burner Pump's top is its upper half, never a stub");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void electricPumpStubForPowerCable(GameTestHelper helper) {
        placeElectricPump(helper, PUMP);

        // A Power Cable on a side gets a thin stub; the front takes no power.
        GameTestSteps.duct(helper, PUMP.east(), Line.ENERGY);
        GameTestSteps.duct(helper, PUMP.north(), Line.ENERGY);
        helper.assertTrue(stub(helper, PumpBlock.EAST) == 1, "a Power Cable on the side gets a thin stub");
        helper.assertTrue(stub(helper, PumpBlock.NORTH) == 0, "the front takes no power and gets no stub");
        // Besides showing no stub, the front must expose no energy capability at all.
        helper.assertTrue(EnergyView.of(helper.getLevel()
                        .getCapability(Capabilities.Energy.BLOCK, helper.absolutePos(PUMP), Direction.NORTH)) == null,
                "no energy through the front");
        helper.assertTrue(stub(helper, PumpBlock.UP) == 0, "the top is the upper half, never a stub");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void pumpRefusesFluidAndClosesFrontAndBottom(GameTestHelper helper) {
        burnerPump(helper, 0);

        // A side offers the buffer to pipes but accepts nothing back.
        FluidView side = pumpFluid(helper, Direction.EAST);
        helper.assertTrue(side != null, "a side is Auto and offers the buffer");
        // fill returns how much it accepted. A result of 0 for a 1000 mB offer, followed by an
        // empty buffer, shows that the side only lets water out.
        helper.assertTrue(side.fill(new FluidStack(Fluids.WATER, 1000), false) == 0,
                "a pump accepts nothing");
        helper.assertTrue(buffered(helper) == 0, "the buffer stays empty");

        // The bottom is Off and cannot be cycled.
        MachineBlockEntity pump = helper.getBlockEntity(PUMP, MachineBlockEntity.class);
        // DOWN starts DISABLED, and cycling must return DISABLED again, so the bottom cannot be
        // opened.
        helper.assertTrue(pump.sideMode(Direction.DOWN) == SideMode.DISABLED, "the bottom starts Off");
        helper.assertTrue(pump.cycleFace(Direction.DOWN) == SideMode.DISABLED, "the bottom cannot be cycled");
        // With the bottom disabled, no fluid handler may be offered on it either.
        helper.assertTrue(pumpFluid(helper, Direction.DOWN) == null, "no water through the bottom");

        // The front carries no water at all.
        helper.assertTrue(pumpFluid(helper, Direction.NORTH) == null, "no water through the front");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void electricPumpIdlesWithoutEnergy(GameTestHelper helper) {
        // A full infinite pond but no energy source, so only the missing power can keep the
        // electric pump idle.
        pool(helper, 4);
        placeElectricPump(helper, PUMP);

        helper.runAfterDelay(60, () -> {
            PoweredMachineBlockEntity pump =
                    helper.getBlockEntity(PUMP, PoweredMachineBlockEntity.class);
            // Sixty ticks in, nothing may have been pumped.
            helper.assertTrue(buffered(helper) == 0, "no water without energy");

            // 8000 is pushed straight into the energy storage with no generator involved. Thirty
            // ticks later at least 500 mB must have been pumped.
            pump.energyStorage().receiveEnergy(8000, false);
            helper.runAfterDelay(30, () -> {
                helper.assertTrue(buffered(helper) >= 500,
                        "energy should start the pump, got " + buffered(helper));
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void electricPumpFillsBufferThenPauses(GameTestHelper helper) {
        pool(helper, 4);
        placeElectricPump(helper, PUMP);
        PoweredMachineBlockEntity pump =
                helper.getBlockEntity(PUMP, PoweredMachineBlockEntity.class);
        // Energy is given before any tick runs, so the pump can start at once. By tick 200 the
        // buffer must read exactly 4000 mB, the amount the tests treat as full.
        pump.energyStorage().receiveEnergy(8000, false);

        helper.runAfterDelay(200, () -> {
            helper.assertTrue(buffered(helper) == 4000,
                    "the buffer should be full, got " + buffered(helper));
            // Energy is sampled once the buffer is full and must be unchanged 20 ticks later, so a
            // full pump must not draw power while it waits.
            int energy = pump.energyStorage().getEnergyStored();
            helper.runAfterDelay(20, () -> {
                helper.assertTrue(pump.energyStorage().getEnergyStored() == energy,
                        "a full pump spends no energy");
                // Pumping 4000 mB from the four-source pond must still leave every source in
                // place.
                helper.assertTrue(poolIntact(helper), "the pond must stay unchanged");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void generatorPowersAdjacentPump(GameTestHelper helper) {
        // The pump sits at y = 1, not at PUMP, and no pond is laid, so only energy transfer is
        // checked. The generator goes one block east, against a side of the north-facing pump.
        BlockPos pump = new BlockPos(3, 1, 3);
        placeElectricPump(helper, pump);
        BlockPos generator = pump.east();
        CoalGeneratorGameTests.place(helper, generator, Direction.NORTH);
        MachineBlockEntity burner = helper.getBlockEntity(generator, MachineBlockEntity.class);
        // Four coal in the generator's slot 0 give it fuel to burn.
        burner.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 4));

        // succeedWhen polls each tick until the pump's storage is above zero or 100 ticks pass.
        helper.succeedWhen(() -> {
            PoweredMachineBlockEntity powered =
                    helper.getBlockEntity(pump, PoweredMachineBlockEntity.class);
            helper.assertTrue(powered.energyStorage().getEnergyStored() > 0,
                    "the pump should receive energy from the generator");
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void energyStaysOnItsChannel(GameTestHelper helper) {
        // A power line along z, with a generator and a pump beside it at z = 1 and z = 3.
        for (int z = 1; z <= 4; z++) {
            // The ducts run from (7, 2, 1) to (7, 2, 4). Generator A at x = 6 and pump A at x = 8
            // flank the duct at z = 1; generator B and pump B flank the duct at z = 3.
            GameTestSteps.duct(helper, new BlockPos(7, 2, z), Line.ENERGY);
        }
        BlockPos generatorA = new BlockPos(6, 2, 1);
        BlockPos pumpA = new BlockPos(8, 2, 1);
        BlockPos generatorB = new BlockPos(6, 2, 3);
        BlockPos pumpB = new BlockPos(8, 2, 3);
        CoalGeneratorGameTests.place(helper, generatorA, Direction.NORTH);
        MachineBlockEntity fuelled = helper.getBlockEntity(generatorA, MachineBlockEntity.class);
        // Only generator A gets coal, 64 of it. Generator B stays unfuelled, so any energy in pump
        // B could only come from A along the line.
        fuelled.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 64));
        CoalGeneratorGameTests.place(helper, generatorB, Direction.NORTH);
        placeElectricPump(helper, pumpA);
        placeElectricPump(helper, pumpB);

        // Everything starts on Default, then the duct's arms to generator B and pump B move to
        // their own channel.
        UtilityDuctBlockEntity ductB =
                helper.getBlockEntity(new BlockPos(7, 2, 3), UtilityDuctBlockEntity.class);
        // The channel is looked up or made by the name "Pump B", and its id is applied to both
        // arms below.
        int power = GameTestSteps.channel(helper, "Pump B");
        // WEST faces generator B at x = 6 and EAST faces pump B at x = 8, so both arms of the z =
        // 3 duct move to the new channel while the rest of the line stays on Default.
        ductB.setChannel(Line.ENERGY, Direction.WEST, power);
        ductB.setChannel(Line.ENERGY, Direction.EAST, power);

        helper.runAfterDelay(60, () -> {
            PoweredMachineBlockEntity a =
                    helper.getBlockEntity(pumpA, PoweredMachineBlockEntity.class);
            PoweredMachineBlockEntity b =
                    helper.getBlockEntity(pumpB, PoweredMachineBlockEntity.class);
            // By tick 60 pump A must hold energy, which shows A's power does flow along the shared
            // line on Default.
            helper.assertTrue(a.energyStorage().getEnergyStored() > 0, "pump A on Default should receive energy");
            // Pump B's channel holds only the unfuelled generator B, so any energy there would
            // mean it crossed from Default.
            helper.assertTrue(b.energyStorage().getEnergyStored() == 0,
                    "pump B on its own channel must stay empty, got " + b.energyStorage().getEnergyStored());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricPumpIsHandCrafted(GameTestHelper helper) {
        ItemStack c = new ItemStack(Items.COPPER_INGOT);
        ItemStack r = new ItemStack(Items.REDSTONE);
        ItemStack i = new ItemStack(Items.IRON_INGOT);
        ItemStack p = new ItemStack(MachineContent.BURNER_PUMP_ITEM.get());
        // c r c / i p i / c r c
        CraftingInput input = CraftingInput.of(3, 3, List.of(c, r, c, i, p, i, c, r, c));

        // The assertion below runs before recipe.get(), so a missing recipe fails with its message
        // instead of a NoSuchElementException.
        Optional<RecipeHolder<CraftingRecipe>> recipe = helper.getLevel()
                .recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
        helper.assertTrue(recipe.isPresent(), "the Electric Pump pattern should match a crafting recipe");
        // assemble builds the result from the same input, and it must be an Electric Pump item.
        ItemStack result = recipe.get().value().assemble(input);
        helper.assertTrue(result.is(MachineContent.ELECTRIC_PUMP_ITEM.get()),
                "the result should be an Electric Pump, got " + result);
        helper.succeed();
    }

    /** Places a Burner Pump item at {@code pos}; returns what the hand is left holding. */
    private static ItemStack placeBurnerPumpItem(GameTestHelper helper, BlockPos pos) {
        // Unlike placeBurnerPump, this places the item rather than setting blocks, which is the
        // path whose room check burnerPumpNeedsRoomAbove exercises.
        return MachineTestSupport.placeWithItem(helper, pos,
                new ItemStack(MachineContent.BURNER_PUMP_ITEM.get()));
    }

    /** Whether {@code pos} holds a Burner Pump half of {@code half}. */
    private static boolean burnerHalf(GameTestHelper helper, BlockPos pos, DoubleBlockHalf half) {
        // The shared check is given the Burner Pump block, so a half of the Electric Pump does not
        // count.
        return MachineTestSupport.isHalf(helper, pos, half, MachineContent.BURNER_PUMP.get());
    }

    /** Whether {@code pos} holds an Electric Pump half of {@code half}. */
    private static boolean electricHalf(GameTestHelper helper, BlockPos pos, DoubleBlockHalf half) {
        return MachineTestSupport.isHalf(helper, pos, half, MachineContent.ELECTRIC_PUMP.get());
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void burnerPumpPlacesTwoHalves(GameTestHelper helper) {
        // Placing on the stone puts the lower half at the spot and the upper half above it.
        helper.setBlock(ENGINE.below(), Blocks.STONE.defaultBlockState());
        ItemStack left = placeBurnerPumpItem(helper, ENGINE);
        helper.assertTrue(left.isEmpty(), "the item is used up");
        helper.assertTrue(burnerHalf(helper, ENGINE, DoubleBlockHalf.LOWER), "the lower half is placed");
        helper.assertTrue(burnerHalf(helper, ENGINE.above(), DoubleBlockHalf.UPPER), "the upper half is placed above");
        // Comparing the two FACING values ties the halves together, whatever way the mock
        // placement turns them.
        helper.assertTrue(helper.getBlockState(ENGINE).getValue(MachineBlock.FACING)
                == helper.getBlockState(ENGINE.above()).getValue(MachineBlock.FACING),
                "both halves face the same way");
        // Only the lower half holds a block entity; the upper half has none, which is why other
        // tests reach the machine through the lower position.
        helper.assertTrue(helper.getBlockEntity(ENGINE, BlockEntity.class) instanceof BurnerPumpBlockEntity,
                "the lower half holds the machine");
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(ENGINE.above())) == null,
                "the upper half has no block entity");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void burnerPumpNeedsRoomAbove(GameTestHelper helper) {
        // Two blocks tall: without room for the upper half, nothing is placed and the item
        // stays in the hand.
        helper.setBlock(ENGINE.below(), Blocks.STONE.defaultBlockState());
        // Stone at (6, 3, 6) leaves no room for the upper half.
        helper.setBlock(ENGINE.above(), Blocks.STONE.defaultBlockState());
        ItemStack left = placeBurnerPumpItem(helper, ENGINE);
        // A count of 1 and air at ENGINE together show that a refused placement uses nothing and
        // leaves no lone lower half behind.
        helper.assertTrue(left.getCount() == 1, "the item stays in the hand");
        helper.assertTrue(helper.getBlockState(ENGINE).isAir(), "nothing is placed");
        helper.succeed();
    }

    /**
     * Lays a water source on stone below {@code pos} and uses {@code stack} on the stone's
     * top face, with the player looking straight down from above. Returns the stack.
     */
    private static ItemStack placeOnWater(GameTestHelper helper, BlockPos pos, ItemStack stack) {
        // For ENGINE this lays stone at (6, 0, 6) and water at (6, 1, 6). The pump is expected at
        // (6, 2, 6), one block above the water, rather than in the water block directly over the
        // clicked face.
        helper.setBlock(pos.below(2), Blocks.STONE.defaultBlockState());
        helper.setBlock(pos.below(), Blocks.WATER.defaultBlockState());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Stand the player two blocks above the spot, looking down.
        Vec3 feet = Vec3.atBottomCenterOf(helper.absolutePos(pos.above(2)));
        // Yaw 0 and pitch 90 make the player look straight down onto the spot from (6, 4, 6).
        player.snapTo(feet.x, feet.y, feet.z, 0.0F, 90.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = helper.absolutePos(pos.below(2));
        // The hit point is the stone's centre raised by 0.5, the middle of its top face, on the UP
        // side; the false marks the hit as not inside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        // useOn acts on this same stack, which is returned so callers can see how much of it
        // placement used.
        stack.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack, hit));
        return stack;
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void burnerPumpPlacesOnWaterSurface(GameTestHelper helper) {
        // The pump is placed above the water source and leaves it in place.
        ItemStack left = placeOnWater(helper, ENGINE, new ItemStack(MachineContent.BURNER_PUMP_ITEM.get()));
        helper.assertTrue(left.isEmpty(), "the item is used up");
        helper.assertTrue(burnerHalf(helper, ENGINE, DoubleBlockHalf.LOWER), "the lower half sits on the water");
        helper.assertTrue(burnerHalf(helper, ENGINE.above(), DoubleBlockHalf.UPPER), "the upper half is placed above");
        helper.assertTrue(helper.getBlockState(ENGINE.below()).is(Blocks.WATER), "the water source stays");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricPumpPlacesOnWaterSurface(GameTestHelper helper) {
        ItemStack left = placeOnWater(helper, ENGINE, new ItemStack(MachineContent.ELECTRIC_PUMP_ITEM.get()));
        helper.assertTrue(left.isEmpty(), "the item is used up");
        helper.assertTrue(electricHalf(helper, ENGINE, DoubleBlockHalf.LOWER), "the lower half sits on the water");
        helper.assertTrue(electricHalf(helper, ENGINE.above(), DoubleBlockHalf.UPPER), "the upper half is placed above");
        helper.assertTrue(helper.getBlockState(ENGINE.below()).is(Blocks.WATER), "the water source stays");
        helper.succeed();
    }

    private static List<ItemEntity> drops(GameTestHelper helper, BlockPos pos) {
        // Passes 2 as the last argument to the shared drops helper; callers count pump items and
        // coal in the list it returns.
        return GameTestSteps.drops(helper, pos, 2);
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void breakingEitherHalfDropsOnePump(GameTestHelper helper) {
        // second is (9, 2, 6), three blocks east of ENGINE.
        BlockPos second = ENGINE.east(3);
        for (BlockPos pos : new BlockPos[] {ENGINE, second}) {
            placeBurnerPump(helper, pos);
            MachineBlockEntity pump = helper.getBlockEntity(pos, MachineBlockEntity.class);
            // Each pump holds 5 coal, so the coal count shows the fuel slot is emptied into the
            // world when the pump is taken apart.
            pump.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 5));
        }

        // Break the upper half of one pump and the lower half of the other: each must
        // dismantle the whole pump — one item, its coal, the whole pump gone.
        helper.getLevel().destroyBlock(helper.absolutePos(ENGINE.above()), true);
        helper.getLevel().destroyBlock(helper.absolutePos(second), true);

        for (BlockPos pos : new BlockPos[] {ENGINE, second}) {
            helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, pos), "both halves are gone at " + pos);
            List<ItemEntity> drops = drops(helper, pos);
            helper.assertTrue(MachineTestSupport.count(drops, MachineContent.BURNER_PUMP_ITEM.get()) == 1,
                    "exactly one Burner Pump drops at " + pos);
            helper.assertTrue(MachineTestSupport.count(drops, Items.COAL) == 5, "the fuel drops at " + pos);
            // Each position's item entities are discarded after they are counted.
            drops.forEach(ItemEntity::discard);
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void burnerPumpUpperHalfHasNoCapabilities(GameTestHelper helper) {
        placeBurnerPump(helper, ENGINE);
        BlockPos top = helper.absolutePos(ENGINE.above());

        // A pipe pointed at the upper half finds no buffer, no fuel slot, and — checked
        // below — no duct arm.
        for (Direction side : Direction.values()) {
            helper.assertTrue(FluidView.of(helper.getLevel()
                    .getCapability(Capabilities.Fluid.BLOCK, top, side)) == null, "no fluid on " + side);
            helper.assertTrue(ItemView.of(helper.getLevel()
                    .getCapability(Capabilities.Item.BLOCK, top, side)) == null, "no items on " + side);
        }

        // A fluid duct adjacent to the upper half shows no arm toward it.
        GameTestSteps.duct(helper, ENGINE.above().east(), Line.FLUID);
        UtilityDuctBlockEntity duct = helper.getBlockEntity(ENGINE.above().east(), UtilityDuctBlockEntity.class);
        helper.assertFalse(duct.hasArm(Line.FLUID, Direction.WEST), "the duct shows no arm toward the upper half");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void burnerPumpTopFaceClosed(GameTestHelper helper) {
        // The lower half's top face offers no water and takes no fuel.
        placeBurnerPump(helper, ENGINE);
        BlockPos pos = helper.absolutePos(ENGINE);
        helper.assertTrue(FluidView.of(helper.getLevel()
                .getCapability(Capabilities.Fluid.BLOCK, pos, Direction.UP)) == null, "no water upward");
        ItemView above = ItemView.of(helper.getLevel().getCapability(Capabilities.Item.BLOCK, pos, Direction.UP));
        // An item view on the lower half's top face is allowed only if it rejects all the coal and
        // hands back 2 of 2.
        helper.assertTrue(above == null || above.insertItem(new ItemStack(Items.COAL, 2),
                false).getCount() == 2, "no fuel from above");
        helper.assertTrue(helper.getBlockState(ENGINE).getValue(PumpBlock.UP) == 0, "no stub on top");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void burnerPumpUpperHalfLeadsToTheEngine(GameTestHelper helper) {
        // The upper half leads back to the lower half, which holds the machine.
        placeBurnerPump(helper, ENGINE);
        BlockState upper = helper.getBlockState(ENGINE.above());
        // lowerPos takes the upper state and its absolute position, and must resolve to the lower
        // half's absolute position.
        helper.assertTrue(BeamPumpBlock.lowerPos(upper, helper.absolutePos(ENGINE.above()))
                .equals(helper.absolutePos(ENGINE)), "the upper half points at the lower half");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricPlacesTwoHalves(GameTestHelper helper) {
        helper.setBlock(ENGINE.below(), Blocks.STONE.defaultBlockState());
        // Same item-placement path as the Burner Pump test, here with the Electric Pump item on
        // the stone at (6, 1, 6).
        ItemStack left = MachineTestSupport.placeWithItem(helper, ENGINE,
                new ItemStack(MachineContent.ELECTRIC_PUMP_ITEM.get()));
        helper.assertTrue(left.isEmpty(), "the item is used up");
        helper.assertTrue(electricHalf(helper, ENGINE, DoubleBlockHalf.LOWER), "the lower half is placed");
        helper.assertTrue(electricHalf(helper, ENGINE.above(), DoubleBlockHalf.UPPER), "the upper half is placed above");
        helper.assertTrue(helper.getBlockState(ENGINE).getValue(MachineBlock.FACING)
                == helper.getBlockState(ENGINE.above()).getValue(MachineBlock.FACING),
                "both halves face the same way");
        helper.assertTrue(helper.getBlockEntity(ENGINE, BlockEntity.class) instanceof ElectricPumpBlockEntity,
                "the lower half holds the machine");
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(ENGINE.above())) == null,
                "the upper half has no block entity");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricNoRoomAbove(GameTestHelper helper) {
        // Two blocks tall: without room for the upper half, nothing is placed and the item
        // stays in the hand.
        helper.setBlock(ENGINE.below(), Blocks.STONE.defaultBlockState());
        // Stone at (6, 3, 6) blocks the upper half, as in the Burner Pump case.
        helper.setBlock(ENGINE.above(), Blocks.STONE.defaultBlockState());
        ItemStack left = MachineTestSupport.placeWithItem(helper, ENGINE,
                new ItemStack(MachineContent.ELECTRIC_PUMP_ITEM.get()));
        helper.assertTrue(left.getCount() == 1, "the item stays in the hand");
        helper.assertTrue(helper.getBlockState(ENGINE).isAir(), "nothing is placed");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricBreakTopDropsOne(GameTestHelper helper) {
        // Breaking the upper half drops exactly one Electric Pump item.
        placeElectricPump(helper, ENGINE);
        // Only the upper half is broken with drops enabled, yet both halves must disappear.
        helper.getLevel().destroyBlock(helper.absolutePos(ENGINE.above()), true);
        helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, ENGINE), "both halves are gone");
        List<ItemEntity> drops = drops(helper, ENGINE);
        helper.assertTrue(MachineTestSupport.count(drops, MachineContent.ELECTRIC_PUMP_ITEM.get()) == 1,
                "exactly one Electric Pump drops");
        drops.forEach(ItemEntity::discard);
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricCreativeDropsNothing(GameTestHelper helper) {
        placeElectricPump(helper, ENGINE);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        BlockPos top = helper.absolutePos(ENGINE.above());
        BlockState upper = helper.getLevel().getBlockState(top);
        // Run the break handler by hand as a creative player, then remove the upper half
        // without drops: the pump must be dismantled and drop nothing.
        upper.getBlock().playerWillDestroy(helper.getLevel(), top, upper, player);
        // The false argument is the isMoving flag; removeBlock itself makes no drops.
        helper.getLevel().removeBlock(top, false);
        helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, ENGINE), "both halves are gone");
        // No Electric Pump item may appear near ENGINE, so the creative break must remove the
        // lower half without a drop.
        helper.assertTrue(MachineTestSupport.count(drops(helper, ENGINE), MachineContent.ELECTRIC_PUMP_ITEM.get()) == 0,
                "no Electric Pump drops in creative");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricCarrotDismantles(GameTestHelper helper) {
        BlockPos second = ENGINE.east(3);
        placeElectricPump(helper, ENGINE);
        placeElectricPump(helper, second);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The player sneaks while using the carrot, and each pump is clicked on a different half:
        // the lower half of the first, the upper half of the second, both on their east face.
        player.setShiftKeyDown(true);
        for (BlockPos clicked : new BlockPos[] {ENGINE, second.above()}) {
            GameTestSteps.useCarrot(helper, player, clicked, Direction.EAST);
        }

        // Whichever half was clicked, both halves must be gone and exactly one item must drop.
        for (BlockPos pos : new BlockPos[] {ENGINE, second}) {
            helper.assertTrue(MachineTestSupport.bothHalvesGone(helper, pos), "both halves are gone at " + pos);
            List<ItemEntity> drops = drops(helper, pos);
            helper.assertTrue(MachineTestSupport.count(drops, MachineContent.ELECTRIC_PUMP_ITEM.get()) == 1,
                    "exactly one Electric Pump drops at " + pos);
            drops.forEach(ItemEntity::discard);
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void electricPistonMovesNothing(GameTestHelper helper) {
        placeElectricPump(helper, ENGINE);
        for (BlockPos pos : new BlockPos[] {ENGINE, ENGINE.above()}) {
            // A piston one block west of each half faces east toward it, and the redstone block
            // two blocks west sits against the piston's back.
            helper.setBlock(pos.west(), Blocks.PISTON.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.EAST));
            helper.setBlock(pos.west(2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        }

        // After 10 ticks both halves must still be in place and the blocks east of them still air.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(electricHalf(helper, ENGINE, DoubleBlockHalf.LOWER), "the lower half stays");
            helper.assertTrue(electricHalf(helper, ENGINE.above(), DoubleBlockHalf.UPPER), "the upper half stays");
            helper.assertTrue(helper.getBlockState(ENGINE.east()).isAir()
                    && helper.getBlockState(ENGINE.above().east()).isAir(), "nothing was pushed east");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricTopOpensGui(GameTestHelper helper) {
        placeElectricPump(helper, ENGINE);
        // The test player records the menu it is asked to open and where, read back below through
        // opened() and openedAt().
        MachineTestSupport.MenuRecorder player = new MachineTestSupport.MenuRecorder(helper, "pump-test");
        BlockPos top = helper.absolutePos(ENGINE.above());
        // The click lands on the upper half's WEST face, yet the menu must come from the machine
        // in the lower half.
        helper.getLevel().getBlockState(top).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(top), Direction.WEST, top, false));

        MenuProvider opened = player.opened();
        helper.assertTrue(opened instanceof ElectricPumpBlockEntity, "the Electric Pump opens its GUI, got " + opened);
        // openedAt must be the lower half's absolute position, not the clicked upper one.
        helper.assertTrue(helper.absolutePos(ENGINE).equals(player.openedAt()), "the GUI belongs to the lower half");
        // createMenu is called with container id 0 and must build the Electric Pump's menu.
        helper.assertTrue(opened.createMenu(0, player.getInventory(), player) instanceof ElectricPumpMenu,
                "its menu is the Electric Pump menu");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricTopHasNoCapabilities(GameTestHelper helper) {
        placeElectricPump(helper, ENGINE);
        BlockPos top = helper.absolutePos(ENGINE.above());
        // Fluid, energy and item capabilities are all checked on each of the six faces of the
        // upper half.
        for (Direction side : Direction.values()) {
            helper.assertTrue(FluidView.of(helper.getLevel()
                    .getCapability(Capabilities.Fluid.BLOCK, top, side)) == null, "no fluid on " + side);
            helper.assertTrue(EnergyView.of(helper.getLevel()
                    .getCapability(Capabilities.Energy.BLOCK, top, side)) == null, "no energy on " + side);
            helper.assertTrue(ItemView.of(helper.getLevel()
                    .getCapability(Capabilities.Item.BLOCK, top, side)) == null, "no items on " + side);
        }

        // A pipe adjacent to the upper half shows no arm toward it: no buffer is offered,
        // so nothing can be pumped into or out of it.
        GameTestSteps.duct(helper, ENGINE.above().east(), Line.FLUID, Line.ENERGY);
        UtilityDuctBlockEntity duct = helper.getBlockEntity(ENGINE.above().east(), UtilityDuctBlockEntity.class);
        helper.assertFalse(duct.hasArm(Line.FLUID, Direction.WEST), "no Fluid Pipe arm toward the upper half");
        helper.assertFalse(duct.hasArm(Line.ENERGY, Direction.WEST), "no Power Cable arm toward the upper half");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricPowerOnlyLowerSides(GameTestHelper helper) {
        // Energy goes in on the lower half's sides except the north-facing front, and not
        // through its top or bottom.
        placeElectricPump(helper, ENGINE);
        BlockPos pos = helper.absolutePos(ENGINE);
        // South, east and west are the lower half's sides when it faces north.
        for (Direction side : new Direction[] {Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            helper.assertTrue(EnergyView.of(helper.getLevel()
                    .getCapability(Capabilities.Energy.BLOCK, pos, side)) != null, "energy goes in on " + side);
        }
        // North is the front, down is the bottom, and up leads into the upper half; none may offer
        // energy.
        for (Direction side : new Direction[] {Direction.NORTH, Direction.DOWN, Direction.UP}) {
            helper.assertTrue(EnergyView.of(helper.getLevel()
                    .getCapability(Capabilities.Energy.BLOCK, pos, side)) == null, "no energy on " + side);
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void electricWaterOnlyLowerSides(GameTestHelper helper) {
        // Water leaves the lower half's sides except the north-facing front, and not
        // through its top or bottom.
        placeElectricPump(helper, ENGINE);
        BlockPos pos = helper.absolutePos(ENGINE);
        // Water must leave through the same three sides that take energy.
        for (Direction side : new Direction[] {Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            helper.assertTrue(FluidView.of(helper.getLevel()
                    .getCapability(Capabilities.Fluid.BLOCK, pos, side)) != null, "water leaves on " + side);
        }
        // The same three faces that refuse energy must offer no fluid handler either.
        for (Direction side : new Direction[] {Direction.NORTH, Direction.DOWN, Direction.UP}) {
            helper.assertTrue(FluidView.of(helper.getLevel()
                    .getCapability(Capabilities.Fluid.BLOCK, pos, side)) == null, "no water on " + side);
        }
        helper.succeed();
    }
}
