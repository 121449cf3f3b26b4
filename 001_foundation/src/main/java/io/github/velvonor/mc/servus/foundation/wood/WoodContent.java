/*
 * Registers the wood data component and the wood-aware shaped recipe serializer through two
 * deferred registers in the servus_foundation namespace. The WOOD and WOOD_SHAPED holders resolve
 * only after register has attached both registers to the mod event bus and the registry events
 * have run. Wood.of and Wood.stamp read WOOD.get() and therefore depend on that registration.
 */
package io.github.velvonor.mc.servus.foundation.wood;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the wood feature: the WOOD data component and the
 * wood-aware shaped recipe serializer.
 */
public final class WoodContent {

    /**
     * The namespace prefixes every entry, so the component id is servus_foundation:wood.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "servus_foundation");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "servus_foundation");

    /** The wood an item carries; persistent and synchronized to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> WOOD =
            COMPONENTS.registerComponentType("wood", builder -> builder
                    .persistent(Identifier.CODEC)
                    .networkSynchronized(Identifier.STREAM_CODEC));

    /** Serializer for wood-aware shaped recipes. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<WoodRecipe>> WOOD_SHAPED =
            RECIPE_SERIALIZERS.register("wood_shaped", () -> WoodRecipe.SERIALIZER);

    private WoodContent() {}

    /**
     * Call this once with the mod event bus. Each register adds its own listener, so skipping
     * either line leaves the matching holder unbound.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
    }
}
