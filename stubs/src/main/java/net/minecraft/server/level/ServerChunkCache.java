// Stand-in for Minecraft's ServerChunkCache: only what Servus calls.
// This world keeps no chunks, so every chunk counts as present.
package net.minecraft.server.level;

public class ServerChunkCache {
    public boolean hasChunk(int x, int z) { return true; }
}
