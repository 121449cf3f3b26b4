package io.github.velvonor.mc.servus.shuttles.cpu;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A CPU buffer block: part of the CPU box like any casing, but it adds buffer room instead of
 * order slots.
 */
public class CpuBufferBlock extends CpuBlock {

    public static final MapCodec<CpuBufferBlock> CODEC = simpleCodec(CpuBufferBlock::new);

    public CpuBufferBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }
}
