package io.github.velvonor.mc.servus.foundation.item;

import io.github.velvonor.mc.servus.foundation.block.SideConfigWrench;
import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationComponents;
import io.github.velvonor.mc.servus.foundation.side.SideLayer;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The wrench. Used on a {@link Wrenchable} block it hands the click to the block (cycle a side,
 * sneak to dismantle); on other blocks it turns them when the config allows. Used in the air it
 * switches between the item and the fluid layer of the side modes.
 */
public class ConfigurationCarrotItem extends Item {

    public ConfigurationCarrotItem(Properties properties) {
        super(properties);
    }

    /** The layer this carrot edits; items unless switched to fluids. */
    public static SideLayer layer(ItemStack stack) {
        String stored = stack.get(ServusFoundationComponents.CARROT_LAYER.get());
        for (SideLayer layer : SideLayer.values()) {
            if (layer.key().equals(stored)) {
                return layer;
            }
        }
        return SideLayer.ITEMS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof Wrenchable wrenchable) {
            return wrenchable.onWrench(context, state);
        }
        if (ServusFoundationConfig.wrenchRotatesBlocks()) {
            BlockState turned = turned(state);
            if (turned != state) {
                if (!level.isClientSide()) {
                    level.setBlock(pos, turned, Block.UPDATE_ALL);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /** The state turned a quarter clockwise, or the next facing; itself when it has no facing. */
    private static BlockState turned(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing.getClockWise());
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.cycle(BlockStateProperties.FACING);
        }
        return state;
    }

    /** In the air: switch the layer and say which one is now on. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        SideLayer next = layer(stack).next();
        stack.set(ServusFoundationComponents.CARROT_LAYER.get(), next.key());
        if (!level.isClientSide()) {
            player.sendOverlayMessage(Component.translatable("message.servus_foundation.carrot_layer",
                    SideConfigWrench.layerName(next)));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        tooltip.accept(Component.translatable("message.servus_foundation.carrot_layer",
                SideConfigWrench.layerName(layer(stack))).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.servus_foundation.carrot_layer_hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
