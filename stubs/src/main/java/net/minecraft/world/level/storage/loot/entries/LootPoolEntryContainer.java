// Stand-in for Minecraft's LootPoolEntryContainer: only what Servus calls.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;

/** A pool entry, kept as the data it writes. */
public interface LootPoolEntryContainer {
    JsonObject toJson();

    interface Builder<T extends Builder<T>> {
        LootPoolEntryContainer build();
    }
}
