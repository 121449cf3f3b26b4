package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A {@link LiveBlockEntityRenderer} that draws into one {@link
 * SubmitBuffers} per render call, submitted once rendering ends, even if it
 * fails.
 */
public abstract class BufferedBlockEntityRenderer<
        T extends BlockEntity>
        extends LiveBlockEntityRenderer<T> {

    /**
     * Final, so subclasses draw only through the SubmitBuffers overload below.
     */
    @Override
    protected final void render(
            T blockEntity,
            float partialTick,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light) {
        var buffers = new SubmitBuffers(collector);
        try {
            render(blockEntity, partialTick, poseStack, buffers, light);
        } finally {
            // Runs even when rendering throws, so anything already drawn still reaches the
            // collector.
            buffers.submit();
        }
    }

    protected abstract void render(
            T blockEntity,
            float partialTick,
            PoseStack poseStack,
            SubmitBuffers buffers,
            int light);
}
