/*
 * Tests the chimney block through a MachineWorld. Chimneys are stacked with UPDATE_ALL so each
 * block works out its TOP cap and shares settings with the column. A Configuration Carrot is used
 * on one block, and every block in the column is then checked for its SMOKE and REDSTONE values.
 * The second test puts a column on a formed Sink built by SinkTest.formedSink and checks that the
 * column follows the Sink's settings until the Sink is destroyed.
 */
package io.github.velvonor.mc.servus.foundation.machine.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class ChimneyTest {
    /**
     * A fresh world for each test instance, so each test places its blocks into an empty level.
     */
    private final MachineWorld world = new MachineWorld();

    /**
     * Places chimneys at base.above(1) through base.above(height) and returns them bottom first;
     * base itself is never part of the list, so index 0 is the block resting on base.
     */
    private List<BlockPos> column(BlockPos base, int height) {
        List<BlockPos> column = new java.util.ArrayList<>();
        for (int y = 1; y <= height; y++) {
            // UPDATE_ALL notifies neighbours, which lets the chimney below recompute its TOP value
            // when another block lands on it.
            world.level.setBlock(base.above(y), MachineContent.CHIMNEY.get().defaultBlockState(), Block.UPDATE_ALL);
            column.add(base.above(y));
        }
        return column;
    }

    /**
     * Sets the sneak state before the use, because the carrot acts differently when the player is
     * sneaking.
     */
    private void carrot(BlockPos pos, boolean sneak) {
        Player player = world.player();
        player.setShiftKeyDown(sneak);
        world.useOn(player, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()), pos, Direction.NORTH);
    }

    private BlockState at(BlockPos pos) {
        return world.level.getBlockState(pos);
    }

    /**
     * Every block must carry the same SMOKE and REDSTONE values; the message names the position
     * that differs.
     */
    private void assertColumn(List<BlockPos> column, ChimneySmoke smoke, ChimneyRedstone mode) {
        for (BlockPos pos : column) {
            assertEquals(smoke, at(pos).getValue(ChimneyBlock.SMOKE), "smoke at " + pos);
            assertEquals(mode, at(pos).getValue(ChimneyBlock.REDSTONE), "redstone mode at " + pos);
        }
    }

    @Test
    void theCarrotSetsTheWholeColumnAndASignalAnywherePowersIt() {
        BlockPos base = new BlockPos(0, 64, 0);
        world.level.setBlock(base, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        List<BlockPos> column = column(base, 3);
        // With three blocks, only index 2 is the cap and the middle block is not.
        assertFalse(at(column.get(1)).getValue(ChimneyBlock.TOP));
        assertTrue(at(column.get(2)).getValue(ChimneyBlock.TOP), "the cap sits on top");

        // One plain use and one sneaking use, both on the middle block, leave the whole column at
        // THIN smoke in POWERED mode.
        carrot(column.get(1), false);
        carrot(column.get(1), true);
        assertColumn(column, ChimneySmoke.THIN, ChimneyRedstone.POWERED);
        // In POWERED mode with no signal nearby, smokes reports false even for the cap.
        assertFalse(ChimneyBlock.smokes(at(column.get(2))), "no signal, no smoke");

        // The redstone block touches only the bottom chimney, yet the cap at index 2 starts to
        // smoke.
        world.level.setBlock(column.get(0).east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(ChimneyBlock.smokes(at(column.get(2))), "a signal at the bottom powers the top");
        // Removing the signal clears POWERED on the cap as well.
        world.level.setBlock(column.get(0).east(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(at(column.get(2)).getValue(ChimneyBlock.POWERED));
    }

    @Test
    void aNewChimneyTakesTheSettingsBelowAndAColumnOnASinkIsTheSinks() {
        BlockPos base = new BlockPos(8, 64, 8);
        world.level.setBlock(base, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        List<BlockPos> column = column(base, 1);
        // A single plain carrot use sets this lone chimney to THIN and ALWAYS, which the block
        // placed above must then copy.
        carrot(column.get(0), false);
        // Placing a chimney item on the UP face puts the new block at column.get(0).above().
        world.useOn(world.player(), new ItemStack(MachineContent.CHIMNEY_ITEM.get()), column.get(0), Direction.UP);
        assertColumn(List.of(column.get(0), column.get(0).above()), ChimneySmoke.THIN, ChimneyRedstone.ALWAYS);
        assertFalse(at(column.get(0)).getValue(ChimneyBlock.TOP), "the cap moved up");

        // The Sink cube's top layer is at MIN.above(), so this column takes MIN.above(2) and
        // MIN.above(3), which gives a height of 2.
        SinkBlockEntity sink = SinkTest.formedSink(world);
        List<BlockPos> onSink = column(SinkTest.MIN.above(), 2);
        assertEquals(2, sink.chimneyHeight());
        // The carrot on a column standing on the Sink yields OFF and ALWAYS, not the THIN result
        // the same use gave above.
        carrot(onSink.get(1), false);
        assertColumn(onSink, ChimneySmoke.OFF, ChimneyRedstone.ALWAYS);
        assertTrue(at(onSink.get(1)).getValue(ChimneyBlock.ON_SINK));

        // Breaking the Sink gives the column back its own settings.
        world.level.destroyBlock(SinkTest.MIN, false);
        assertFalse(at(onSink.get(1)).getValue(ChimneyBlock.ON_SINK));
    }
}
