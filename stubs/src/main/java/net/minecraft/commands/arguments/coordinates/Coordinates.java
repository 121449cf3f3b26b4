// Stand-in for Minecraft's Coordinates: only what Servus calls.
// Three block coordinates, each absolute or relative (~) to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public record Coordinates(int x, boolean relX, int y, boolean relY, int z, boolean relZ) {
    public BlockPos getBlockPos(CommandSourceStack source) {
        BlockPos base = source.getBlockPosition();
        return new BlockPos(relX ? base.getX() + x : x, relY ? base.getY() + y : y, relZ ? base.getZ() + z : z);
    }
}
