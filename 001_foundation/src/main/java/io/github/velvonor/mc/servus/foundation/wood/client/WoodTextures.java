package io.github.velvonor.mc.servus.foundation.wood.client;

import io.github.velvonor.mc.servus.foundation.wood.Wood;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.model.quad.MutableQuad;

/**
 * Texture re-targeting shared by the block and item paths: board quads get
 * the wood's sprite, quads whose texture has a swap get the swap's sprite,
 * all others stay as they are.
 */
public final class WoodTextures {

    private WoodTextures() {}

    /** Looks up a texture in the block atlas. */
    static TextureAtlasSprite atlasSprite(Identifier texture) {
        // An unknown texture yields the atlas's missing sprite, not an exception.
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(texture);
    }

    /** The particle sprite of the wood's planks block. */
    public static TextureAtlasSprite spriteOf(Identifier wood) {
        // The wood's planks block supplies the sprite from its default state's particle material.
        // Unknown ids go through Wood.block and so resolve to DEFAULT.
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(Wood.block(wood).defaultBlockState()).sprite();
    }

    static BakedQuad apply(BakedQuad quad, Identifier board, TextureAtlasSprite planks,
                           Map<Identifier, Identifier> swaps) {
        // Compared by texture id, the same form as Wood.BOARD.
        Identifier name = quad.materialInfo().sprite().contents().name();
        // The board rule wins over any swap listed for the same texture.
        if (name.equals(board)) {
            return retexture(quad, planks);
        }
        Identifier swap = swaps.get(name);
        // Untouched quads are returned as the same instance.
        return swap == null ? quad : retexture(quad, atlasSprite(swap));
    }

    /** Moves the quad onto another sprite, keeping its layer and item render type. */
    static BakedQuad retexture(BakedQuad quad, TextureAtlasSprite sprite) {
        BakedQuad.MaterialInfo info = quad.materialInfo();
        // setFrom copies the quad, so the cached base quad is never modified.
        return new MutableQuad()
                .setFrom(quad)
                .setSpriteAndMoveUv(sprite, info.layer(), info.itemRenderType())
                .toBakedQuad();
    }
}
