package io.github.velvonor.mc.servus.foundation.machine.mill;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.PartShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.EnumMap;
import java.util.Map;

/**
 * The mill block. It has a hand-placed collision shape built from its parts, and it ticks on the
 * client as well to animate its wheel.
 */
public class MillBlock extends MachineBlock {
    public static final MapCodec<MillBlock> CODEC = simpleCodec(MillBlock::new);
    /** Built once for each facing from the parts, which are authored facing north. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            SHAPES.put(dir, PartShapes.shapeOf(MillParts.shapeParts(), dir));
        }
    }

    public MillBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected BlockEntityType<? extends MachineBlockEntity> blockEntityType() {
        return MachineContent.MILL_ENTITY.get();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Machine logic stays on the server; the client only animates the wheel.
        if (!level.isClientSide()) {
            // Server side keeps the shared machine ticker, which runs the processing logic.
            return super.getTicker(level, state, type);
        }
        // The client ticker only attaches to the mill's own entity type, and the wheel spins
        // according to the LIT state synced from the server.
        return createTickerHelper(type, MachineContent.MILL_ENTITY.get(),
                (lvl, pos, st, be) -> be.wheel().tick(st.getValue(LIT)));
    }
}
