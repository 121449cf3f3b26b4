package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.material.MaterialBlockItem;
import io.github.velvonor.mc.servus.foundation.placement.AssistedItem;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssist;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssists;
import io.github.velvonor.mc.servus.shuttles.field.FarmRailBlock;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The elevator item. Used on a shaft segment it adds a segment on top of the shaft; used on a
 * warehouse rail it takes the rail's place and its wood, and the rail comes back when the segment
 * goes. Sneaking on a segment grows the shaft through {@link ElevatorAssist}.
 */
public class ElevatorItem extends MaterialBlockItem implements AssistedItem {
    public ElevatorItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public PlacementAssist placementAssist() {
        return ElevatorAssist.INSTANCE;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        Block block = level.getBlockState(clicked).getBlock();
        if (block instanceof ElevatorBlock && !context.isSecondaryUseActive()) {
            return buildUp(context, clicked);
        }
        // Farm rails stay; only warehouse rails give their place to a segment.
        if (block instanceof RailBlock && !(block instanceof FarmRailBlock)) {
            return replaceRail(context, clicked);
        }
        return super.useOn(context);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        return PlacementAssists.place(context, placementAssist(), super::place);
    }

    /** Places the segment on the first free height above the clicked shaft. */
    private InteractionResult buildUp(UseOnContext context, BlockPos clicked) {
        Level level = context.getLevel();
        OptionalInt top = ShaftTop.firstFree(clicked.getY(), level.getMaxY() + 1, ElevatorBlock.isSegment(level, clicked));
        if (top.isEmpty()) {
            return InteractionResult.FAIL;
        }
        // Clicking the top face of the highest segment lands the new one above it; a blocked
        // height refuses the placement and keeps the item.
        PlacementAssists.Target target = new PlacementAssists.Target(clicked.atY(top.getAsInt()), Direction.UP);
        return super.place(target.context(new BlockPlaceContext(context)));
    }

    /** Puts a segment where the rail stood; the segment remembers the rail and takes its wood. */
    private InteractionResult replaceRail(UseOnContext context, BlockPos rail) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        Identifier wood = level.getBlockEntity(rail) instanceof RailBlockEntity old ? old.materialSlot().raw() : null;
        BlockState state = Block.updateFromNeighbourShapes(getBlock().defaultBlockState(), level, rail);
        if (!level.setBlock(rail, state, Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        if (level.getBlockEntity(rail) instanceof ElevatorBlockEntity segment) {
            segment.applyComponentsFromItemStack(stack);
            if (wood != null) {
                segment.materialSlot().set(wood);
            }
            segment.rememberRail(wood);
        }
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
