// Stand-in for Minecraft's MappedRegistry: only what Servus calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIntId = new ArrayList<>();
    private final Map<T, Integer> toIntId = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose lookups of a missing id or int id answer the entry under {@code defaultId}. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * This stub has no freeze check and accepts entries at any time, unlike Minecraft's registry,
     * which throws once it is frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.identifier()))
            throw new IllegalStateException("Duplicate registration " + entryKey);
        Holder.Reference<T> reference = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.identifier(), reference);
        byValue.put(value, reference);
        toIntId.put(value, byIntId.size());
        byIntId.add(reference);
        return reference;
    }

    /** Sets a tag's members (replacing earlier ones); the holders then report the tag. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        for (Holder<T> old : set.contents()) ((Holder.Reference<T>) old).tags.remove(tag);
        set.contents().clear();
        for (T value : values) {
            Holder.Reference<T> reference = byValue.get(value);
            if (reference == null) throw new IllegalStateException("Unregistered tag member " + value + " in " + tag);
            reference.tags.add(tag);
            set.contents().add(reference);
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference.key().identifier() : defaultId;
    }

    @Override
    public int getId(T value) {
        // Gives -1 for an unregistered value even when a default is set, unlike Minecraft's
        // defaulted registry, which answers the default entry's id.
        Integer id = toIntId.get(value);
        return id != null ? id : -1;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIntId.size() ? byIntId.get(id).value() : defaultValue();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> reference = id == null ? null : byLocation.get(id);
        return reference != null ? reference.value() : defaultValue();
    }

    private T defaultValue() {
        Holder.Reference<T> reference = defaultId == null ? null : byLocation.get(defaultId);
        return reference != null ? reference.value() : null;
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value);
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<Identifier> keySet() {
        return java.util.Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set != null ? set : List.of();
    }

    @Override
    public Iterator<T> iterator() {
        return byIntId.stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
