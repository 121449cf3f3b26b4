package io.github.velvonor.mc.servus.foundation.placement;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * A {@link BlockItem} that honours a {@link PlacementAssist}. Everything else delegates to vanilla; when the assist
 * does not apply it places exactly like a {@link BlockItem}.
 */
public class AssistedBlockItem extends BlockItem implements AssistedItem {

    private final PlacementAssist assist;

    public AssistedBlockItem(Block block, PlacementAssist assist, Item.Properties properties) {
        super(block, properties);
        this.assist = assist;
    }

    @Override
    public PlacementAssist placementAssist() {
        return assist;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Vanilla placement is passed in as the fallback. Without sneaking or a start block this
        // places as BlockItem does.
        return PlacementAssists.place(context, assist, super::place);
    }
}
