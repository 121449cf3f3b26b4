// Stand-in for Minecraft's ModelFeatureRenderer: only what Servus calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {
    }
}
