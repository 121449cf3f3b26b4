// Stand-in for Minecraft's TooltipFlag: only what Servus calls.
package net.minecraft.world.item;

public interface TooltipFlag {
}
