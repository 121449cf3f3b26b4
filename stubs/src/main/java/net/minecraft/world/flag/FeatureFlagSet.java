// Stand-in for Minecraft's FeatureFlagSet: only what Servus calls.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

public record FeatureFlagSet(Set<Identifier> flags) {}
