package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.material.MaterialBlockItem;
import io.github.velvonor.mc.servus.foundation.placement.AssistedItem;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssist;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssists;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * The item of a rail or farm rail. It carries the sleepers' wood like any material block, and
 * sneak-placing on a rail extends its run ({@link RailAssist}).
 */
public class RailItem extends MaterialBlockItem implements AssistedItem {
    public RailItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public PlacementAssist placementAssist() {
        return RailAssist.INSTANCE;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Without sneaking on a rail this places as a plain block item.
        return PlacementAssists.place(context, placementAssist(), super::place);
    }
}
