// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only what Servus calls.
// Reads every JSON file under the lister's folder
// through the codec and hands the map to apply().
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> out = new HashMap<>();
        manager.listResources(lister.prefix(), id -> id.getPath().endsWith(lister.extension())).forEach((file, resource) -> {
            Identifier id = lister.fileToId(file);
            try (Reader reader = resource.openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                codec.parse(JsonOps.INSTANCE, json).ifSuccess(value -> out.put(id, value))
                        .ifError(error -> LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, file, error.message()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", id, file, e);
            }
        });
        return out;
    }

    protected abstract void apply(Map<Identifier, T> prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        // Prepare and apply run at once on the calling thread with an empty profiler, while
        // Minecraft splits them across background and main executors around a barrier.
        apply(prepare(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY);
    }
}
