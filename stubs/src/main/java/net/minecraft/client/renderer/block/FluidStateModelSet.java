// Stand-in for Minecraft's FluidStateModelSet: only what Servus calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import net.minecraft.world.level.material.FluidState;

/** The baked fluid models by fluid state; a state without one gets the missing model. */
public record FluidStateModelSet(Map<FluidState, FluidModel> models, FluidModel missing) {
    public FluidModel get(FluidState state) {
        return models.getOrDefault(state, missing);
    }
}
