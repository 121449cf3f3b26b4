/*
 * Checks how a machine's face settings gate its item capabilities and how a push face moves output
 * out. Faces are named relative to the machine's facing. A coal generator in its default state
 * exposes no handler on its front. A mill pushes the contents of its slot 1 into a formed Sink on
 * its north side on a fixed tick interval.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class MachineSidesTest {
    private final MachineWorld world = new MachineWorld();

    @Test
    void aDisabledFaceAndTheLockedFrontTakeNothing() {
        BlockPos pos = new BlockPos(0, 64, 0);
        CoalGeneratorBlockEntity generator = world.place(pos,
                MachineContent.COAL_GENERATOR.get().defaultBlockState(), CoalGeneratorBlockEntity.class);
        // Null means no item handler is exposed on that face at all, unlike a disabled face, which
        // still exposes one.
        assertNull(world.level.getCapability(Capabilities.Item.BLOCK, pos, Direction.NORTH), "the front is locked off");

        // Facing north, the east face is the machine's left.
        generator.sideConfig().set(RelativeSide.LEFT, SideMode.DISABLED);
        var east = world.level.getCapability(Capabilities.Item.BLOCK, pos, Direction.EAST);
        // insertItem returns what is left over: one coal back means the disabled left face took
        // none, while the west face, its right side, takes all of it.
        assertEquals(1, Transfer.insertItem(east, new ItemStack(Items.COAL), false).getCount(), "a face set off takes nothing");
        var west = world.level.getCapability(Capabilities.Item.BLOCK, pos, Direction.WEST);
        assertTrue(Transfer.insertItem(west, new ItemStack(Items.COAL), false).isEmpty());
    }

    @Test
    void aPushFaceHandsTheOutputOnEveryEighthTick() {
        // A Sink north of a Mill facing north takes what the Mill's chute pushes.
        BlockPos mill = new BlockPos(1, 64, 3);
        // The Sink blocks fill a 2x2x2 cube from (0,64,1) to (1,65,2), so its block at (1,64,2)
        // touches the mill's north face at (1,64,3).
        BlockPos min = new BlockPos(0, 64, 1);
        for (BlockPos pos : BlockPos.betweenClosed(min, min.offset(1, 1, 1))) {
            world.level.setBlock(pos, MachineContent.SINK.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // The Sink is formed from min.east() facing north, and the entity read next is the one at
        // that block.
        assertNull(MachineContent.SINK.get().tryForm(world.level, min.east(), Direction.NORTH));
        SinkBlockEntity sink = (SinkBlockEntity) world.level.getBlockEntity(min.east());
        MillBlockEntity machine = world.place(mill, MachineContent.MILL.get().defaultBlockState(), MillBlockEntity.class);
        // Three sand go into slot 1, the slot the push empties.
        machine.inventory().setStackInSlot(1, new ItemStack(Items.SAND, 3));

        // After seven ticks all three sand are still there. The eighth tick moves them all to the
        // Sink at once.
        world.tick(7);
        assertEquals(3, machine.inventory().getStackInSlot(1).getCount());
        world.tick(1);
        assertTrue(machine.inventory().getStackInSlot(1).isEmpty());
        assertTrue(sink.holdsAnything());
    }
}
