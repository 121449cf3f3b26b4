package io.github.velvonor.mc.servus.shuttles.menu;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BlockMenusTest {
    /** Using each block opens its menu, and the client builds the same menu from the opening data, reading it all;
     *  an elevator opens from any segment. */
    @Test
    void blocksOpenTheirMenusWithTheDataTheClientReads() {
        ShuttlesWorld world = new ShuttlesWorld();
        opens(world, ServusShuttlesBlocks.SHUTTLE_GARAGE.get(), new BlockPos(2, 1, 2), ShuttleGarageMenu.class);
        opens(world, ServusShuttlesBlocks.FIELD_HEAD.get(), new BlockPos(6, 1, 2), FieldHeadMenu.class);
        opens(world, ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), new BlockPos(10, 1, 2), ShuttleWorkshopMenu.class);
        world.level.setBlockAndUpdate(new BlockPos(14, 1, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        opens(world, ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(14, 2, 2), ElevatorMenu.class);
    }

    private static void opens(ShuttlesWorld world, Block block, BlockPos pos, Class<?> menu) {
        world.level.setBlockAndUpdate(pos.atY(0), Blocks.STONE.defaultBlockState());
        world.level.setBlockAndUpdate(pos, block.defaultBlockState());
        ShuttlesWorld.TestPlayer player = world.player(pos);
        world.use(player, pos);
        assertInstanceOf(menu, player.containerMenu);
        assertInstanceOf(menu, player.clientMenu());
    }
}
