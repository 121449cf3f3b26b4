// Stand-in for Minecraft's CachedOutput: only what Servus calls.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Where providers write their files; NO_CACHE writes each file unless it already holds the same bytes. */
public interface CachedOutput {
    CachedOutput NO_CACHE = (path, data) -> {
        if (Files.exists(path) && Arrays.equals(Files.readAllBytes(path), data)) {
            return;
        }
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    };

    void writeIfNeeded(Path path, byte[] data) throws IOException;
}
