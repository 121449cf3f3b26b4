/*
 * A shuttle garage block whose placement chooses where the doorway faces and whose occupied check
 * keeps a garage with shuttles in place. getStateForPlacement gathers a clicked rail, the rails on
 * the four horizontal sides and the player's look. It lets GarageFacing pick the doorway Side and
 * stores FACING as the direction opposite it, converting between Direction and Side through
 * Conversions. Uses fall through to the garage menu, except for the configuration carrot. A
 * sneaking wrench on the server either refuses with a message while shuttles remain, or drops the
 * block as an item and removes it.
 */
package io.github.velvonor.mc.servus.shuttles.garage;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A shuttle garage. Its doorway is on the side opposite {@link #FACING} and docks the one rail
 * the shuttles leave by; using it opens the garage menu. A garage holding shuttles can be neither
 * broken nor dismantled.
 */
public class ShuttleGarageBlock extends BaseEntityBlock implements Wrenchable {
    public static final MapCodec<ShuttleGarageBlock> CODEC = simpleCodec(ShuttleGarageBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public ShuttleGarageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new garage starts facing north, offline and idle until placement and the network
        // change it.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(StorageNodeBlocks.ONLINE, false)
                .setValue(StorageNodeBlocks.ACTIVITY, StorageNodeBlocks.Activity.IDLE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, StorageNodeBlocks.ONLINE, StorageNodeBlocks.ACTIVITY);
    }

    /** Whether the block at the position is a garage that still holds shuttles. */
    public static boolean occupied(Level level, BlockPos pos) {
        // Any other block entity, or none, counts as unoccupied, so a non-garage position answers
        // false.
        return level.getBlockEntity(pos) instanceof ShuttleGarageBlockEntity garage && garage.shuttleCount() > 0;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockGetter level = context.getLevel();
        // A BlockPlaceContext reports the position the garage will fill, not the block that was
        // clicked.
        BlockPos pos = context.getClickedPos();
        // A rail whose side was clicked decides outright; otherwise the rails beside the new
        // garage and the way the player looks do (GarageFacing).
        Direction face = context.getClickedFace();
        // For example, clicking the east face of a rail puts the garage east of it, so the rail
        // lies west and clickedRail holds the Side for west. Clicking a top or bottom face gives
        // no clicked rail.
        Optional<Side> clickedRail = face.getAxis().isHorizontal()
                && level.getBlockState(pos.relative(face.getOpposite())).getBlock() instanceof RailBlock
                ? Optional.of(Conversions.toSide(face.getOpposite())) : Optional.empty();
        Set<Side> railsBeside = EnumSet.noneOf(Side.class);
        // Each of the four horizontal neighbours that is a rail is added, so railsBeside holds
        // zero to four sides.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(side)).getBlock() instanceof RailBlock) {
                railsBeside.add(Conversions.toSide(side));
            }
        }
        Side doorway = GarageFacing.doorway(clickedRail, railsBeside, Conversions.toSide(context.getHorizontalDirection()));
        // FACING points away from the doorway: a doorway that converts to west gives FACING east.
        return defaultBlockState().setValue(FACING, Conversions.toDirection(doorway).getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShuttleGarageBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // The carrot is left to its own use, which dismantles through onWrench.
        if (stack.getItem() instanceof ConfigurationCarrotItem) {
            // PASS lets the carrot's own use run, while TRY_WITH_EMPTY_HAND below sends any other
            // item on to useWithoutItem and the menu.
            return InteractionResult.PASS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu reads the garage's position from the opening buffer.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ShuttleGarageBlockEntity garage) {
            player.openMenu(garage, pos);
        }
        // SUCCESS is returned on both sides, also when no garage entity is found.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Player player = context.getPlayer();
        // Only a sneaking player dismantles.
        if (player == null || !player.isShiftKeyDown()) {
            // A use without a player, or by a player standing upright, passes so that other
            // handling can run.
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Only the server drops or removes anything; the client just returns the result.
        if (!level.isClientSide()) {
            // A garage with shuttles is kept, and the player only sees the occupied message above
            // the hotbar.
            if (occupied(level, pos)) {
                player.sendOverlayMessage(Component.translatable("message.servus_shuttles.garage.occupied"));
            } else {
                // The drop is stamped with the wood while the block entity still exists.
                Block.popResource(level, pos, Material.stamp(new ItemStack(this), level.getBlockEntity(pos)));
                level.removeBlock(pos, false);
            }
        }
        // Once the player is sneaking, the result is SUCCESS on client and server, even when an
        // occupied garage refused.
        return InteractionResult.SUCCESS;
    }
}
