// Stand-in for Minecraft's HopperBlockEntity: only what Servus calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    public static final BlockEntityType<HopperBlockEntity> TYPE = BlockEntityType.vanilla("hopper", HopperBlockEntity::new, Blocks.HOPPER);

    public HopperBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state, 5); }
}
