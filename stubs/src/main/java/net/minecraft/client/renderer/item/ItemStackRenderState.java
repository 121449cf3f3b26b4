// Stand-in for Minecraft's ItemStackRenderState: only what Servus calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/** What an item model put out: its identity elements and its layers. Submitting draws nothing. */
public class ItemStackRenderState {
    public final List<Object> modelIdentity = new ArrayList<>();
    public final List<LayerRenderState> layers = new ArrayList<>();
    public boolean usesBlockLight;

    public void appendModelIdentityElement(Object element) {
        modelIdentity.add(element);
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public boolean usesBlockLight() {
        return usesBlockLight;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }

    /**
     * Keeps only quads, extents and transform; the game's layers also hold render type, tints and
     * foil.
     */
    public static class LayerRenderState {
        public final List<BakedQuad> quads = new ArrayList<>();
        public Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];
        public Matrix4fc localTransform = new Matrix4f();

        public void setExtents(Supplier<Vector3fc[]> extents) {
            this.extents = extents;
        }

        public void setLocalTransform(Matrix4fc transform) {
            this.localTransform = transform;
        }

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }
    }
}
