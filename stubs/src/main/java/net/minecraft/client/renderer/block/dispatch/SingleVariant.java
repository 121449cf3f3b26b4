// Stand-in for Minecraft's SingleVariant: only what Servus calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** A block-state model of one part. */
public record SingleVariant(BlockStateModelPart part) implements BlockStateModel {
    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        output.add(part);
    }

    @Override
    public Material.Baked particleMaterial() {
        return part.particleMaterial();
    }

    @Override
    public int materialFlags() {
        return 0;
    }
}
