/*
 * Wraps a block's model and, at each position, reads the wood and optional texture swaps from the
 * model data there. Every part of the wrapped model is replaced by a copy whose board quads use
 * the wood's planks sprite and whose swapped textures use their replacements. Copies are cached
 * per part, wood and swap map. Re-texturing keeps each face culled or unculled as before, along
 * with the part's ambient occlusion and particle material. The position-aware particle material
 * follows the wood, while the position-free particle material and the material flags come from the
 * wrapped model.
 */
package io.github.velvonor.mc.servus.foundation.wood.client;

import io.github.velvonor.mc.servus.foundation.wood.Wood;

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
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * Wraps a block's baked model and re-textures each collected part: quads
 * using the skin's board texture get the wood's sprite, optional swaps
 * replace other textures, all remaining quads pass through untouched.
 * Re-textured parts are cached per (base part, wood, swaps).
 */
public final class WoodModel implements DynamicBlockStateModel {

    private final BlockStateModel base;
    private final WoodSkin skin;
    /**
     * The record uses value equality, so an equal swap map held in another instance still hits the
     * cache. Entries are never removed.
     */
    private record PartKey(BlockStateModelPart part, Identifier wood, Map<Identifier, Identifier> swaps) {}
    private final Map<PartKey, BlockStateModelPart> parts = new ConcurrentHashMap<>();

    public WoodModel(BlockStateModel base) {
        // The WOOD skin reads Wood.PROPERTY, falls back to oak planks and applies swaps.
        this(base, WoodSkin.WOOD);
    }

    public WoodModel(BlockStateModel base, WoodSkin skin) {
        this.base = base;
        this.skin = skin;
    }

    /** The skin's ModelData property, its fallback when unpopulated. */
    private Identifier woodOf(ModelData data) {
        Identifier wood = data.get(skin.property());
        // Before the model data is populated, the block renders with the skin's fallback wood.
        return wood != null ? wood : skin.fallback();
    }

    /** Empty for skins without swaps or when no swaps are set. */
    private Map<Identifier, Identifier> swapsOf(ModelData data) {
        // For a skin with swaps disabled, Wood.SWAPS is ignored even when present.
        Map<Identifier, Identifier> swaps = skin.swaps() ? data.get(Wood.SWAPS) : null;
        return swaps != null ? swaps : Map.of();
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                             List<BlockStateModelPart> output) {
        ModelData data = level.getModelData(pos);
        Identifier wood = woodOf(data);
        Map<Identifier, Identifier> swaps = swapsOf(data);
        List<BlockStateModelPart> baseParts = new ArrayList<>();
        // The base parts go into a scratch list so each one can be swapped for its cached copy
        // before it reaches output.
        base.collectParts(level, pos, state, random, baseParts);
        for (BlockStateModelPart part : baseParts) {
            // For example, two positions with the same part, wood and swaps share one re-textured
            // part.
            output.add(parts.computeIfAbsent(new PartKey(part, wood, swaps), key -> retexture(part, wood, swaps)));
        }
    }

    private BlockStateModelPart retexture(BlockStateModelPart part, Identifier wood,
                                          Map<Identifier, Identifier> swaps) {
        TextureAtlasSprite planks = WoodTextures.spriteOf(wood);
        QuadCollection.Builder builder = new QuadCollection.Builder();
        // The null direction returns the unculled quads, which stay unculled in the copy.
        for (BakedQuad quad : part.getQuads(null)) {
            builder.addUnculledFace(WoodTextures.apply(quad, skin.board(), planks, swaps));
        }
        for (Direction direction : Direction.values()) {
            for (BakedQuad quad : part.getQuads(direction)) {
                builder.addCulledFace(direction, WoodTextures.apply(quad, skin.board(), planks, swaps));
            }
        }
        // The particle material still comes from the base part, not from the wood.
        return new SimpleModelWrapper(builder.build(), part.useAmbientOcclusion(), part.particleMaterial());
    }

    @Override
    public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        Identifier wood = woodOf(level.getModelData(pos));
        // With a position known, particles use the planks block's particle sprite for the stored
        // wood.
        return new Material.Baked(WoodTextures.spriteOf(wood), false);
    }

    @Override
    public Material.Baked particleMaterial() {
        // Without a position there is no model data, so the wrapped model's material is used.
        return base.particleMaterial();
    }

    @Override
    @BakedQuad.MaterialFlags
    public int materialFlags() {
        return base.materialFlags();
    }
}
