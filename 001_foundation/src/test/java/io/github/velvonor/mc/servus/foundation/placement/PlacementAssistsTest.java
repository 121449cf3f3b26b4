package io.github.velvonor.mc.servus.foundation.placement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class PlacementAssistsTest {
    private final MachineWorld world = new MachineWorld();

    @Test
    void sneakPlacingAPipeOnADuctExtendsTheRunFromItsFarEnd() {
        BlockPos start = new BlockPos(0, 64, 0);
        for (int x = 0; x < 3; x++) {
            BlockPos pos = start.east(x);
            world.level.setBlock(pos, ServusLogisticsBlocks.UTILITY_DUCT.get().defaultBlockState(), Block.UPDATE_ALL);
            ((UtilityDuctBlockEntity) world.level.getBlockEntity(pos)).addLine(Line.ITEM);
        }
        for (int x = 0; x < 3; x++) {
            BlockPos pos = start.east(x);
            BlockState state = world.level.getBlockState(pos);
            world.level.setBlock(pos, Block.updateFromNeighbourShapes(state, world.level, pos), Block.UPDATE_ALL);
        }
        Player player = world.player();
        player.setShiftKeyDown(true);
        world.useOn(player, new ItemStack(ServusLogisticsItems.ITEM_PIPE.get(), 4), start, Direction.EAST);

        assertTrue(world.level.getBlockEntity(start.east(3)) instanceof UtilityDuctBlockEntity duct && duct.has(Line.ITEM),
                "the new duct lands past the run's far end");
    }
}
