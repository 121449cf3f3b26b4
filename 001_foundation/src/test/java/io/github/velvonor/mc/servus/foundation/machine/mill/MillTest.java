/*
 * Checks a mill driven by an electric motor next to it as it grinds gravel into sand. It also
 * checks the item faces: the top takes only items a milling recipe accepts, and the north chute
 * only gives. The static helper places a mill in its default state and is package-visible, so
 * other tests here can call it.
 */
package io.github.velvonor.mc.servus.foundation.machine.mill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class MillTest {
    private static final BlockPos MILL = new BlockPos(0, 64, 0);
    private final MachineWorld world = new MachineWorld();

    /** A Mill facing north: its chute is the north face, its back and sides take drive. */
    static MillBlockEntity mill(MachineWorld world, BlockPos pos) {
        return world.place(pos, MachineContent.MILL.get().defaultBlockState(), MillBlockEntity.class);
    }

    @Test
    void aMotorTurnsTheMillThatGrindsGravelToSand() {
        MillBlockEntity mill = mill(world, MILL);
        var top = world.level.getCapability(Capabilities.Item.BLOCK, MILL, Direction.UP);
        // The remainder of one shows the top refused cobblestone; gravel is taken whole.
        assertEquals(1, Transfer.insertItem(top, new ItemStack(Items.COBBLESTONE), false).getCount(),
                "no milling recipe takes cobblestone");
        assertTrue(Transfer.insertItem(top, new ItemStack(Items.GRAVEL), false).isEmpty());
        // The motor sits east of the mill and faces west, toward it. Energy goes in through the
        // motor's east face, its back.
        world.level.setBlock(MILL.east(), MachineContent.ELECTRIC_MOTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        Transfer.receiveEnergy(world.level.getCapability(Capabilities.Energy.BLOCK, MILL.east(), Direction.EAST),
                8000, false);

        // 200 work at 5 a tick.
        world.tick(39);
        // At 5 work a tick, 200 work takes 40 ticks. After 39 the output slot is still empty while
        // LIT shows the mill running. The 40th tick empties input slot 0 and puts sand in slot 1.
        assertTrue(mill.inventory().getStackInSlot(1).isEmpty());
        assertTrue(world.level.getBlockState(MILL).getValue(MachineBlock.LIT), "the wheel turns");
        world.tick(1);
        assertTrue(mill.inventory().getStackInSlot(0).isEmpty());
        assertTrue(mill.inventory().getStackInSlot(1).is(Items.SAND));

        var chute = world.level.getCapability(Capabilities.Item.BLOCK, MILL, Direction.NORTH);
        // The chute refuses gravel but gives up the one sand from slot 1.
        assertEquals(1, Transfer.insertItem(chute, new ItemStack(Items.GRAVEL), false).getCount(), "the chute only gives");
        assertEquals(1, Transfer.extractItem(chute, 1, 1, false).getCount());
    }
}
