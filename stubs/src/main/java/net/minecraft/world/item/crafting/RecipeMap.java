// Stand-in for Minecraft's RecipeMap: only what Servus calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Recipes by id and by type, in the order they were given. */
public final class RecipeMap {
    public static final RecipeMap EMPTY = create(List.of());

    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();

    private RecipeMap() {
    }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        RecipeMap map = new RecipeMap();
        for (RecipeHolder<?> holder : recipes) {
            // A repeated id overwrites the earlier entry here, while the type list keeps both;
            // Minecraft's immutable map builder throws.
            map.byKey.put(holder.id(), holder);
            map.byType.computeIfAbsent(holder.value().getType(), type -> new ArrayList<>()).add(holder);
        }
        return map;
    }

    public RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) {
        return byKey.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return (Collection<RecipeHolder<T>>) (Collection<?>) byType.getOrDefault(type, List.of());
    }

    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input,
            Level level) {
        return input.isEmpty() ? Stream.empty()
                : byType(type).stream().filter(holder -> holder.value().matches(input, level));
    }
}
