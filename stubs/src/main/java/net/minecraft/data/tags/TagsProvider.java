// Stand-in for Minecraft's TagsProvider: only what Servus calls.
package net.minecraft.data.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Collects tag members in addTags and writes data/<ns>/tags/<registry>/<tag>.json as {"values": [...]}. */
public abstract class TagsProvider<T> implements DataProvider {
    protected final CompletableFuture<HolderLookup.Provider> lookupProvider;
    protected final String modId;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final PackOutput.PathProvider pathProvider;
    private final Function<T, Identifier> keyExtractor;
    private final Map<TagKey<T>, List<String>> builders = new LinkedHashMap<>();

    protected TagsProvider(PackOutput output, ResourceKey<? extends Registry<T>> registryKey,
            CompletableFuture<HolderLookup.Provider> lookupProvider, Function<T, Identifier> keyExtractor, String modId) {
        this.registryKey = registryKey;
        this.lookupProvider = lookupProvider;
        this.keyExtractor = keyExtractor;
        this.modId = modId;
        this.pathProvider = output.createPathProvider(PackOutput.Target.DATA_PACK, "tags/" + registryKey.identifier().getPath());
    }

    protected abstract void addTags(HolderLookup.Provider provider);

    protected TagAppender<T> tag(TagKey<T> tag) {
        return new TagAppender<>(builders.computeIfAbsent(tag, key -> new ArrayList<>()), keyExtractor);
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        return lookupProvider.thenCompose(lookup -> {
            builders.clear();
            addTags(lookup);
            List<CompletableFuture<?>> writes = new ArrayList<>();
            builders.forEach((tag, values) -> {
                JsonObject json = new JsonObject();
                JsonArray array = new JsonArray();
                values.forEach(array::add);
                json.add("values", array);
                // The game's provider checks every listed element against the registry before
                // writing and fails the run when any is missing; this stub writes whatever ids the
                // appenders collected, unchecked.
                writes.add(DataProvider.saveStable(output, json, pathProvider.json(tag.location())));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Tags for " + registryKey.identifier() + " mod id " + modId;
    }

    public static class TagAppender<T> {
        private final List<String> values;
        private final Function<T, Identifier> keyExtractor;

        TagAppender(List<String> values, Function<T, Identifier> keyExtractor) {
            this.values = values;
            this.keyExtractor = keyExtractor;
        }

        @SafeVarargs
        public final TagAppender<T> add(T... elements) {
            for (T element : elements) {
                values.add(keyExtractor.apply(element).toString());
            }
            return this;
        }
    }
}
