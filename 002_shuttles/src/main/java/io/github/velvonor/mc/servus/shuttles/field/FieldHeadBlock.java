package io.github.velvonor.mc.servus.shuttles.field;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jspecify.annotations.Nullable;

/**
 * The head of a rail field. Its front shows how ripe the field is ({@link #RIPE}), a problem
 * ({@link #PROBLEM}) and a fully corroded mesh ({@link #CORRODED}); the block entity sets them.
 * Buckets pour water in, any other use opens the menu.
 */
public class FieldHeadBlock extends BaseEntityBlock {
    public static final MapCodec<FieldHeadBlock> CODEC = simpleCodec(FieldHeadBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** The ripe bar, 0 to 5 steps. */
    public static final IntegerProperty RIPE = IntegerProperty.create("ripe", 0, 5);
    public static final BooleanProperty PROBLEM = BooleanProperty.create("problem");
    public static final BooleanProperty CORRODED = BooleanProperty.create("corroded");

    public FieldHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RIPE, 0)
                .setValue(PROBLEM, false)
                .setValue(CORRODED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RIPE, PROBLEM, CORRODED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FieldHeadBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the head.
        if (level.isClientSide()) {
            return null;
        }
        return createTickerHelper(type, ServusShuttlesBlockEntities.FIELD_HEAD.get(),
            (tickLevel, tickPos, tickState, head) -> FieldHeadBlockEntity.serverTick(tickLevel, tickPos, tickState, head));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Anything that is no fluid container falls through to the menu.
        if (!Transfer.isFluidContainer(stack)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The head's outside handler only fills and takes water, so a full head or another fluid
        // leaves the container as it was.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FieldHeadBlockEntity head) {
            FluidUtil.interactWithFluidHandler(player, hand, pos, head.fluidHandler());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu reads the head's position from the opening buffer.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FieldHeadBlockEntity head) {
            player.openMenu(head, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
