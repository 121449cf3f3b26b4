// Stand-in for Minecraft's GameType: only what Servus calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
}
