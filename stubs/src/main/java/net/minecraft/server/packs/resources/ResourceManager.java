// Stand-in for Minecraft's ResourceManager: only what Servus calls.
// Lists data files under data/<namespace>/<path> of some roots.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    static ResourceManager ofRoots(List<Path> roots) {
        return (path, filter) -> {
            Map<Identifier, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
            for (Path root : roots) {
                Path data = root.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String rel = ns.relativize(file).toString().replace('\\', '/');
                                // A file or namespace name with characters outside the allowed set
                                // throws here and ends the listing, while Minecraft's packs log
                                // and skip such a file.
                                Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString(), rel);
                                if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return found;
        };
    }
}
