/*
 * Registers two things under the servus_foundation namespace: the material data component, which
 * holds a block id and is both saved and synced to clients, and the material_shaped recipe
 * serializer. Both use deferred registers, so the holders only resolve after register has attached
 * them to the mod event bus. Material, MaterialRecipe and the game tests all read the component
 * through MATERIAL.get().
 */
package io.github.velvonor.mc.servus.foundation.material;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The material data component and its recipe serializer.
 */
public final class MaterialContent {

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "servus_foundation");

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "servus_foundation");

    /**
     * The material block id an item is made of.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> MATERIAL =
            COMPONENTS.registerComponentType(
                    "material",
                    builder -> builder
                            .persistent(Identifier.CODEC)
                            .networkSynchronized(Identifier.STREAM_CODEC)
            );

    /** A shaped recipe whose result also carries the inputs' material. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MaterialRecipe>> MATERIAL_SHAPED =
            RECIPE_SERIALIZERS.register("material_shaped", () -> MaterialRecipe.SERIALIZER);

    private MaterialContent() {
    }

    /**
     * Both registers must be attached during mod construction. Otherwise MATERIAL.get() and
     * MATERIAL_SHAPED.get() have no registered value to return.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
    }
}
