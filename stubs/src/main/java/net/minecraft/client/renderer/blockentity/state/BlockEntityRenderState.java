// Stand-in for Minecraft's BlockEntityRenderState: only what Servus calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    public int lightCoords;
}
