package io.github.velvonor.mc.servus.foundation.logistics.facade;

import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlock;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsComponents;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * A facade panel dressed in a block's texture, placed on the clicked face of a utility duct. {@link #hollow} decides whether the panel is
 * a full cover or a hollow one.
 */
public class FacadeItem extends Item {

    /**
     * Shared by examples() and hollowExamples(), so both lists hold the same blocks in the same
     * order.
     */
    public static final List<Block> EXAMPLES = List.of(
            Blocks.STONE,
            Blocks.STONE_BRICKS,
            Blocks.OAK_PLANKS,
            Blocks.BRICKS,
            Blocks.DEEPSLATE_TILES);

    private final boolean hollow;

    public FacadeItem(final Properties properties, final boolean hollow) {
        super(properties);
        this.hollow = hollow;
    }

    /** Whether this item places a hollow panel. */
    public boolean hollow() {
        return hollow;
    }

    /** A full facade stack of {@code block}. */
    public static ItemStack of(final Block block, final int count) {
        return of(block, count, false);
    }

    /** A facade stack of {@code block}; hollow chooses the hollow facade over the full one. */
    public static ItemStack of(final Block block, final int count, final boolean hollow) {
        // The hollow flag picks which registered item the stack is; the wrapped block is stored
        // the same way for both.
        final Item item = hollow
                ? ServusLogisticsItems.HOLLOW_FACADE.get()
                : ServusLogisticsItems.FACADE.get();
        final ItemStack stack = new ItemStack(item, count);
        stack.set(ServusLogisticsComponents.FACADE_BLOCK.get(), block);
        return stack;
    }

    /** One full facade per example block. */
    public static List<ItemStack> examples() {
        return EXAMPLES.stream().map(block -> of(block, 1)).toList();
    }

    /** One hollow facade per example block. */
    public static List<ItemStack> hollowExamples() {
        return EXAMPLES.stream().map(block -> of(block, 1, true)).toList();
    }

    /** The wrapped block of a facade item, stone when none is set. */
    public static Block blockOf(final ItemStack stack) {
        final Block block = stack.get(ServusLogisticsComponents.FACADE_BLOCK.get());
        // A stack without the component still names, tooltips and places as stone rather than
        // failing.
        return block == null ? Blocks.STONE : block;
    }

    @Override
    public Component getName(final ItemStack stack) {
        final String key = hollow
                ? "item.servus_foundation.hollow_facade.named"
                : "item.servus_foundation.facade.named";
        // The wrapped block's name is the translation argument, so one key serves every block.
        return Component.translatable(key, blockOf(stack).getName());
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final TooltipContext context,
            final TooltipDisplay display,
            final Consumer<Component> tooltipAdder,
            final TooltipFlag tooltipFlag) {
        tooltipAdder.accept(Component.translatable("item.servus_foundation.facade.hint"));
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Level level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        // PASS leaves the click to other handling when the target is not a duct.
        if (!(level.getBlockState(pos).getBlock() instanceof UtilityDuctBlock)) {
            return InteractionResult.PASS;
        }
        // Only the server changes the duct. The client reports SUCCESS without asking setPanel, so
        // it can show a success the server later refuses.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct) {
            if (!duct.setPanel(context.getClickedFace(), blockOf(context.getItemInHand()).defaultBlockState(), hollow)) {
                // A refused panel returns before the shrink, so no item is spent.
                return InteractionResult.FAIL;
            }
            final Player player = context.getPlayer();
            // With no player the item is always spent; only a player with instabuild keeps it.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
