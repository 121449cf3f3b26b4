/*
 * Builds an elevator two blocks tall and uses its upper block, checking that both the server and
 * the client end up with an ElevatorMenu.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BlockMenusTest {
    /** An elevator opens its menu from an upper segment too, with the data the client reads. */
    @Test
    void anElevatorOpensFromAnUpperSegment() {
        ShuttlesWorld world = new ShuttlesWorld();
        world.level.setBlockAndUpdate(new BlockPos(14, 1, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        opens(world, ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(14, 2, 2), ElevatorMenu.class);
    }

    private static void opens(ShuttlesWorld world, Block block, BlockPos pos, Class<?> menu) {
        // Stone goes at y 0 below the used spot; for (14, 2, 2) that is (14, 0, 2), under the
        // lower elevator block at y 1.
        world.level.setBlockAndUpdate(pos.atY(0), Blocks.STONE.defaultBlockState());
        world.level.setBlockAndUpdate(pos, block.defaultBlockState());
        ShuttlesWorld.TestPlayer player = world.player(pos);
        world.use(player, pos);
        // Both checks are needed, since the server menu alone would not show that the client
        // opened the same menu type.
        assertInstanceOf(menu, player.containerMenu);
        assertInstanceOf(menu, player.clientMenu());
    }
}
