package io.github.velvonor.mc.servus.foundation.logistics.registry;

import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusLogisticsBlockEntities {

    /**
     * Registers block entity types under the servus_foundation namespace; they exist only once
     * BLOCK_ENTITIES is attached to the mod event bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "servus_foundation");

    /**
     * The block holder is read only when the register runs this supplier, so the duct block must
     * be registered by then; the type is valid only for that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<UtilityDuctBlockEntity>>
            UTILITY_DUCT =
                    BLOCK_ENTITIES.register(
                            "utility_duct",
                            () -> new BlockEntityType<>(
                                    UtilityDuctBlockEntity::new,
                                    ServusLogisticsBlocks.UTILITY_DUCT.get()));

    /**
     * Same pattern for the fluid tank, bound to its own block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidTankBlockEntity>>
            FLUID_TANK =
                    BLOCK_ENTITIES.register(
                            "fluid_tank",
                            () -> new BlockEntityType<>(
                                    FluidTankBlockEntity::new,
                                    ServusLogisticsBlocks.FLUID_TANK.get()));

    private ServusLogisticsBlockEntities() {}
}
