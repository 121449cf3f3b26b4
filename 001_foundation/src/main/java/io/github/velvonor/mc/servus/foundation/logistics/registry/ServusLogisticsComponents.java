/*
 * Registers the data components that the logistics items carry, under the servus_foundation
 * namespace: the block a facade shows, the fluid in a tank item and the floor block of a tank.
 * Each component is persistent for saving and network-synchronized for the client. None of them
 * exists until COMPONENTS is registered on the mod event bus.
 */
package io.github.velvonor.mc.servus.foundation.logistics.registry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Both block components save a block by its registry name and send it over the network by its
 * registry id.
 */
public final class ServusLogisticsComponents {

    /**
     * Each holder resolves only after this register has run, so reading one earlier fails.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "servus_foundation");

    /** The block a facade (solid or hollow) shows. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Block>> FACADE_BLOCK =
            COMPONENTS.registerComponentType(
                    "facade_block",
                    builder -> builder
                            .persistent(BuiltInRegistries.BLOCK.byNameCodec())
                            .networkSynchronized(ByteBufCodecs.registry(Registries.BLOCK)));

    /** The fluid a tank item carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> FLUID =
            COMPONENTS.registerComponentType(
                    "fluid",
                    builder -> builder
                            .persistent(SimpleFluidContent.CODEC)
                            .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /** The floor block of a tank item and of the tank it places. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Block>> TANK_FLOOR =
            COMPONENTS.registerComponentType(
                    "tank_floor",
                    builder -> builder
                            .persistent(BuiltInRegistries.BLOCK.byNameCodec())
                            .networkSynchronized(ByteBufCodecs.registry(Registries.BLOCK)));

    /**
     * The class only holds static registrations.
     */
    private ServusLogisticsComponents() {}
}
