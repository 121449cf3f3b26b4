// Stand-in for NeoForge's TicketController: only what Servus calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.jspecify.annotations.Nullable;

/** Keeps the chunks each block owner forces, per level; nothing is actually loaded. */
public class TicketController {
    private final Identifier id;
    /**
     * Kept but never called here; NeoForge calls it when a level loads, so saved tickets can be
     * checked.
     */
    private final @Nullable LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, TicketSet>> forced = new WeakHashMap<>();

    public TicketController(Identifier id) {
        this(id, null);
    }

    public TicketController(Identifier id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper helper);
    }

    /** True when the owner's tickets changed. */
    public synchronized boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        Map<BlockPos, TicketSet> owners = forced.computeIfAbsent(level, l -> new HashMap<>());
        TicketSet set = owners.computeIfAbsent(owner.immutable(),
                o -> new TicketSet(new LinkedHashSet<>(), new LinkedHashSet<>()));
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        Set<Long> chunks = ticking ? set.ticking() : set.nonTicking();
        boolean changed = add ? chunks.add(chunk) : chunks.remove(chunk);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) owners.remove(owner);
        return changed;
    }

    synchronized Map<BlockPos, TicketSet> tickets(ServerLevel level) {
        return new LinkedHashMap<>(forced.getOrDefault(level, Map.of()));
    }

    synchronized void removeAll(ServerLevel level, BlockPos owner) {
        Map<BlockPos, TicketSet> owners = forced.get(level);
        if (owners != null) owners.remove(owner);
    }
}
