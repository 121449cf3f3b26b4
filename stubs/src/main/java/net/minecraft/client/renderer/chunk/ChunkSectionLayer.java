// Stand-in for Minecraft's ChunkSectionLayer: only what Servus calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
