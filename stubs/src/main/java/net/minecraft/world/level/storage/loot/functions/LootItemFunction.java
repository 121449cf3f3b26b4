// Stand-in for Minecraft's LootItemFunction: only what Servus calls.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonObject;

/** A loot function, kept as the data it writes. */
public interface LootItemFunction {
    JsonObject toJson();

    interface Builder {
        LootItemFunction build();
    }
}
