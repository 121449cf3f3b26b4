/*
 * Renders an item from one referenced model by replacing its board-textured quads with the planks
 * sprite of the stack's wood. Unbaked names the model and carries the skin. bake resolves the
 * model through the block model baker and bakes its quads once. update asks the skin which wood
 * the stack carries and fills a single layer with quads re-textured for that wood. Those quads are
 * built lazily and cached per wood id. No texture swaps are applied on this path.
 */
package io.github.velvonor.mc.servus.foundation.wood.client;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Item-side twin of {@link WoodModel}: bakes the referenced model once and
 * re-textures its board quads per wood, caching the result per wood id.
 */
public final class WoodItemModel implements ItemModel {

    private final QuadCollection quads;
    private final ModelRenderProperties properties;
    private final Matrix4fc transformation;
    private final Vector3fc[] extents;
    /**
     * Keyed by the wood id the skin returns. Entries are never removed, so the map grows by one
     * list per distinct wood rendered.
     */
    private final Map<Identifier, List<BakedQuad>> byWood = new ConcurrentHashMap<>();
    private final WoodSkin skin;

    private WoodItemModel(QuadCollection quads, ModelRenderProperties properties, Matrix4fc transformation,
                          WoodSkin skin) {
        this.quads = quads;
        this.properties = properties;
        this.transformation = transformation;
        this.skin = skin;
        // Computed once from the baked quads. Re-texturing only moves sprites and UVs, so these
        // extents serve every wood.
        this.extents = CuboidItemModelWrapper.computeExtents(quads.getAll());
    }

    private List<BakedQuad> quadsFor(Identifier wood) {
        return byWood.computeIfAbsent(wood, key -> {
            TextureAtlasSprite planks = WoodTextures.spriteOf(key);
            List<BakedQuad> result = new ArrayList<>();
            for (BakedQuad quad : quads.getAll()) {
                // The empty swap map means only board quads change. apply returns any other quad
                // unchanged.
                result.add(WoodTextures.apply(quad, skin.board(), planks, Map.of()));
            }
            // An immutable copy, because the cached list is handed to every layer that shows this
            // wood.
            return List.copyOf(result);
        });
    }

    @Override
    public void update(ItemStackRenderState output, ItemStack item, ItemModelResolver resolver,
                       ItemDisplayContext displayContext, @Nullable ClientLevel level,
                       @Nullable ItemOwner owner, int seed) {
        // The skin decides which wood the stack shows; the wood is part of the model identity.
        Identifier wood = skin.itemWood(item);
        // The model and its wood together form the identity, so stacks that differ only in wood
        // are not treated as the same render state.
        output.appendModelIdentityElement(this);
        output.appendModelIdentityElement(wood);
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.setExtents(() -> extents);
        layer.setLocalTransform(transformation);
        properties.applyToLayer(layer, displayContext);
        // The first render of a wood builds and caches its quads. Later renders reuse the cached
        // list.
        layer.prepareQuadList().addAll(quadsFor(wood));
    }

    public record Unbaked(Identifier model, WoodSkin skin) implements ItemModel.Unbaked {

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            resolver.markDependency(model);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            // The referenced model is resolved as a block model and supplies the texture slots
            // that hold the board texture.
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel resolved = baker.getModel(model);
            TextureSlots slots = resolved.getTopTextureSlots();
            // This bakes with identity rotation. The item transformation is applied later through
            // the layer's local transform.
            QuadCollection quads = resolved.bakeTopGeometry(slots, baker, BlockModelRotation.IDENTITY);
            ModelRenderProperties properties = ModelRenderProperties.fromResolvedModel(baker, resolved, slots);
            return new WoodItemModel(quads, properties, transformation, skin);
        }

        @Override
        public MapCodec<Unbaked> type() {
            // The codec comes from the skin, so decoding yields an Unbaked that already carries
            // this skin.
            return skin.itemCodec();
        }
    }
}
