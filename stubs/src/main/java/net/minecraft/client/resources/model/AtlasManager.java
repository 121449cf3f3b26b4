// Stand-in for Minecraft's AtlasManager: only what Servus calls.
// An atlas is created on first request.
package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new LinkedHashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
