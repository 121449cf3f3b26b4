// Stand-in for Minecraft's RenderSetup: only what Servus calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import org.jspecify.annotations.Nullable;

/**
 * Keeps only the pipeline and sort flag; the game's setup also binds textures.
 */
public record RenderSetup(@Nullable RenderPipeline pipeline, boolean sortOnUpload) {
    public static Builder builder(@Nullable RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final @Nullable RenderPipeline pipeline;
        private boolean sortOnUpload;

        private Builder(@Nullable RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, sortOnUpload);
        }
    }
}
