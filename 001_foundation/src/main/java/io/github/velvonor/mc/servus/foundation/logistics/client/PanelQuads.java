package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctShapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.quad.MutableQuad;

/**
 * Builds, once per (appearance, side, hollow), the quads a panelled duct
 * draws for a panel - one quad per (box, face) and source quad.
 *
 * <p>A panel looks like its source block, so each face reuses the source
 * block's own baked quads - their sprite, layer and tint index - and only
 * re-derives the geometry and UVs from the box.</p>
 *
 * <p>A face whose source has <em>several</em> quads keeps them all.</p>
 */
final class PanelQuads {

    /** The tint-index base a panel's quads are coloured from. */
    static final int PANEL_TINT_BASE = 200;

    /**
     * The tint indices one side's panel occupies, so panels on different
     * sides keep separate tint indices.
     */
    static final int TINTS_PER_SIDE = 16;

    /** Half-transparent white ARGB, for the see-through quads. */
    private static final int SEE_THROUGH = 0x80FFFFFF;

    /**
     * Cache key: one bake per source appearance, panel side and hollow flag.
     */
    private record Key(BlockState state, Direction side, boolean hollow) {
    }

    private final Map<Key, List<BakedQuad>> cache = new ConcurrentHashMap<>();

    /** The same panels made see-through; see {@link #seeThroughQuads}. */
    private final Map<Key, List<BakedQuad>> seeThrough = new ConcurrentHashMap<>();

    /**
     * The panel quads for {@code side}, baked once and cached.
     */
    List<BakedQuad> quads(final BlockState state, final Direction side, final boolean hollow) {
        // Bakes at most once per key; later calls return the cached immutable list.
        return cache.computeIfAbsent(new Key(state, side, hollow), PanelQuads::bake);
    }

    /**
     * The same panels made see-through - every baked quad given a
     * half-transparent colour and moved onto the translucent layer.
     */
    List<BakedQuad> seeThroughQuads(
            final BlockState state, final Direction side, final boolean hollow) {
        // quads() fills the other map; computing into this same map from inside its own mapping
        // function is not allowed by ConcurrentHashMap.
        return seeThrough.computeIfAbsent(new Key(state, side, hollow), key -> {
            final List<BakedQuad> out = new ArrayList<>();
            // One builder for every quad; setFrom resets it from the solid quad on each pass.
            final MutableQuad repack = new MutableQuad();
            for (final BakedQuad solid : quads(state, side, hollow)) {
                repack.setFrom(solid);
                repack.setColor(SEE_THROUGH);
                repack.setSprite(
                        solid.materialInfo().sprite(),
                        ChunkSectionLayer.TRANSLUCENT,
                        Sheets.translucentBlockItemSheet());
                out.add(repack.toBakedQuad());
            }
            // Immutable, like the solid lists, since the cached list is shared by every caller.
            return List.copyOf(out);
        });
    }

    private static BlockStateModel modelOf(final BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
    }

    private static List<BakedQuad> bake(final Key key) {
        final BlockStateModel model = modelOf(key.state());
        final List<BakedQuad> out = new ArrayList<>();

        // The panel's boxes for this side, by direction ordinal, solid or hollow.
        for (final DuctShapes.Box box : DuctShapes.panel(key.side().ordinal(), key.hollow())) {
            for (final Direction face : Direction.values()) {
                final List<BakedQuad> sources = sources(model, face);
                // A face with no source quad still gets one face, so the panel has no holes.
                if (sources.isEmpty()) {
                    // No quad for this face - fall back to the model's
                    // particle material, untinted.
                    out.add(bakeFace(box, face, model.particleMaterial(), -1));
                } else {
                    // Every quad of the face, whatever its tint.
                    for (final BakedQuad source : sources) {
                        final int sourceTint = source.materialInfo().tintIndex();
                        // Tinted sources map into this side's tint range;
                        // untinted ones stay untinted.
                        final int tint = sourceTint >= 0
                                ? PANEL_TINT_BASE + key.side().ordinal() * TINTS_PER_SIDE
                                        + Math.floorMod(sourceTint, TINTS_PER_SIDE)
                                : -1;
                        out.add(bakeFace(box, face, source, tint));
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * The source's quads for {@code face}: its culled quads for that face, or,
     * when there are none, its unculled quads facing that direction.
     */
    private static List<BakedQuad> sources(final BlockStateModel model, final Direction face) {
        final List<BlockStateModelPart> parts = new ArrayList<>();
        // Fixed seed, so a model with random variants picks the same one on every bake and the
        // cache stays consistent.
        model.collectParts(RandomSource.create(42L), parts);
        final List<BakedQuad> cull = new ArrayList<>();
        final List<BakedQuad> onto = new ArrayList<>();
        for (final BlockStateModelPart part : parts) {
            cull.addAll(part.getQuads(face));
            for (final BakedQuad quad : part.getQuads(null)) {
                if (quad.direction() == face) {
                    onto.add(quad);
                }
            }
        }
        // Culled quads win; unculled ones facing the direction are used only when no culled quad
        // exists.
        return cull.isEmpty() ? onto : cull;
    }

    /**
     * The face on {@code face} of box {@code b}, scaled from pixels to block units.
     */
    private static MutableQuad boxFace(final DuctShapes.Box b, final Direction face) {
        // Box coordinates are in pixels, 0 to 16: 4 becomes 0.25.
        return new MutableQuad().setCubeFace(
                face,
                b.x0() / 16f, b.y0() / 16f, b.z0() / 16f,
                b.x1() / 16f, b.y1() / 16f, b.z1() / 16f);
    }

    private static BakedQuad bakeFace(
            final DuctShapes.Box b, final Direction face, final BakedQuad source, final int tint) {
        // The source's material - sprite, layer and item render type - not
        // just its bare sprite.
        final BakedQuad.MaterialInfo info = source.materialInfo();
        // UVs come from the box position, not the source's, so the texture lines up with the
        // panel's place in the block.
        return boxFace(b, face)
                .setSprite(info.sprite(), info.layer(), info.itemRenderType())
                .bakeUvsFromPosition()
                .setTintIndex(tint)
                .setShade(true)
                .toBakedQuad();
    }

    private static BakedQuad bakeFace(
            final DuctShapes.Box b, final Direction face, final Material.Baked material, final int tint) {
        return boxFace(b, face)
                .setSprite(material)
                .bakeUvsFromPosition()
                .setTintIndex(tint)
                .setShade(true)
                .toBakedQuad();
    }

}
