/*
 * Pattern storage block: it faces the player who placed it, and its block state holds a facing,
 * the network's online flag and a lit-lane count. On the server, the ticker hands ticking to
 * PatternStorageBlockEntity.serverTick. Using the block shows an overlay with the used-slot count
 * against the capacity, both read from the block entity. This class declares the three properties
 * and their starting values, and their later changes happen elsewhere.
 */
package io.github.velvonor.mc.servus.shuttles.pattern;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Pattern Storage: holds the data line's patterns. Its front shows how full it is in
 * {@link PatternLights#LIGHTS} lights; using it tells how many patterns it holds.
 */
public class PatternStorageBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<PatternStorageBlock> CODEC = simpleCodec(PatternStorageBlock::new);

    /**
     * Reuses the vanilla horizontal facing, so only the four compass directions are valid values.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Lit lanes on the front, 0 (empty) to 9 (full). */
    public static final IntegerProperty LIGHTS = IntegerProperty.create("lights", 0, PatternLights.LIGHTS);

    public PatternStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // setValue fails for a property missing from the state definition, so this list must stay
        // in step with createBlockStateDefinition. A new block starts facing north, offline and
        // unlit.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(StorageNodeBlocks.ONLINE, false)
                .setValue(LIGHTS, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Any property added here also needs a starting value in the constructor's default state.
        builder.add(FACING, StorageNodeBlocks.ONLINE, LIGHTS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block is drawn from its model.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PatternStorageBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The lamp tick casts to a server level, so clients get no ticker.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null for any other entity type, so serverTick only receives
        // PatternStorageBlockEntity instances.
        return createTickerHelper(type, ServusShuttlesBlockEntities.PATTERN_STORAGE.get(),
                PatternStorageBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // "N of M patterns" above the hotbar, sent from the server only.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PatternStorageBlockEntity storage) {
            // The size of usedSlots() fills the first placeholder and capacity() fills the second.
            // For example, 3 filled slots out of 27 give the arguments 3 and 27.
            player.sendOverlayMessage(Component.translatable("message.servus_shuttles.pattern_storage.count",
                    storage.usedSlots().size(), storage.capacity()));
        }
        // SUCCESS is returned on both sides, even when the entity is missing, so the click is
        // consumed either way.
        return InteractionResult.SUCCESS;
    }
}
