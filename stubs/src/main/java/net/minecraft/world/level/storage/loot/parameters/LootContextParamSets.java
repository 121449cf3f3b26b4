// Stand-in for Minecraft's LootContextParamSets: only what Servus calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;

/** The kinds of loot table, named by the id written as a table's "type". */
public final class LootContextParamSets {
    public static final Identifier BLOCK = Identifier.withDefaultNamespace("block");

    private LootContextParamSets() {
    }
}
