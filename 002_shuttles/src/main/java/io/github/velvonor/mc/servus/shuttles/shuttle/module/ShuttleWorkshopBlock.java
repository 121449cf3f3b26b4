package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.BlockEntityItems;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The shuttle workshop. Using it opens the workshop menu; a sneaking carrot dismantles it into
 * one item that keeps the shuttle, the supplies and the wood, and ends a build by hand.
 */
public class ShuttleWorkshopBlock extends BaseEntityBlock implements Wrenchable {
    public static final MapCodec<ShuttleWorkshopBlock> CODEC = simpleCodec(ShuttleWorkshopBlock::new);

    public ShuttleWorkshopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShuttleWorkshopBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // The carrot is left to its own use, which dismantles through onWrench.
        if (stack.getItem() instanceof ConfigurationCarrotItem) {
            return InteractionResult.PASS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client menu gets the position and the live tier sheet.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ShuttleWorkshopBlockEntity workshop) {
            player.openMenu(workshop, (Consumer<RegistryFriendlyByteBuf>)
                    buf -> ShuttleWorkshopMenu.writeOpening(buf, pos, ShuttlesStatsManager.INSTANCE.shuttleTiers()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Player player = context.getPlayer();
        // A plain carrot does nothing here; only a sneaking player dismantles.
        if (player == null || !player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ShuttleWorkshopBlockEntity workshop) {
            // The build by hand ends before saving, so the item never carries a running build.
            workshop.cancelHandBuild();
            ItemStack drop = new ItemStack(this);
            BlockEntityItems.saveToItem(workshop, drop, level.registryAccess());
            // The contents now live only in the item, so removing the block drops nothing else.
            workshop.clearForDismantle();
            Block.popResource(level, pos, drop);
            level.removeBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }
}
