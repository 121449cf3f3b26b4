/*
 * Production terminal block: it faces the player who placed it and keeps its facing and the
 * network's online flag in its block state. On the server, it ticks its block entity through
 * ProductionTerminalBlockEntity.serverTick. When used, it opens the entity's menu. The client side
 * does nothing on use beyond returning SUCCESS, and the menu opening happens only on the server.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Production Terminal: overview of the data line's jobs, patterns, machines and CPUs, and the pattern editor. Its lamp follows the data line.
 */
public class ProductionTerminalBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<ProductionTerminalBlock> CODEC = simpleCodec(ProductionTerminalBlock::new);

    /**
     * Shares the vanilla horizontal facing, so only the four compass directions are valid.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public ProductionTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every property in the state definition needs a value here, and setValue fails for any
        // property not registered. The terminal starts facing north and offline.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(StorageNodeBlocks.ONLINE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Any property added here needs a matching default in the constructor.
        builder.add(FACING, StorageNodeBlocks.ONLINE);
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
        return new ProductionTerminalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the terminal.
        if (level.isClientSide()) return null;
        // The lambda passes all four arguments through unchanged, so it acts like a direct method
        // reference. createTickerHelper returns null for any entity type other than
        // PRODUCTION_TERMINAL.
        return createTickerHelper(type, ServusShuttlesBlockEntities.PRODUCTION_TERMINAL.get(),
                (tickLevel, pos, tickState, entity) -> ProductionTerminalBlockEntity.serverTick(tickLevel, pos, tickState, entity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client menu reads the position alone from the opening packet.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ProductionTerminalBlockEntity terminal) {
            // The terminal entity serves as the menu provider, and this overload writes only pos
            // into the opening packet.
            player.openMenu(terminal, pos);
        }
        // SUCCESS is returned on both sides, even without a terminal entity, so the click goes no
        // further.
        return InteractionResult.SUCCESS;
    }
}
