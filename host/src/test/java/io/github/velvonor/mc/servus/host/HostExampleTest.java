/*
 * Runs HostExample.main with standard output captured, then loads both mods again. It checks that
 * no registration failed, that the printout says so, and that each mod put entries into five
 * built-in registries and the payload registrar.
 */
package io.github.velvonor.mc.servus.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.shuttles.ServusShuttles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class HostExampleTest {
    @Test
    void loadsBothModsWithTheirRegistriesFilledAndNothingFailed() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            HostExample.main(new String[0]);
        } finally {
            // Restores the real stream even if main throws, so later output isn't swallowed.
            System.setOut(out);
        }
        // A fresh load for the assertions, since main's own result isn't reachable from here.
        ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class, ServusShuttles.class);
        assertEquals(List.of(), loaded.failures());
        assertTrue(printed.toString().contains("failed registrations: 0"));
        for (String modId : List.of("servus_foundation", "servus_shuttles")) {
            for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                    BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.MENU, BuiltInRegistries.TEST_FUNCTION)) {
                assertTrue(registry.keySet().stream().anyMatch(id -> id.getNamespace().equals(modId)),
                        modId + " registered nothing in " + registry.key());
            }
            assertTrue(PayloadRegistrar.registrations().keySet().stream().anyMatch(id -> id.getNamespace().equals(modId)));
            // Passes for either mod as long as any root command starts with servus_.
            assertTrue(loaded.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                    .anyMatch(node -> node.getName().startsWith("servus_")));
        }
    }
}
