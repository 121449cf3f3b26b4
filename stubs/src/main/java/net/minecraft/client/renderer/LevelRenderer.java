// Stand-in for Minecraft's LevelRenderer: only what Servus calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** Block and sky light both 15: the stand-in has no lighting. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
