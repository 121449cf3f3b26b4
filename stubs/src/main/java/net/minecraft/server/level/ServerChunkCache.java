// Stand-in for Minecraft's ServerChunkCache: only what Servus calls.
// This world keeps no chunks: a chunk counts as present once a block was placed in it.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
}
