/*
 * Defines the block behind every station. Its block state holds a horizontal facing, set on
 * placement, plus the network's online flag and the station's activity. A plain right-click opens
 * the station's menu on the server. A configuration carrot is passed through to the item's own
 * handling. The wrench hands the station's side configuration to the shared wrench logic.
 */
package io.github.velvonor.mc.servus.shuttles.station;

import io.github.velvonor.mc.servus.foundation.block.SideConfigWrench;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block shared by all stations: a horizontal facing plus the network's online and activity states. Using it
 * opens the station's menu; the wrench configures its sides.
 */
public abstract class StationBlock extends BaseEntityBlock implements Wrenchable {

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * possible.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    protected StationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new block starts facing north, offline and idle until those values are changed.
        this.registerDefaultState(
            this.stateDefinition
                .any()
                .setValue(FACING, Direction.NORTH)
                .setValue(StorageNodeBlocks.ONLINE, false)
                .setValue(StorageNodeBlocks.ACTIVITY, StorageNodeBlocks.Activity.IDLE)
        );
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, StorageNodeBlocks.ONLINE, StorageNodeBlocks.ACTIVITY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back towards the placer: a player looking north places a block that
        // faces south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result) {
        // A configuration carrot is left to the item's own use instead of opening the menu.
        if (stack.getItem() instanceof ConfigurationCarrotItem) {
            return InteractionResult.PASS;
        }

        // For any other item the game retries the click as empty-handed. That reaches
        // useWithoutItem, so holding an item does not stop the menu from opening.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult result) {
        // The menu opens only on the server, while both sides return SUCCESS so each treats the
        // click as handled.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            player.openMenu(station, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            // The shared wrench logic gets a callback that spills this station's buffer at the
            // clicked position.
            return SideConfigWrench.use(context, this, station, () -> station.dropContents(level, pos));
        }
        // Without a station block entity the wrench still reports success and changes nothing.
        return InteractionResult.SUCCESS;
    }
}
