// Stand-in for NeoForge's SimpleUnbakedStandaloneModel: only what Servus calls.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.resources.Identifier;

/**
 * Only the model id is kept, with nothing to bake it to T as NeoForge's model does.
 */
public record SimpleUnbakedStandaloneModel<T>(Identifier modelId) {
  public static SimpleUnbakedStandaloneModel<BlockStateModelPart> simpleModelWrapper(Identifier modelId) {
    return new SimpleUnbakedStandaloneModel<>(modelId);
  }
}
