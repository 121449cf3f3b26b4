// Stand-in for Minecraft's BlockModelRenderState: only what Servus calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
    public static final int[] EMPTY_TINTS = new int[0];
}
