/*
 * Declares the inbound station block: each placed block gets an InboundStationBlockEntity, and on
 * the server that entity is ticked through InboundStationBlockEntity.serverTick; anything else is
 * inherited from StationBlock.
 */
package io.github.velvonor.mc.servus.shuttles.station;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Inbound Station: takes items in from pipes and pulling sides for the shuttles to put away.
 */
public class InboundStationBlock extends StationBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone, matching the single-argument
     * constructor.
     */
    public static final MapCodec<InboundStationBlock> CODEC = simpleCodec(InboundStationBlock::new);

    public InboundStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InboundStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server moves items.
        if (level.isClientSide()) return null;
        // createTickerHelper hands back the ticker only when the requested type is the registered
        // INBOUND_STATION type and null otherwise, so serverTick only ever receives an inbound
        // station entity.
        return createTickerHelper(type, ServusShuttlesBlockEntities.INBOUND_STATION.get(), InboundStationBlockEntity::serverTick);
    }
}
