// Stand-in for Minecraft's ModelManager: only what Servus calls.
package net.minecraft.client.resources.model;

import java.util.Map;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import org.jspecify.annotations.Nullable;

/**
 * Holds the applied baking result. Until the host applies one (after posting ModifyBakingResult),
 * every state answers the missing model.
 */
public class ModelManager {
    private static final Material.Baked MISSING_MATERIAL = new Material.Baked(new TextureAtlasSprite(
            new SpriteContents(MissingTextureAtlasSprite.getLocation()), 0, 1, 0, 1), false);

    private ModelBakery.BakingResult bakingResult = new ModelBakery.BakingResult();
    private BlockStateModelSet blockStateModelSet = blockStates(bakingResult);
    /**
     * Built with no fluid models, so each fluid state gets the missing model with no tint source.
     */
    private FluidStateModelSet fluidStateModelSet = new FluidStateModelSet(Map.of(), new FluidModel(MISSING_MATERIAL, null));

    private static BlockStateModelSet blockStates(ModelBakery.BakingResult result) {
        // The missing model here has no quads; the game's missing model is a full cube with the
        // missing texture.
        return new BlockStateModelSet(result.blockStateModels(), new SingleVariant(
                new SimpleModelWrapper(new QuadCollection.Builder().build(), false, MISSING_MATERIAL)));
    }

    public <T> @Nullable T getStandaloneModel(StandaloneModelKey<T> key) {
        return bakingResult.standaloneModels().get(key);
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModelSet;
    }
}
