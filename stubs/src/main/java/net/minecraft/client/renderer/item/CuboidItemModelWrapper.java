// Stand-in for Minecraft's CuboidItemModelWrapper: only what Servus calls.
package net.minecraft.client.renderer.item;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class CuboidItemModelWrapper {
    private CuboidItemModelWrapper() {
    }

    /** The distinct vertex positions of the quads. */
    public static Vector3fc[] computeExtents(List<BakedQuad> quads) {
        Set<Vector3fc> points = new LinkedHashSet<>();
        for (BakedQuad quad : quads) {
            for (int vertex = 0; vertex < 4; vertex++) {
                points.add(new Vector3f(quad.positionComponent(vertex, 0), quad.positionComponent(vertex, 1),
                        quad.positionComponent(vertex, 2)));
            }
        }
        return points.toArray(new Vector3fc[0]);
    }
}
