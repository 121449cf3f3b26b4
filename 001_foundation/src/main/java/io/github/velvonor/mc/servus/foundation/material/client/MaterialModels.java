/*
 * Hooks into the client model pipeline. After baking, each block state model whose block has a
 * material kind is replaced by a MaterialModel for that kind. The kind-based item codec is also
 * registered under MaterialSkin.ITEM_MODEL_TYPE so that item model definitions can name it.
 */
package io.github.velvonor.mc.servus.foundation.material.client;

import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;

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

/** Wraps the baked state models of every material-carrying block in a {@link MaterialModel}. */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class MaterialModels {

    private MaterialModels() {
    }

    @SubscribeEvent
    public static void onModifyBakingResult(final ModelEvent.ModifyBakingResult event) {
        final Map<BlockState, BlockStateModel> models = event.getBakingResult().blockStateModels();
        for (final Map.Entry<BlockState, BlockStateModel> entry : models.entrySet()) {
            // The kind is looked up by block id, so every state of a material block is wrapped
            // with the same kind.
            final Identifier blockId = BuiltInRegistries.BLOCK.getKey(entry.getKey().getBlock());
            final MaterialKind kind = Material.kindOf(blockId);
            // The instanceof check keeps a model that is already a MaterialModel from being
            // wrapped a second time.
            if (kind != null && !(entry.getValue() instanceof MaterialModel)) {
                // setValue replaces the model in the baking result's map in place.
                entry.setValue(new MaterialModel(entry.getValue(), kind));
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterItemModels(final RegisterItemModelsEvent event) {
        event.register(MaterialSkin.ITEM_MODEL_TYPE, MaterialSkin.KIND_ITEM_CODEC);
    }
}
