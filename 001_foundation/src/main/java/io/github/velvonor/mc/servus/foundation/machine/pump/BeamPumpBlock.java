package io.github.velvonor.mc.servus.foundation.machine.pump;

import io.github.velvonor.mc.servus.foundation.machine.TwoHalves;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pump two blocks tall with a walking beam on top. The lower half holds the machine; the upper
 * half carries the beam, has no block entity and no faces of its own, and leads every use back to
 * the lower half. Water leaves only through the lower half's back and sides, never its top, where
 * the upper half stands.
 */
public abstract class BeamPumpBlock extends PumpBlock {

    public static final EnumProperty<DoubleBlockHalf> HALF = TwoHalves.HALF;

    protected BeamPumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    /** The lower half's shape for a facing. */
    protected abstract VoxelShape lowerShape(Direction facing);

    /** The upper half's shape for a facing. */
    protected abstract VoxelShape upperShape(Direction facing);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HALF);
    }

    public static boolean isUpper(BlockState state) {
        return TwoHalves.isUpper(state);
    }

    /** The lower half's position, from either half. */
    public static BlockPos lowerPos(BlockState state, BlockPos pos) {
        return TwoHalves.lowerPos(state, pos);
    }

    /** The upper half matching a lower half: same facing and lit state, no stubs. */
    public BlockState upperOf(BlockState lower) {
        return defaultBlockState().setValue(HALF, DoubleBlockHalf.UPPER)
            .setValue(FACING, lower.getValue(FACING))
            .setValue(LIT, lower.getValue(LIT));
    }

    @Override
    protected boolean opensFace(BlockState state, Direction face) {
        // The upper half stands on the top face, and the upper half itself offers nothing.
        return !isUpper(state) && face != Direction.UP && super.opensFace(state, face);
    }

    @Override
    protected VoxelShape bodyShape(BlockState state) {
        Direction facing = state.getValue(FACING);
        return isUpper(state) ? upperShape(facing) : lowerShape(facing);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Null refuses the placement when there is no room for the upper half.
        return TwoHalves.canPlace(context) ? super.getStateForPlacement(context) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        TwoHalves.placeUpper(level, pos, upperOf(state));
        super.setPlacedBy(level, pos, state, placer, stack);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        BlockState kept = TwoHalves.keepTogether(this, state, direction, neighborState);
        // Any other direction is a stub update.
        if (kept == null) {
            return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
        }
        // The upper half follows the lower half's facing and lit state.
        if (!kept.isAir() && isUpper(kept)) {
            kept = kept.setValue(FACING, neighborState.getValue(FACING))
                .setValue(LIT, neighborState.getValue(LIT));
        }
        return kept;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        TwoHalves.breakPartner(this, level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return isUpper(state) ? null : super.newBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (!level.isClientSide()) {
            return super.getTicker(level, state, type);
        }
        // The client runs the stroke clock the beam is drawn from, following the synced LIT state.
        return type == blockEntityType()
            ? (lvl, pos, st, be) -> {
                if (be instanceof BeamPumpEngine engine) {
                    engine.strokeClock().tick(st.getValue(LIT));
                }
            }
            : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        return super.useWithoutItem(state, level, lowerPos(state, pos), player, hitResult);
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        return TwoHalves.forwardWrench(context, state, (ctx, st) -> super.onWrench(ctx, st));
    }
}
