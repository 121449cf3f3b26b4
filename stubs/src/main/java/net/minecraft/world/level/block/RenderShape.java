// Stand-in for Minecraft's RenderShape: only what Servus calls.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
