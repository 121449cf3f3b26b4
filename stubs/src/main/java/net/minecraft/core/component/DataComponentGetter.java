// Stand-in for Minecraft's DataComponentGetter: only what Servus calls.
package net.minecraft.core.component;

import java.util.function.Supplier;

public interface DataComponentGetter {
    <T> T get(DataComponentType<? extends T> type);

    default <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
}
