// Stand-in for Minecraft's Fluid: only what Servus calls.
// The plain Fluid is the empty fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);
    private final FluidType fluidType;

    public Fluid() { this(new FluidType("block.minecraft.air", 0)); }
    protected Fluid(FluidType fluidType) { this.fluidType = fluidType; }

    public FluidType getFluidType() { return fluidType; }

    public FluidState defaultFluidState() { return defaultState; }
    public Item getBucket() { return Items.AIR; }
    public int getTickDelay(LevelReader level) { return 0; }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean isSource(FluidState state) { return false; }
    public BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
