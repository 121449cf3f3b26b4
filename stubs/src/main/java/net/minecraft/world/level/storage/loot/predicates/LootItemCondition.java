// Stand-in for Minecraft's LootItemCondition: only what Servus calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

/** A loot condition, kept as the data it writes. */
public interface LootItemCondition {
    JsonObject toJson();

    interface Builder {
        LootItemCondition build();
    }
}
