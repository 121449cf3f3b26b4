// Stand-in for Minecraft's MultiBufferSource: only what Servus calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.lang.reflect.Proxy;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Hands out a consumer that drops every vertex (drawing does nothing). */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = (VertexConsumer) Proxy.newProxyInstance(
                VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class},
                (proxy, method, args) -> method.getReturnType().isInstance(proxy) ? proxy : null);

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return DISCARD;
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
