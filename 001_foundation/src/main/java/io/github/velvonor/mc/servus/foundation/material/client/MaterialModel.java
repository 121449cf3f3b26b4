/*
 * Wraps a block's baked state model so each rendered part is rebuilt with material textures read
 * from the block's model data. collectParts gathers the base parts for the position, reads the
 * material (or the skin's fallback) and, when the skin allows it, the swap map. It then outputs
 * cached retextured copies keyed on part, material and swaps. Position-aware particles follow the
 * material's sprite, while the position-free particle and the material flags come from the base
 * model.
 */
package io.github.velvonor.mc.servus.foundation.material.client;

import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * Material retexturing as a load-time model wrapper. Every baked quad using the skin placeholder
 * gets the material's sprite, quads named in the texture swaps get their swapped sprite, and every
 * other quad passes through untouched. Retextured parts are cached per material and swaps.
 */
public final class MaterialModel implements DynamicBlockStateModel {

    private final BlockStateModel base;
    private final MaterialSkin skin;

    /**
     * Record equality compares part, material and swap map by value, so equal swap maps share one
     * cache entry.
     */
    private record PartKey(BlockStateModelPart part, Identifier material, Map<Identifier, Identifier> swaps) {}

    /**
     * Nothing is removed here; the cache gains one entry per distinct part, material and swap
     * combination rendered.
     */
    private final Map<PartKey, BlockStateModelPart> parts = new ConcurrentHashMap<>();

    public MaterialModel(final BlockStateModel base, final MaterialKind kind) {
        this(base, MaterialSkin.of(kind));
    }

    public MaterialModel(final BlockStateModel base, final MaterialSkin skin) {
        this.base = base;
        this.skin = skin;
    }

    private Identifier materialOf(final ModelData data) {
        final Identifier material = data.get(skin.property());
        // A block whose model data lacks the property renders with the skin's fallback.
        return material != null ? material : skin.fallback();
    }

    private Map<Identifier, Identifier> swapsOf(final ModelData data) {
        // Skins built with swaps false ignore any Material.SWAPS in the data; a missing map
        // becomes Map.of() so the cache key never holds null.
        final Map<Identifier, Identifier> swaps = skin.swaps() ? data.get(Material.SWAPS) : null;
        return swaps != null ? swaps : Map.of();
    }

    @Override
    public void collectParts(
            final BlockAndTintGetter level,
            final BlockPos pos,
            final BlockState state,
            final RandomSource random,
            final List<BlockStateModelPart> output) {
        final ModelData data = level.getModelData(pos);
        final Identifier material = materialOf(data);
        final Map<Identifier, Identifier> swaps = swapsOf(data);
        // Base parts go into a scratch list first so each can be replaced by its retextured copy
        // before reaching output.
        final List<BlockStateModelPart> baseParts = new ArrayList<>();
        base.collectParts(level, pos, state, random, baseParts);
        for (final BlockStateModelPart part : baseParts) {
            // On a cache miss the part is retextured once; later frames with the same key reuse
            // that copy.
            output.add(parts.computeIfAbsent(new PartKey(part, material, swaps), key -> retexture(part, material, swaps)));
        }
    }

    private BlockStateModelPart retexture(
            final BlockStateModelPart part,
            final Identifier material,
            final Map<Identifier, Identifier> swaps) {
        final TextureAtlasSprite sprite = MaterialTextures.spriteOf(material);
        final QuadCollection.Builder quads = new QuadCollection.Builder();
        // Unculled quads, from the null direction, stay unculled, and each direction's quads are
        // added back under that same direction so face culling is preserved.
        for (final BakedQuad quad : part.getQuads(null)) {
            quads.addUnculledFace(MaterialTextures.apply(quad, skin.placeholder(), sprite, swaps));
        }
        for (final Direction direction : Direction.values()) {
            for (final BakedQuad quad : part.getQuads(direction)) {
                quads.addCulledFace(direction, MaterialTextures.apply(quad, skin.placeholder(), sprite, swaps));
            }
        }
        // Ambient occlusion and the part's own particle material carry over unchanged.
        return new SimpleModelWrapper(quads.build(), part.useAmbientOcclusion(), part.particleMaterial());
    }

    @Override
    public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial(
            final BlockAndTintGetter level, final BlockPos pos, final BlockState state) {
        final Identifier material = materialOf(level.getModelData(pos));
        // At a known position the particle uses the material's sprite, so it matches the
        // retextured body.
        return new net.minecraft.client.resources.model.sprite.Material.Baked(MaterialTextures.spriteOf(material), false);
    }

    @Override
    public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() {
        // Without a position there is no model data to read, so the base model's particle is used.
        return base.particleMaterial();
    }

    @Override
    @BakedQuad.MaterialFlags
    public int materialFlags() {
        return base.materialFlags();
    }
}
