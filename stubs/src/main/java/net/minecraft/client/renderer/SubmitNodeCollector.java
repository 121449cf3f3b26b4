// Stand-in for Minecraft's SubmitNodeCollector: only what Servus calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts, int[] tints,
            int light, int overlay, int outlineColor);

    /**
     * Empty default here drops text; the game's collectors must implement it.
     */
    default void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            int light, int color) {
    }

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
