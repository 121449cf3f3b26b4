/*
 * Checks the utility duct block itself. A duct with item and energy lines grows arms per line,
 * only toward neighbours that fit that line. It mirrors its connections into block state
 * properties and drops one item per line when broken. Placing a duct into a water source waterlogs
 * it, while lava stops the placement.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

class UtilityDuctBlockTest {
    private static final BlockPos D = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void armsFollowEachLineAndBreakingDropsOneItemPerLine() {
        world.chest(D.north());
        world.cell(D.south());
        world.duct(D.east(), Line.ITEM);
        // The chest north takes items only, the cell south takes energy only, and the duct east
        // carries only the item line, so each direction tests one line against one kind of
        // neighbour.
        UtilityDuctBlockEntity duct = world.duct(D, Line.ITEM, Line.ENERGY);

        assertTrue(duct.hasArm(Line.ITEM, Direction.NORTH), "item arm to the chest");
        assertFalse(duct.hasArm(Line.ENERGY, Direction.NORTH), "no energy arm to the chest");
        assertTrue(duct.hasArm(Line.ENERGY, Direction.SOUTH), "energy arm to the store");
        assertTrue(duct.hasArm(Line.ITEM, Direction.EAST), "item arm to the item duct");
        assertFalse(duct.hasArm(Line.ENERGY, Direction.EAST), "no energy arm to a duct without it");
        // A container side counts as an endpoint; a side joined to another duct does not.
        assertTrue(duct.isEndpoint(Direction.NORTH) && !duct.isEndpoint(Direction.EAST));
        assertTrue(world.level.getBlockState(D).getValue(UtilityDuctBlock.property(Direction.EAST)));

        // Two lines give exactly two drops, one item pipe and one power cable.
        world.level.destroyBlock(D, false);

        List<Item> drops = world.drops(D).stream().map(ItemStack::getItem).toList();
        assertEquals(2, drops.size());
        assertTrue(drops.contains(ServusLogisticsItems.ITEM_PIPE.get()) && drops.contains(ServusLogisticsItems.POWER_CABLE.get()));
    }

    @Test
    void aDuctTakesInAWaterSourceButNoOtherSource() {
        world.level.setBlock(D, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        world.level.setBlock(D.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        world.level.setBlock(D.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        world.level.setBlock(D.east().above(), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack pipes = new ItemStack(ServusLogisticsItems.ITEM_PIPE.get(), 2);

        // Both uses hit the top of a stone block, so the ducts would land in the water and lava
        // blocks. Only one of the two pipes is spent, showing that only the water placement went
        // through.
        world.useOn(world.player(), pipes, D, Direction.UP);
        world.useOn(world.player(), pipes, D.east(), Direction.UP);

        assertTrue(world.level.getBlockState(D.above()).getValue(UtilityDuctBlock.WATERLOGGED));
        assertTrue(world.level.getFluidState(D.above()).isSourceOfType(Fluids.WATER));
        assertTrue(world.level.getBlockState(D.east().above()).is(Blocks.LAVA));
        assertEquals(1, pipes.getCount());
    }
}
