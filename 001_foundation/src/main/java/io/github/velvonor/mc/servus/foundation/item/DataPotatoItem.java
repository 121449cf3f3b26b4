/*
 * Handles a right-click with the analyser. useOn reads the clicked block, and only when that block
 * implements PotatoInspectable does it ask the block for its report, passing the exact hit
 * location, and send each line to the player. The tooltip adds one grey hint line below the
 * default ones.
 */
package io.github.velvonor.mc.servus.foundation.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The analyser. Used on a {@link PotatoInspectable} block it prints the block's report to the
 * player's chat and changes nothing.
 */
public class DataPotatoItem extends Item {

    public DataPotatoItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Any other block gets PASS, so the click is left unconsumed.
        if (!(state.getBlock() instanceof PotatoInspectable inspectable)) {
            return InteractionResult.PASS;
        }
        // The report is built on the server only and goes to the clicking player's chat.
        if (!level.isClientSide() && context.getPlayer() instanceof ServerPlayer player) {
            for (Component line : inspectable.potatoReport(level, pos, state, context.getClickLocation())) {
                player.sendSystemMessage(line);
            }
        }
        // SUCCESS is returned on both sides for an inspectable block, even on the client where no
        // report is built, so both sides treat the click as used.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        tooltip.accept(Component.translatable("tooltip.servus_foundation.data_potato").withStyle(ChatFormatting.GRAY));
    }
}
