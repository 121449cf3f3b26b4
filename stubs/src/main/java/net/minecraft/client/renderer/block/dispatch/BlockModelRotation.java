// Stand-in for Minecraft's BlockModelRotation: only what Servus calls.
package net.minecraft.client.renderer.block.dispatch;

public enum BlockModelRotation {
    IDENTITY
}
