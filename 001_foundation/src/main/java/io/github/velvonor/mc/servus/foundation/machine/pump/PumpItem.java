package io.github.velvonor.mc.servus.foundation.machine.pump;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;

/**
 * The pump's item. A pump belongs on the water, not in it: where it would go into a water source,
 * it is set on the surface above instead and the source stays.
 */
public class PumpItem extends BlockItem {

    public PumpItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Clicking through the water onto the pond floor would replace the source: move up to the
        // first spot above the water.
        while (level.getFluidState(pos).isSourceOfType(Fluids.WATER)) {
            pos = pos.above();
        }
        if (!pos.equals(context.getClickedPos())) {
            context = BlockPlaceContext.at(context, pos, Direction.UP);
        }
        return super.place(context);
    }
}
