// Stand-in for Minecraft's BlockAndLightGetter: only what Servus calls.
package net.minecraft.world.level;

public interface BlockAndLightGetter extends BlockGetter {
}
