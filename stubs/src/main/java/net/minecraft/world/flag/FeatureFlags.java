// Stand-in for Minecraft's FeatureFlags: only what Servus calls.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet(Set.of(Identifier.withDefaultNamespace("vanilla")));
    /**
     * Unlike Minecraft's registry, allFlags holds only vanilla.
     */
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry(DEFAULT_FLAGS);

    private FeatureFlags() {}
}
