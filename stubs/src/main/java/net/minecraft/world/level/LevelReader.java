// Stand-in for Minecraft's LevelReader: only what Servus calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndLightGetter {
    boolean isClientSide();
}
