package io.github.velvonor.mc.servus.foundation.logistics.registry;

import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlock;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusLogisticsBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("servus_foundation");

    /**
     * One block for every line item. The shape comes from the block entity's lines, arms and
     * panels, so it is dynamic and never occludes its neighbours.
     */
    public static final DeferredBlock<UtilityDuctBlock> UTILITY_DUCT =
            BLOCKS.registerBlock(
                    "utility_duct",
                    UtilityDuctBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(1.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .dynamicShape());

    /** Glass-walled tank: it does not occlude, so linked tanks show their fluid through. */
    public static final DeferredBlock<FluidTankBlock> FLUID_TANK =
            BLOCKS.registerBlock(
                    "fluid_tank",
                    FluidTankBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(1.5f)
                            .sound(SoundType.COPPER)
                            .noOcclusion());

    private ServusLogisticsBlocks() {}
}
