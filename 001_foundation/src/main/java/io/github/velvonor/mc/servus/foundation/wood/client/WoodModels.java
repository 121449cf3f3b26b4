package io.github.velvonor.mc.servus.foundation.wood.client;

import io.github.velvonor.mc.servus.foundation.wood.Wood;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;

/**
 * Client-only hooks: wraps every registered wood block's baked blockstate
 * models in a WoodModel and registers the wood item model codec.
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class WoodModels {

    private WoodModels() {}

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Entries are replaced in place through setValue.
        Map<BlockState, BlockStateModel> models = event.getBakingResult().blockStateModels();
        for (Map.Entry<BlockState, BlockStateModel> entry : models.entrySet()) {
            Identifier blockId = BuiltInRegistries.BLOCK.getKey(entry.getKey().getBlock());
            // The instanceof check stops a model from being wrapped twice. Blocks must be passed
            // to Wood.register before baking, or they stay unwrapped. Wrapping always uses
            // WoodSkin.WOOD.
            if (Wood.isWoodBlock(blockId) && !(entry.getValue() instanceof WoodModel)) {
                entry.setValue(new WoodModel(entry.getValue()));
            }
        }
    }

    // Item side: the wood skin's item-model codec under its item model type.
    @SubscribeEvent
    public static void onRegisterItemModels(RegisterItemModelsEvent event) {
        // Registers the codec under servus_foundation:wood; item model definitions select it by
        // that type.
        event.register(WoodSkin.WOOD.itemModelType(), WoodSkin.WOOD.itemCodec());
    }
}
