package io.github.velvonor.mc.servus.shuttles.controller;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.BlockEntityItems;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.foundation.team.Teams;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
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
 * The warehouse controller: one per warehouse, it owns the site. Placing it hands the site to the
 * placer's team; using it opens the controller screen. The network drives its lamps and power, so
 * it needs no ticker of its own.
 */
public class WarehouseControllerBlock extends BaseEntityBlock implements Wrenchable {

    public static final MapCodec<WarehouseControllerBlock> CODEC = simpleCodec(WarehouseControllerBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public WarehouseControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
        return new WarehouseControllerBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The site belongs to the placing player's team; without an owner it can neither wake
        // nor trade with other sites.
        if (placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof WarehouseControllerBlockEntity controller) {
            controller.setTeam(Teams.teamOf(player));
        }
        // A carried span does not travel: the site starts over at its new home chunk.
        if (level.getBlockEntity(pos) instanceof WarehouseControllerBlockEntity controller) {
            controller.resetSpan();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The opening packet carries what the client menu reads: position, upgrade slots, name.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof WarehouseControllerBlockEntity controller) {
            player.openMenu(controller, buf -> WarehouseControllerMenu.writeOpening(buf, controller));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // Only a sneaking player dismantles: the item carries the site, the upgrades drop on their own.
        boolean dismantle = player != null && player.isShiftKeyDown();
        if (!level.isClientSide() && dismantle) {
            ItemStack drop = new ItemStack(this);
            if (level.getBlockEntity(pos) instanceof WarehouseControllerBlockEntity controller) {
                controller.dropUpgrades(level, pos);
                BlockEntityItems.saveToItem(controller, drop, level.registryAccess());
            }
            Block.popResource(level, pos, drop);
            level.removeBlock(pos, false);
        }
        return dismantle ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
