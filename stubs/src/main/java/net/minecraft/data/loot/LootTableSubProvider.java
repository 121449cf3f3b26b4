// Stand-in for Minecraft's LootTableSubProvider: only what Servus calls.
package net.minecraft.data.loot;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootTable;

public interface LootTableSubProvider {
    void generate(BiConsumer<Identifier, LootTable.Builder> output);
}
