// Stand-in for Minecraft's SlotDisplayContext: only what Servus calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

/** What a slot display may read while resolving its stacks (here: the level). */
public record SlotDisplayContext(Level level) {
    public static SlotDisplayContext fromLevel(Level level) {
        return new SlotDisplayContext(level);
    }
}
