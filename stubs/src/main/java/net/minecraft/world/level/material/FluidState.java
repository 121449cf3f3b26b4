// Stand-in for Minecraft's FluidState: only what Servus calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public record FluidState(Fluid type, int amount, boolean falling) {
    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type.isSource(this); }
    public boolean isSourceOfType(Fluid fluid) { return isSource() && type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }
}
