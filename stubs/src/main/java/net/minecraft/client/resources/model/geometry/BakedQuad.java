// Stand-in for Minecraft's BakedQuad: only what Servus calls.
package net.minecraft.client.resources.model.geometry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * One baked quad: four vertices (x, y, z in block units), their u, v atlas coordinates, an ARGB
 * colour, the face direction and the material. Immutable; equality is identity.
 */
public final class BakedQuad {
    private final float[] positions;
    private final float[] uvs;
    private final int color;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    /** positions: 12 floats (x, y, z per vertex); uvs: 8 floats (u, v per vertex). */
    public BakedQuad(float[] positions, float[] uvs, int color, Direction direction, MaterialInfo materialInfo) {
        this.positions = positions.clone();
        this.uvs = uvs.clone();
        this.color = color;
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    /** Component 0, 1, 2 (x, y, z) of a vertex's position. */
    public float positionComponent(int vertex, int component) {
        return positions[vertex * 3 + component];
    }

    public float u(int vertex) {
        return uvs[vertex * 2];
    }

    public float v(int vertex) {
        return uvs[vertex * 2 + 1];
    }

    public int color() {
        return color;
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
            int tintIndex, boolean shade) {
    }

    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE,
            ElementType.TYPE_USE})
    public @interface MaterialFlags {
    }
}
