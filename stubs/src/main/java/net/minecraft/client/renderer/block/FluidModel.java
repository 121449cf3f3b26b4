// Stand-in for Minecraft's FluidModel: only what Servus calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import org.jspecify.annotations.Nullable;

public record FluidModel(Material.Baked stillMaterial, @Nullable FluidTintSource fluidTintSource) {
}
