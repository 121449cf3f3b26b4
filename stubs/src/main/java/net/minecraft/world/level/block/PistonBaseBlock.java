// Stand-in for Minecraft's PistonBaseBlock: only what Servus calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class PistonBaseBlock extends Block {
    public PistonBaseBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING is added here; Minecraft's piston also adds EXTENDED.
        builder.add(BlockStateProperties.FACING);
    }
}
