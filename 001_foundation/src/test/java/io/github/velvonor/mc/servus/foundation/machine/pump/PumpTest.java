/*
 * Checks pumps placed over water. A burner pump burns coal, draws water in 20-tick cycles and
 * pushes it into a Sink at its side. An electric pump takes energy through its back and exposes
 * nothing on top. The pump item places both halves above the water. The pond helper lays nine
 * water sources on stone one block below the pump's spot. The pump helper places the lower half
 * with its entity and then the upper half from upperOf.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlockEntity;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class PumpTest {
    private static final BlockPos PUMP = new BlockPos(0, 64, 0);
    private final MachineWorld world = new MachineWorld();

    /** A 3x3 pond of water sources on stone, right under the pump's spot. */
    private void pond() {
        // The range is y 63 across x and z from -1 to 1; stone goes at y 62 under each spot and
        // water at y 63.
        for (BlockPos pos : BlockPos.betweenClosed(PUMP.offset(-1, -1, -1), PUMP.offset(1, -1, 1))) {
            world.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            world.level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Both halves of a pump facing north, whose back is south and sides east and west. */
    private <T extends BlockEntity> T pump(BeamPumpBlock block, Class<T> type) {
        BlockState lower = block.defaultBlockState();
        T pump = world.place(PUMP, lower, type);
        world.level.setBlock(PUMP.above(), block.upperOf(lower), Block.UPDATE_ALL);
        return pump;
    }

    @Test
    void burnerPumpOverAPondFillsItsTankAndPushesTheWaterOut() {
        pond();
        BurnerPumpBlockEntity pump = pump(MachineContent.BURNER_PUMP.get(), BurnerPumpBlockEntity.class);
        pump.inventory().setStackInSlot(0, new ItemStack(Items.COAL));
        // A formed Sink west of the pump takes what the pump pushes out of its side.
        BlockPos min = PUMP.offset(-2, 0, 0);
        for (BlockPos pos : BlockPos.betweenClosed(min, min.offset(1, 1, 1))) {
            world.level.setBlock(pos, MachineContent.SINK.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        assertNull(MachineContent.SINK.get().tryForm(world.level, min.east(), Direction.NORTH));
        SinkBlockEntity sink = (SinkBlockEntity) world.level.getBlockEntity(min.east());

        // After 19 ticks the tank is empty. The 20th tick finishes a cycle of 250 mB, which moves
        // to the Sink within that tick, so the pump's tank reads 0 again.
        world.tick(19);
        assertEquals(0, pump.pump().tank().getFluidAmount(), "a cycle takes 20 ticks");
        world.tick(1);
        assertEquals(250, sink.tank(0).getAmount(), "the cycle's water went to the Sink");
        assertEquals(0, pump.pump().tank().getFluidAmount());
        // The source under the pump is still a source after the cycle.
        assertTrue(world.level.getFluidState(PUMP.below()).isSource(), "the pond stays");
    }

    @Test
    void electricPumpRunsOnEnergyFromItsBackAndKeepsItsTopClosed() {
        pond();
        ElectricPumpBlockEntity pump = pump(MachineContent.ELECTRIC_PUMP.get(), ElectricPumpBlockEntity.class);
        // receiveEnergy returns how much was taken; all 8000 go in through the south face, the
        // pump's back.
        assertEquals(8000, Transfer.receiveEnergy(
                world.level.getCapability(Capabilities.Energy.BLOCK, PUMP, Direction.SOUTH), 8000, false));

        world.tick(20);

        // With no neighbour to push to, 20 ticks leave 500 mB in the tank and cost 20 FE per tick,
        // 400 in all.
        assertEquals(500, pump.pump().tank().getFluidAmount());
        assertEquals(8000 - 20 * 20, pump.energyStorage().getEnergyStored());
        assertNull(world.level.getCapability(Capabilities.Energy.BLOCK, PUMP, Direction.UP));
        assertNull(world.level.getCapability(Capabilities.Fluid.BLOCK, PUMP, Direction.UP));
        // A value of 0 for UP means no connection stub is shown on top.
        assertEquals(0, world.level.getBlockState(PUMP).getValue(PumpBlock.UP), "no stub on top");
    }

    @Test
    void pumpItemSetsThePumpOnTheWater() {
        pond();
        ItemStack item = new ItemStack(MachineContent.BURNER_PUMP_ITEM.get());
        // Clicking through the water onto the pond floor.
        world.useOn(world.player(), item, PUMP.below(2), Direction.UP);

        // Placing takes the single pump from the stack, leaving it empty.
        assertTrue(item.isEmpty());
        assertEquals(DoubleBlockHalf.LOWER, world.level.getBlockState(PUMP).getValue(BeamPumpBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, world.level.getBlockState(PUMP.above()).getValue(BeamPumpBlock.HALF));
        assertTrue(world.level.getFluidState(PUMP.below()).isSource(), "the source stays");
    }
}
