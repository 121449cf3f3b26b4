// Stand-in for Minecraft's Tag: only what Servus calls.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    Tag copy();

    default Optional<String> asString() { return Optional.empty(); }
}
