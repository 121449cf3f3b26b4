package io.github.velvonor.mc.servus.foundation.logistics.client;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Client render types the logistics surfaces need but vanilla does not ship.
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class ServusRenderTypes {

    /**
     * The duct-overlay pipeline: filled debug geometry, no backface cull.
     *
     * <p>The depth test always passes and depth is never written, so the
     * overlay draws over the level.</p>
     */
    public static final RenderPipeline OVERLAY_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("servus_foundation", "pipeline/duct_overlay"))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .build();

    /**
     * Sorts the geometry on upload; with depth never written, draw order alone decides which
     * overlay shape shows on top.
     */
    public static final RenderType OVERLAY = RenderType.create(
            "servus_duct_overlay",
            RenderSetup.builder(OVERLAY_PIPELINE).sortOnUpload().createRenderSetup());

    private ServusRenderTypes() {
    }

    @SubscribeEvent
    public static void onRegisterPipelines(final RegisterRenderPipelinesEvent event) {
        // The custom pipeline is registered here so OVERLAY can draw with it.
        event.registerPipeline(OVERLAY_PIPELINE);
    }

}
