// Stand-in for NeoForge's ChunkEvent: only what Servus calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

/** The stand-in has no chunk storage: the chunk is known by its position only. */
public abstract class ChunkEvent extends Event {
    private final LevelAccessor level;
    private final Chunk chunk;

    protected ChunkEvent(LevelAccessor level, ChunkPos pos) {
        this.level = level;
        this.chunk = new Chunk(pos);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public record Chunk(ChunkPos getPos) {
    }

    public static class Load extends ChunkEvent {
        public Load(LevelAccessor level, ChunkPos pos) {
            super(level, pos);
        }
    }
}
