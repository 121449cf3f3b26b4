// Stand-in for NeoForge's fluid handler of a vanilla cauldron: only what the vanilla block capabilities need.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

// One tank of a bucket: a full water or a lava cauldron holds 1000 mB, an empty one takes a whole bucket; an abort puts the old block back.
public class CauldronFluidHandler implements ResourceHandler<FluidResource> {
    private static final int BUCKET = 1000;
    private static final FluidResource WATER = FluidResource.of(Fluids.WATER);
    private static final FluidResource LAVA = FluidResource.of(Fluids.LAVA);
    private final Level level;
    private final BlockPos pos;

    private final SnapshotJournal<BlockState> journal = new SnapshotJournal<>() {
        @Override
        protected BlockState createSnapshot() {
            return level.getBlockState(pos);
        }

        @Override
        protected void revertToSnapshot(BlockState snapshot) {
            level.setBlock(pos, snapshot, Block.UPDATE_ALL);
        }
    };

    public CauldronFluidHandler(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    private FluidResource held() {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.LAVA_CAULDRON)) return LAVA;
        // A water cauldron below full reads as empty here, so it can be neither drained nor topped
        // up; NeoForge counts each cauldron level as part of a bucket and reports that partial
        // amount.
        boolean full = state.is(Blocks.WATER_CAULDRON) && state.getValue(LayeredCauldronBlock.LEVEL) == LayeredCauldronBlock.MAX_FILL_LEVEL;
        return full ? WATER : FluidResource.EMPTY;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        return held();
    }

    @Override
    public long getAmountAsLong(int index) {
        return held().isEmpty() ? 0 : BUCKET;
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return BUCKET;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return resource.equals(WATER) || resource.equals(LAVA);
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (!isValid(index, resource) || amount < BUCKET || !level.getBlockState(pos).is(Blocks.CAULDRON)) return 0;
        journal.updateSnapshots(transaction);
        level.setBlock(pos, resource.equals(LAVA) ? Blocks.LAVA_CAULDRON.defaultBlockState() : Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, LayeredCauldronBlock.MAX_FILL_LEVEL), Block.UPDATE_ALL);
        return BUCKET;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (!isValid(index, resource) || amount < BUCKET || !held().equals(resource)) return 0;
        journal.updateSnapshots(transaction);
        level.setBlock(pos, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
        return BUCKET;
    }
}
