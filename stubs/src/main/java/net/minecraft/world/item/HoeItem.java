// Stand-in for Minecraft's HoeItem: only what Servus calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class HoeItem extends Item {
    public HoeItem(Properties properties) {
        super(properties);
    }

    // NeoForge's tool-modification event comes first and a cancelled one tills nothing; then dirt or grass with air
    // above turns to farmland.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(level, pos, state, false)).isCanceled()) {
            return InteractionResult.PASS;
        }
        if (!(state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)) || context.getClickedFace() == Direction.DOWN
                || !level.getBlockState(pos.above()).isAir()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) level.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
        return InteractionResult.SUCCESS;
    }
}
