// Stand-in for Minecraft's FlowingFluid: only what Servus calls.
// A source/flowing pair sharing one block.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;
    private final Supplier<FlowingFluid> flowingFluid;
    private final Supplier<Item> bucket;
    private final Supplier<Block> block;
    private final int tickDelay;

    public FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid,
            Supplier<Item> bucket, Supplier<Block> block, int tickDelay, FluidType fluidType) {
        super(fluidType);
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.bucket = bucket;
        this.block = block;
        this.tickDelay = tickDelay;
    }

    public FlowingFluid getSource() { return sourceFluid.get(); }
    public FlowingFluid getFlowing() { return flowingFluid.get(); }
    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }

    @Override public FluidState defaultFluidState() { return source ? getSource(false) : getFlowing(8, false); }
    @Override public Item getBucket() { return bucket.get(); }
    @Override public int getTickDelay(LevelReader level) { return tickDelay; }
    @Override public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }
    @Override public boolean isSource(FluidState state) { return source; }

    @Override public BlockState createLegacyBlock(FluidState state) {
        // In this stub, falling fluid always maps to level 8 and the result is capped at 8.
        // Minecraft adds 8 to the flowing level for falling fluid, so amount 6 falling gives 10
        // there, not 8.
        int level = state.isSource() ? 0 : state.falling() ? 8 : 8 - state.amount();
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(level, 8));
    }
}
