// Stand-in for Minecraft's ChestBlockEntity: only what Servus calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * There is no lid or viewer tracking, unlike Minecraft's chest.
 */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    public static final BlockEntityType<ChestBlockEntity> TYPE = BlockEntityType.vanilla("chest", ChestBlockEntity::new, Blocks.CHEST);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state, 27); }
}
