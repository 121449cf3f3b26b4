package io.github.velvonor.mc.servus.foundation.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Which anchors' areas the local player has on show, kept on the client only.
 *
 * <p>Cleared when the player logs out.
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class AnchorRangeView {

    /** Shown anchor positions, per dimension. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> SHOWN = new HashMap<>();

    private AnchorRangeView() {}

    public static boolean isShown(ResourceKey<Level> dimension, BlockPos pos) {
        var shown = SHOWN.get(dimension);
        return shown != null && shown.contains(pos);
    }

    /** Shows an anchor's area, or hides it if already shown. */
    public static void toggle(ResourceKey<Level> dimension, BlockPos pos) {
        var shown = SHOWN.computeIfAbsent(dimension, k -> new HashSet<>());
        // remove returns false only when absent, so one call either hides or shows. An immutable
        // copy is stored because a mutable BlockPos changed later would corrupt the set.
        if (!shown.remove(pos)) shown.add(pos.immutable());
    }

    /** The shown anchors of one dimension. */
    public static Set<BlockPos> shown(ResourceKey<Level> dimension) {
        // Returns the live set, or an unmodifiable empty one. Callers removing while iterating
        // must copy first.
        return SHOWN.getOrDefault(dimension, Set.of());
    }

    /** Drops one anchor from view. */
    public static void forget(ResourceKey<Level> dimension, BlockPos pos) {
        var shown = SHOWN.get(dimension);
        if (shown != null) shown.remove(pos);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping all entries stops positions from one world showing in the next.
        SHOWN.clear();
    }
}
