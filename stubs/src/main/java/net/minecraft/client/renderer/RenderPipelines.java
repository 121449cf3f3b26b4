// Stand-in for Minecraft's RenderPipelines: only what Servus calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

/**
 * Only locations are set; the game's pipelines also set shaders.
 */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_filled")).buildSnippet();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();

    private RenderPipelines() {
    }
}
