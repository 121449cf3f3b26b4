// Stand-in for Minecraft's RenderBuffers: only what Servus calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
