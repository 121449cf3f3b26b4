// Stand-in for Minecraft's BlockStateModelSet: only what Servus calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.level.block.state.BlockState;

/** The baked block-state models; a state without one gets the missing model. */
public record BlockStateModelSet(Map<BlockState, BlockStateModel> models, BlockStateModel missing) {
    public BlockStateModel get(BlockState state) {
        return models.getOrDefault(state, missing);
    }

    public Material.Baked getParticleMaterial(BlockState state) {
        return get(state).particleMaterial();
    }
}
