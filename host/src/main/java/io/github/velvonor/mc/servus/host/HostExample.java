/*
 * Loads both mods through ModLoader and either hands the result's data run an absolute folder or
 * prints a report for each mod. The report filters every built-in registry, the payload
 * registrations and the registered game tests by the mod's namespace. It then prints the server's
 * root commands, the event subscriber count and each failed registration.
 */
package io.github.velvonor.mc.servus.host;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.shuttles.ServusShuttles;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Does the loader's part: loads both mods and prints what each registered, or, given {@code data <folder>},
 * runs their client data run into the folder.
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) {
        ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class, ServusShuttles.class);
        // Only exactly two arguments that start with data take this branch; data alone falls
        // through to the report.
        if (args.length == 2 && args[0].equals("data")) {
            Path folder = Path.of(args[1]).toAbsolutePath();
            loaded.runData(folder);
            System.out.println("data run wrote to " + folder);
            return;
        }
        for (String modId : new String[] {"servus_foundation", "servus_shuttles"}) {
            System.out.println("== " + modId);
            // A TreeMap prints the registries sorted by path; registries with no entry from the
            // mod are left out.
            Map<String, Integer> counts = new TreeMap<>();
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                int count = (int) registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
                if (count > 0) {
                    // Keyed by the registry's path alone, so 3 items from the mod print as item:
                    // 3.
                    counts.put(registry.key().identifier().getPath(), count);
                }
            }
            counts.forEach((registry, count) -> System.out.println("  " + registry + ": " + count));
            System.out.println("  payloads: " + PayloadRegistrar.registrations().keySet().stream()
                    .filter(id -> id.getNamespace().equals(modId)).map(Identifier::getPath).sorted().toList());
            RegisterGameTestsEvent tests = loaded.event(RegisterGameTestsEvent.class);
            System.out.println("  game tests: " + tests.getTests().keySet().stream()
                    .filter(id -> id.getNamespace().equals(modId)).count());
        }
        // Root command names are not filtered by namespace and are printed once, after both mods.
        System.out.println("commands: " + loaded.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(node -> node.getName()).sorted().toList());
        System.out.println("event subscribers: " + loaded.subscribers().size());
        System.out.println("failed registrations: " + loaded.failures().size());
        loaded.failures().forEach(failure -> System.out.println("  " + failure));
    }
}
