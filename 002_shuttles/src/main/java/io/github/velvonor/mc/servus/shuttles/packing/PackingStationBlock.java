/*
 * Places the packing station and its block entity, and ticks that entity on the server. On use, it
 * opens the entity's menu. The rest of its block behaviour comes from StationBlock. Its opening
 * packet is written by PackingStationMenu.writeOpening from the live block entity, so what the
 * client receives depends on that entity's state when the menu opens.
 */
package io.github.velvonor.mc.servus.shuttles.packing;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.station.StationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Packing Station: the warehouse's shipping hub. Its screen opens with its buffer, outgoing and upgrade sizes.
 */
public class PackingStationBlock extends StationBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone, and no other field needs saving.
     */
    public static final MapCodec<PackingStationBlock> CODEC = simpleCodec(PackingStationBlock::new);

    public PackingStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PackingStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server moves items.
        if (level.isClientSide()) return null;
        // createTickerHelper yields null for any other entity type, so serverTick only runs on
        // PackingStationBlockEntity instances.
        return createTickerHelper(type, ServusShuttlesBlockEntities.PACKING_STATION.get(), PackingStationBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client menu sizes its mirrors from the opening packet, so it carries more than the
        // position that the other stations send.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PackingStationBlockEntity point) {
            // The block entity is the menu provider, and the consumer writes the extra opening
            // data into the same packet from that entity.
            player.openMenu(point, buf -> PackingStationMenu.writeOpening(buf, point));
        }
        // SUCCESS is returned on both sides, even when no packing entity is found, so the click
        // ends here and does not go on to item use.
        return InteractionResult.SUCCESS;
    }
}
