package io.github.velvonor.mc.servus.foundation.logistics.duct;

import io.github.velvonor.mc.servus.foundation.placement.AssistedBlockItem;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssists;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The item of one duct line. Used without sneaking on a duct that lacks the line, it adds the line
 * to that duct; otherwise it places a new duct carrying the line, and sneaking extends a run of
 * the line from its far end.
 */
public class LineItem extends AssistedBlockItem {
    private final Line line;

    public LineItem(Block block, Line line, Item.Properties properties) {
        super(block, new DuctAssist(line), properties);
        this.line = line;
    }

    /** Adds this item's line to the duct; false when the duct already has it. */
    protected boolean addTo(UtilityDuctBlockEntity duct) {
        return duct.addLine(line);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        boolean sneak = player != null && player.isSecondaryUseActive();
        if (!sneak && level.getBlockEntity(context.getClickedPos()) instanceof UtilityDuctBlockEntity duct
                && !duct.has(line)) {
            // Only the server changes the duct; both sides report SUCCESS. One item is used up
            // unless the player builds instantly.
            if (!level.isClientSide() && addTo(duct) && (player == null || !player.getAbilities().instabuild)) {
                context.getItemInHand().shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        return super.useOn(context);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Where the new duct lands: the far end of the run for an assisted placement, else the
        // clicked spot. An assisted placement without a target places nothing.
        BlockPos pos = PlacementAssists.applies(context, placementAssist())
                ? PlacementAssists.target(context, placementAssist()).map(PlacementAssists.Target::pos).orElse(null)
                : context.getClickedPos();
        InteractionResult result = super.place(context);
        Level level = context.getLevel();
        if (result.consumesAction() && pos != null && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct) {
            addTo(duct);
        }
        return result;
    }
}
