/*
 * Checks that reloading the datapack changes the shared warehouse stats within their lower limits.
 * A temporary pack sets three values: a wake grace of 0 is kept, a sources_per_tick of 0 is raised
 * to 1, and a garage capacity of 7 is taken as given. The finally block reloads with no packs, so
 * ShuttlesStatsManager.INSTANCE goes back to its defaults for other tests.
 */
package io.github.velvonor.mc.servus.shuttles.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShuttlesStatsTest {
    @Test
    void reloadedDatapackTunesTheWarehouseWithinItsFloorsAndFallsBackToDefaults(@TempDir Path pack) throws Exception {
        // The listener is the one registered under LISTENER_ID on the server reload event, so
        // calling reload on it runs the same path a datapack reload takes.
        var listener = ShuttlesWorld.LOADED.event(AddServerReloadListenersEvent.class).getListeners()
                .get(ShuttlesStatsManager.LISTENER_ID);
        Path warehouse = pack.resolve("data/servus_shuttles/shuttles/warehouse.json");
        Files.createDirectories(warehouse.getParent());
        Files.writeString(warehouse, "{\"wake_grace_seconds\": 0, \"sources_per_tick\": 0, \"garage_capacity\": 7}");
        try {
            listener.reload(ResourceManager.ofRoots(List.of(pack)));
            assertEquals(0, ShuttlesStatsManager.INSTANCE.wakeGraceTicks());
            // A sources_per_tick of 0 is raised to 1, while a wake grace of 0 stays 0, so each
            // stat has its own lower limit.
            assertEquals(1, ShuttlesStatsManager.INSTANCE.sourcesPerTick());
            assertEquals(7, ShuttlesStatsManager.INSTANCE.garageCapacity());
        } finally {
            listener.reload(ResourceManager.ofRoots(List.of()));
        }
        // The default is stored in seconds and read back in ticks, at 20 ticks per second.
        assertEquals(ShuttlesStatsManager.DEFAULT_WAKE_GRACE_SECONDS * 20, ShuttlesStatsManager.INSTANCE.wakeGraceTicks());
    }
}
