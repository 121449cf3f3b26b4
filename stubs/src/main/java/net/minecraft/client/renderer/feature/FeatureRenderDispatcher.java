// Stand-in for Minecraft's FeatureRenderDispatcher: only what Servus calls.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    public void renderAllFeatures() {
    }
}
