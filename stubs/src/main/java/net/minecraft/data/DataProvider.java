// Stand-in for Minecraft's DataProvider: only what Servus calls.
package net.minecraft.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public interface DataProvider {
    Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    CompletableFuture<?> run(CachedOutput output);

    String getName();

    /** Writes {@code json} pretty-printed with object keys sorted, so reruns give the same bytes. */
    static CompletableFuture<?> saveStable(CachedOutput output, JsonElement json, Path path) {
        return CompletableFuture.runAsync(() -> {
            try {
                output.writeIfNeeded(path, (GSON.toJson(sorted(json)) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to save " + path, e);
            }
        });
    }

    private static JsonElement sorted(JsonElement json) {
        if (json.isJsonObject()) {
            // Keys here sort plainly alphabetically; Minecraft's saveStable uses its own key
            // comparator instead, which puts a few fixed fields such as "type" and "parent" first.
            Map<String, JsonElement> entries = new TreeMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> entries.put(entry.getKey(), sorted(entry.getValue())));
            JsonObject object = new JsonObject();
            entries.forEach(object::add);
            return object;
        }
        if (json.isJsonArray()) {
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            json.getAsJsonArray().forEach(element -> array.add(sorted(element)));
            return array;
        }
        return json;
    }
}
