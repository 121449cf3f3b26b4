// Stand-in for Minecraft's ItemOwner: only what Servus calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface ItemOwner {
    Level level();
}
