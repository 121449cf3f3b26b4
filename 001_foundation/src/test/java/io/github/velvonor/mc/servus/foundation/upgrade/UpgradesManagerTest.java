/*
 * Checks that the foundation mod hands the server exactly its nine data reload listeners. It then
 * feeds the upgrades listener a data file from a temporary pack and reads the result back through
 * upgrade slots. The listener is reloaded with an empty resource manager in a finally block, so
 * the shared listener goes back to its built-in values whatever the assertions do. The last
 * assertion confirms that reset.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradesManagerTest {
    @Test
    void everyStatsFileReloadsAndAnUpgradeFileReachesTheSlots(@TempDir Path pack) throws IOException {
        var listeners = MachineWorld.LOADED.event(AddServerReloadListenersEvent.class).getListeners();
        // Only ids in the servus_foundation namespace count, so listeners that other mods add do
        // not break the set comparison.
        Set<String> ids = listeners.keySet().stream().filter(id -> id.getNamespace().equals("servus_foundation"))
                .map(Identifier::getPath).collect(Collectors.toSet());
        assertEquals(Set.of("machine_stats_manager", "drive_stats_manager", "sink_stats_manager", "machine_profiles",
                "upgrades_manager", "duct_stats_manager", "tank_stats_manager", "cable_tiers_manager",
                "packet_limits_manager"), ids);

        Path file = pack.resolve("data/servus_foundation/data/upgrades.json");
        Files.createDirectories(file.getParent());
        // The bad entry sits beside a valid one, and the test expects the valid multiplier of 3 to
        // apply anyway.
        Files.writeString(file, "{\"servus_foundation:speed_upgrade\": {\"speed_multiplier\": 3}, \"bad\": 1}");
        PreparableReloadListener listener = listeners.get(UpgradesManager.LISTENER_ID);
        try {
            listener.reload(ResourceManager.ofRoots(List.of(pack)));
            UpgradeSlots slots = new UpgradeSlots(2, null);
            slots.insertItem(0, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()), false);
            slots.insertItem(1, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()), false);
            // Two speed upgrades at 3 each give 3 × 3 = 9.0.
            assertEquals(9.0, slots.multiplier());
        } finally {
            listener.reload(ResourceManager.ofRoots(List.of()));
        }
        assertEquals(2.0, Upgrades.multiplier(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())));
    }
}
