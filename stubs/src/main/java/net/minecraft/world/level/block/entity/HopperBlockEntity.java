// Stand-in for Minecraft's HopperBlockEntity: only what Servus calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ContainerItemHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    public static final BlockEntityType<HopperBlockEntity> TYPE = BlockEntityType.vanilla("hopper", HopperBlockEntity::new, Blocks.HOPPER);
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state, 5); }

    // One item out through the facing side, then one item in from the inventory above; after a move it rests 8 ticks.
    public void tick() {
        // Moves items even when powered and never picks up dropped items. Minecraft's hopper stops
        // when ENABLED is false and also takes item entities from above.
        if (--cooldown > 0) return;
        Direction facing = getBlockState().getValue(HopperBlock.FACING);
        ResourceHandler<ItemResource> self = ContainerItemHandler.of(this);
        ResourceHandler<ItemResource> target = getLevel().getCapability(Capabilities.Item.BLOCK, getBlockPos().relative(facing), facing.getOpposite());
        ResourceHandler<ItemResource> above = getLevel().getCapability(Capabilities.Item.BLOCK, getBlockPos().above(), Direction.DOWN);
        boolean moved = target != null && ResourceHandlerUtil.moveFirst(self, target, resource -> true, 1, null) != null;
        moved |= above != null && ResourceHandlerUtil.moveFirst(above, self, resource -> true, 1, null) != null;
        if (moved) cooldown = 8;
    }
}
