// Stand-in for Minecraft's RenderTypes: only what Servus calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType DEBUG_QUADS = RenderType.create("debug_quads", RenderSetup.builder(null).createRenderSetup());
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType entityCutout(Identifier texture) {
        // Memoized per texture like the game's, but with no pipeline or texture.
        return ENTITY_CUTOUT.computeIfAbsent(texture,
                t -> RenderType.create("entity_cutout[" + t + "]", RenderSetup.builder(null).createRenderSetup()));
    }
}
