/*
 * Checks what using pipe and cable items does. The first test covers three cases: placing a new
 * duct, adding a line to an existing duct, and placing a neighbour beside a duct that already
 * carries that line. The second test covers sneaking, which extends a straight run from its far
 * end unless a duct of another line is in the way. Every use goes through world.useOn with one
 * shared test player, and item counts show which uses spent an item.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LineItemTest {
    private static final BlockPos FLOOR = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();
    private final LogisticsWorld.Tester player = world.player();

    /**
     * Casts whatever block entity sits at pos; it is only called where a duct is expected.
     */
    private UtilityDuctBlockEntity duct(BlockPos pos) {
        return (UtilityDuctBlockEntity) world.level.getBlockEntity(pos);
    }

    @Test
    void aLineItemPlacesADuctAddsItsLineOrPlacesBesideADuctThatHasIt() {
        world.level.setBlock(FLOOR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos pos = FLOOR.above();
        ItemStack pipes = new ItemStack(ServusLogisticsItems.ITEM_PIPE.get(), 3);
        ItemStack cables = new ItemStack(ServusLogisticsItems.POWER_CABLE.get(), 2);

        world.useOn(player, pipes, FLOOR, Direction.UP);
        // The cable hits the duct's east face but adds the energy line to that duct. The next pipe
        // places a new duct east of it, because the clicked duct already has the item line. That
        // leaves 3 − 2 = 1 pipe and 2 − 1 = 1 cable.
        world.useOn(player, cables, pos, Direction.EAST);
        world.useOn(player, pipes, pos, Direction.EAST);

        assertEquals(Set.of(Line.ITEM, Line.ENERGY), duct(pos).lines());
        assertEquals(Set.of(Line.ITEM), duct(pos.east()).lines());
        assertEquals(1, pipes.getCount());
        assertEquals(1, cables.getCount());
        assertTrue(duct(pos).hasArm(Line.ITEM, Direction.EAST));
    }

    @Test
    void sneakingExtendsTheRunFromItsFarEndAndAnotherLineBlocksIt() {
        for (int x = 0; x < 3; x++) {
            world.duct(FLOOR.east(x), Line.ITEM);
        }
        world.duct(FLOOR.south(), Line.FLUID);
        world.duct(FLOOR.south().east(), Line.ITEM);
        player.setShiftKeyDown(true);
        ItemStack pipes = new ItemStack(ServusLogisticsItems.ITEM_PIPE.get(), 2);
        ItemStack fluidPipes = new ItemStack(ServusLogisticsItems.FLUID_PIPE.get(), 2);

        // Sneaking, a click on the run's west end places the pipe past the far end at x 3 and
        // leaves the clicked duct as it was.
        world.useOn(player, pipes, FLOOR, Direction.EAST);
        // The item-only duct east of the one-duct fluid run blocks it, so no fluid pipe is spent
        // and no block appears beyond it.
        world.useOn(player, fluidPipes, FLOOR.south(), Direction.EAST);

        assertEquals(Set.of(Line.ITEM), duct(FLOOR.east(3)).lines());
        assertEquals(Set.of(Line.ITEM), duct(FLOOR).lines());
        assertEquals(1, pipes.getCount());
        assertEquals(2, fluidPipes.getCount());
        assertFalse(duct(FLOOR.south().east()).has(Line.FLUID));
        assertTrue(world.level.getBlockState(FLOOR.south().east(2)).isAir());
    }
}
