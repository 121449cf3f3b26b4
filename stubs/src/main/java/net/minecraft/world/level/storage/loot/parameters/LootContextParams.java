// Stand-in for Minecraft's LootContextParams: only what Servus calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;

/** The context values a loot table may read, named by id. */
public final class LootContextParams {
    public static final Identifier BLOCK_ENTITY = Identifier.withDefaultNamespace("block_entity");

    private LootContextParams() {
    }
}
