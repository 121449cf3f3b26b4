// Stand-in for Minecraft's TextureAtlas: only what Servus calls.
// Sprites are the ones added through
// addSprite (the host's stand-in for stitching); any other name answers the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation()), 0, 1, 0, 1);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missing);
    }
}
