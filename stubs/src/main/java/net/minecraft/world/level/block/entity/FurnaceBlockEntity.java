// Stand-in for Minecraft's FurnaceBlockEntity: only what Servus calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public static final BlockEntityType<FurnaceBlockEntity> TYPE = BlockEntityType.vanilla("furnace", FurnaceBlockEntity::new, Blocks.FURNACE);

    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }
}
