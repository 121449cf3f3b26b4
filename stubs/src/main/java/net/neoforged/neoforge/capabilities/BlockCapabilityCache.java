// Stand-in for NeoForge's BlockCapabilityCache: only what Servus calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jspecify.annotations.Nullable;

/**
 * Looks the capability up afresh on each call. Listeners run when the level reports a change at the
 * position through {@link #invalidate(ServerLevel, BlockPos)} (Level.invalidateCapabilities calls it);
 * a listener is dropped once its validity check answers false.
 */
public final class BlockCapabilityCache<T, C> {
    private static final Map<ServerLevel, Map<BlockPos, List<BlockCapabilityCache<?, ?>>>> LISTENING = new WeakHashMap<>();

    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable invalidationListener;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
            BooleanSupplier isValid, Runnable invalidationListener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
        this.isValid = isValid;
        this.invalidationListener = invalidationListener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level,
            BlockPos pos, C context) {
        return create(capability, level, pos, context, () -> true, () -> {});
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level,
            BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid,
                invalidationListener);
        synchronized (LISTENING) {
            LISTENING.computeIfAbsent(level, l -> new HashMap<>())
                    .computeIfAbsent(cache.pos, p -> new ArrayList<>()).add(cache);
        }
        return cache;
    }

    /** Runs the listeners of the still-valid caches at pos, dropping the others. */
    public static void invalidate(ServerLevel level, BlockPos pos) {
        List<BlockCapabilityCache<?, ?>> caches;
        synchronized (LISTENING) {
            Map<BlockPos, List<BlockCapabilityCache<?, ?>>> byPos = LISTENING.get(level);
            if (byPos == null || !byPos.containsKey(pos)) return;
            caches = new ArrayList<>(byPos.get(pos));
            byPos.get(pos).removeIf(cache -> !cache.isValid.getAsBoolean());
            if (byPos.get(pos).isEmpty()) byPos.remove(pos);
        }
        for (BlockCapabilityCache<?, ?> cache : caches) {
            if (cache.isValid.getAsBoolean()) cache.invalidationListener.run();
        }
    }

    /**
     * NeoForge's cache keeps its last answer until invalidated. This stub queries afresh on every
     * call, so the result can change without any listener having run.
     */
    public @Nullable T getCapability() {
        return capability.getCapability(level, pos, null, null, context);
    }
}
