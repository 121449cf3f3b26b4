/*
 * Declares the storage terminal block with two state properties, a horizontal facing and the
 * ONLINE flag from StorageNodeBlocks, defaulting to north and offline. Placement turns it to face
 * the placing player and leaves ONLINE false; on the server its block entity is ticked through
 * StorageTerminalBlockEntity.serverTick, and using it with an empty hand opens the terminal's menu
 * with the block position as the opening data.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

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
 * The Storage Terminal: browses the warehouse stock, requests and crafts items. Its lamp shows whether it reaches an online warehouse.
 */
public class StorageTerminalBlock extends BaseEntityBlock {

    public static final MapCodec<StorageTerminalBlock> CODEC = simpleCodec(StorageTerminalBlock::new);

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * valid values.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public StorageTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // stateDefinition is built from createBlockStateDefinition during the super constructor,
        // so both properties exist by now; setting a property missing from it would throw.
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
        builder.add(FACING, StorageNodeBlocks.ONLINE);
    }

    /**
     * For a player looking east the horizontal direction is EAST, so the terminal faces WEST;
     * ONLINE keeps its default false.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StorageTerminalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the terminal.
        if (level.isClientSide()) return null;
        // The lambda forwards the ticker arguments unchanged to the static serverTick, and
        // createTickerHelper returns it only for the STORAGE_TERMINAL block entity type.
        return createTickerHelper(type, ServusShuttlesBlockEntities.STORAGE_TERMINAL.get(),
                (tickLevel, pos, tickState, entity) -> StorageTerminalBlockEntity.serverTick(tickLevel, pos, tickState, entity));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client menu reads the position alone from the opening packet.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StorageTerminalBlockEntity terminal) {
            player.openMenu(terminal, pos);
        }
        // SUCCESS is returned on both sides, including when no terminal entity is found, so the
        // use is consumed in every case.
        return InteractionResult.SUCCESS;
    }
}
