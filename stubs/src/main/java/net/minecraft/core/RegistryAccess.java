// Stand-in for Minecraft's RegistryAccess: only what Servus calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry " + registryKey));
    }

    interface Frozen extends RegistryAccess {}

    @SuppressWarnings("unchecked")
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return registries.getOptional(key.identifier()).map(registry -> (Registry<E>) registry);
            }
        };
    }
}
