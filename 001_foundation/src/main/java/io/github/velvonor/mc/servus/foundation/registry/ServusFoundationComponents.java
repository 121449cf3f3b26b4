/*
 * Registers one data component type under the servus_foundation namespace through a deferred
 * register, which has to be attached to the mod event bus before the holder below can resolve.
 */
package io.github.velvonor.mc.servus.foundation.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusFoundationComponents {
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "servus_foundation");

    /**
     * The value is a plain string, persisted with the item's saved data and synchronized to
     * clients as UTF-8, so both sides see the same text.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CARROT_LAYER = COMPONENTS.registerComponentType(
            "carrot_layer",
            builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
    );

    private ServusFoundationComponents() {
    }
}
