// Stand-in for Minecraft's TextureAtlasSprite: only what Servus calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }

    public float getUOffset(float u) {
        // Zero width gives 0 here; the game's plain division gives NaN or infinity.
        return u1 == u0 ? 0 : (u - u0) / (u1 - u0);
    }

    public float getVOffset(float v) {
        return v1 == v0 ? 0 : (v - v0) / (v1 - v0);
    }
}
