// Stand-in for Minecraft's Holder: only what Servus calls.
package net.minecraft.core;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Holder.Reference here gets its value at construction and has no tags until some are added, while
 * Minecraft binds a reference's value later and throws when an unbound one is read.
 */
public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default String getRegisteredName() {
        return unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]");
    }

    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {}

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        final Set<TagKey<T>> tags = new LinkedHashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
