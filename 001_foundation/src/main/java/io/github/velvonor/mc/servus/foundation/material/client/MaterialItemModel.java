/*
 * Renders an item from one baked block model, swapping its placeholder-textured quads for the
 * sprite of the material the stack carries. Unbaked resolves and bakes the referenced model at
 * load, keeping its top-level quads, render properties and transform. For each stack, update reads
 * the material through the skin, adds this model and the material to the render identity, and
 * fills a single layer from a per-material quad cache. Items pass an empty swap map, so only the
 * placeholder is retextured.
 */
package io.github.velvonor.mc.servus.foundation.material.client;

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
 * An item {@link ItemModel} that emits a baked model's geometry with its placeholder-textured
 * quads retextured to the stack's material. Quads are retextured once per material and cached.
 */
public final class MaterialItemModel implements ItemModel {

    private final QuadCollection quads;
    private final ModelRenderProperties properties;
    private final Matrix4fc transformation;
    private final Vector3fc[] extents;
    /**
     * Retextured quad lists keyed by material; this class never removes entries.
     */
    private final Map<Identifier, List<BakedQuad>> byMaterial = new ConcurrentHashMap<>();
    private final MaterialSkin skin;

    private MaterialItemModel(
            final QuadCollection quads,
            final ModelRenderProperties properties,
            final Matrix4fc transformation,
            final MaterialSkin skin) {
        this.quads = quads;
        this.properties = properties;
        this.transformation = transformation;
        this.skin = skin;
        // Computed once from the base quads and shared by the layer of every material.
        this.extents = CuboidItemModelWrapper.computeExtents(quads.getAll());
    }

    private List<BakedQuad> quadsFor(final Identifier material) {
        // computeIfAbsent builds each material's list once; List.copyOf makes the shared cached
        // list unmodifiable.
        return byMaterial.computeIfAbsent(material, id -> {
            final TextureAtlasSprite sprite = MaterialTextures.spriteOf(id);
            final List<BakedQuad> result = new ArrayList<>();
            for (final BakedQuad quad : quads.getAll()) {
                // With the empty swap map, only quads whose sprite is the skin's placeholder
                // change and the rest are kept as they are.
                result.add(MaterialTextures.apply(quad, skin.placeholder(), sprite, Map.<Identifier, Identifier>of()));
            }
            return List.copyOf(result);
        });
    }

    @Override
    public void update(
            final ItemStackRenderState output,
            final ItemStack item,
            final ItemModelResolver resolver,
            final ItemDisplayContext displayContext,
            @Nullable final ClientLevel level,
            @Nullable final ItemOwner owner,
            final int seed) {
        final Identifier material = skin.itemMaterial(item);
        // The model and the material both join the identity, so stacks that differ only in
        // material are not treated as the same render.
        output.appendModelIdentityElement(this);
        output.appendModelIdentityElement(material);
        final ItemStackRenderState.LayerRenderState layer = output.newLayer();
        // The supplier returns the extents computed in the constructor.
        layer.setExtents(() -> extents);
        layer.setLocalTransform(transformation);
        properties.applyToLayer(layer, displayContext);
        // Copies the cached quads into the layer's list, leaving the cache itself untouched.
        layer.prepareQuadList().addAll(quadsFor(material));
    }

    public record Unbaked(Identifier model, MaterialSkin skin) implements ItemModel.Unbaked {

        @Override
        public void resolveDependencies(final ResolvableModel.Resolver resolver) {
            // Declaring the dependency makes the model available to baker.getModel in bake.
            resolver.markDependency(model);
        }

        @Override
        public ItemModel bake(final ItemModel.BakingContext context, final Matrix4fc transformation) {
            final ModelBaker baker = context.blockModelBaker();
            final ResolvedModel resolved = baker.getModel(model);
            final TextureSlots slots = resolved.getTopTextureSlots();
            // Only top geometry is baked, with identity rotation; the transformation passed to
            // bake is applied as the layer's local transform instead.
            final QuadCollection quads = resolved.bakeTopGeometry(slots, baker, BlockModelRotation.IDENTITY);
            final ModelRenderProperties properties = ModelRenderProperties.fromResolvedModel(baker, resolved, slots);
            return new MaterialItemModel(quads, properties, transformation, skin);
        }

        @Override
        public MapCodec<MaterialItemModel.Unbaked> type() {
            // A kind skin returns KIND_ITEM_CODEC and a custom skin returns a codec bound to
            // itself, so the reported type matches the codec that built this Unbaked.
            return skin.itemCodec();
        }
    }
}
