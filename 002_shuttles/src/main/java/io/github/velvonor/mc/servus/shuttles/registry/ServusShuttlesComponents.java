/*
 * Registers the mod's item data component types under the servus_shuttles namespace, each with a
 * codec for saving to disk and a stream codec for sending to clients. Components are built through
 * the data component builder when the registry event fires, and code elsewhere reaches them
 * through each holder's get() once registration has completed.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import com.mojang.serialization.Codec;

import io.github.velvonor.mc.servus.shuttles.gantry.GantryContents;
import io.github.velvonor.mc.servus.shuttles.pattern.StoredPatterns;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusShuttlesComponents {
    /**
     * This register must be attached to the mod event bus like the block entity register; the
     * components' ids, for example servus_shuttles:zone_filter, are what saved item data refers
     * to.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "servus_shuttles");

    /**
     * persistent makes the value part of saved data through the Codec, and networkSynchronized
     * sends it to clients through the StreamCodec; both codecs must describe the same value, or
     * the server and client copies would differ.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ZoneFilter>> ZONE_FILTER =
            COMPONENTS.registerComponentType("zone_filter",
                    builder -> builder.persistent(ZoneFilter.CODEC).networkSynchronized(ZoneFilter.STREAM_CODEC));

    /**
     * Holds a namespaced identifier value, saved and sent with the standard Identifier codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> RACK_WOOD =
            COMPONENTS.registerComponentType("rack_wood",
                    builder -> builder.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StoredPatterns>> PATTERNS =
            COMPONENTS.registerComponentType("patterns",
                    builder -> builder.persistent(StoredPatterns.CODEC).networkSynchronized(StoredPatterns.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ShuttleModules>> SHUTTLE_MODULES =
            COMPONENTS.registerComponentType("shuttle_modules",
                    builder -> builder.persistent(ShuttleModules.CODEC).networkSynchronized(ShuttleModules.STREAM_CODEC));

    /**
     * STRING_UTF8 writes a length prefix followed by the UTF-8 bytes and has a default maximum
     * length, so longer names fail to encode for the network.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SHUTTLE_NAME =
            COMPONENTS.registerComponentType("shuttle_name",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * VAR_INT uses fewer bytes for small non-negative numbers: 5 takes one byte, 300 takes two,
     * while any negative number takes five.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SHUTTLE_NUMBER =
            COMPONENTS.registerComponentType("shuttle_number",
                    builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GantryContents>> GANTRY_CONTENTS =
            COMPONENTS.registerComponentType("gantry_contents",
                    builder -> builder.persistent(GantryContents.CODEC).networkSynchronized(GantryContents.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SITE_NAME =
            COMPONENTS.registerComponentType("site_name",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * The energy value is a plain int, so it is saved with Codec.INT and sent as a var-int with
     * the same byte sizes as the shuttle number.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CONTROLLER_ENERGY =
            COMPONENTS.registerComponentType("controller_energy",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * The private constructor stops instances being made, since the holders are static.
     */
    private ServusShuttlesComponents() {}
}
