/*
 * Looks up sprites and rebuilds baked quads onto another sprite. spriteOf reads a material's
 * texture from the particle sprite of its block's default state. apply then decides for each quad
 * whether the placeholder, a swap entry or neither applies, and retexture copies the quad onto the
 * chosen sprite.
 */
package io.github.velvonor.mc.servus.foundation.material.client;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.model.quad.MutableQuad;

/** Shared mechanics for retexturing a placeholder-textured baked quad to a material's sprite. */
public final class MaterialTextures {

    private MaterialTextures() {
    }

    static TextureAtlasSprite atlasSprite(final Identifier texture) {
        // Reads a texture id straight from the block atlas; apply uses it for swap targets.
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(texture);
    }

    public static TextureAtlasSprite spriteOf(final Identifier material) {
        // The material id is treated as a block id, and its sprite is the particle material the
        // baked model set gives that block's default state.
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(BuiltInRegistries.BLOCK.getValue(material).defaultBlockState())
                .sprite();
    }

    static BakedQuad apply(
            final BakedQuad quad,
            final Identifier placeholder,
            final TextureAtlasSprite sprite,
            final Map<Identifier, Identifier> swaps) {
        final Identifier name = quad.materialInfo().sprite().contents().name();
        // The placeholder takes precedence: a quad using it never consults the swap map.
        if (name.equals(placeholder)) {
            return retexture(quad, sprite);
        }
        final Identifier swap = swaps.get(name);
        // A quad matching neither is returned as the same instance, not a copy.
        return swap == null ? quad : retexture(quad, atlasSprite(swap));
    }

    static BakedQuad retexture(final BakedQuad quad, final TextureAtlasSprite sprite) {
        final BakedQuad.MaterialInfo info = quad.materialInfo();
        // The quad keeps its layer and item render type, while the sprite is replaced and the UVs
        // are moved onto the new sprite.
        return new MutableQuad()
                .setFrom(quad)
                .setSpriteAndMoveUv(sprite, info.layer(), info.itemRenderType())
                .toBakedQuad();
    }
}
