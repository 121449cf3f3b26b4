/*
 * Links the outbound station block to its block entity, and everything else comes from
 * StationBlock. Each placed block gets a new OutboundStationBlockEntity. On the server, the ticker
 * runs OutboundStationBlockEntity.serverTick for entities of the registered outbound type.
 */
package io.github.velvonor.mc.servus.shuttles.outbound;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.station.StationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Outbound Station: shuttles keep its buffer stocked to the keep slots, and it hands the items on.
 */
public class OutboundStationBlock extends StationBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone, so the block carries no extra
     * fields to encode.
     */
    public static final MapCodec<OutboundStationBlock> CODEC = simpleCodec(OutboundStationBlock::new);

    public OutboundStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OutboundStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server moves items.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null unless the requested type is the registered outbound
        // station type, so serverTick only ever receives OutboundStationBlockEntity instances.
        return createTickerHelper(type, ServusShuttlesBlockEntities.OUTBOUND_STATION.get(), OutboundStationBlockEntity::serverTick);
    }
}
