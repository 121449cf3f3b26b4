package io.github.velvonor.mc.servus.foundation.logistics.registry;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.facade.HollowFacadeRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers serializers for the facade, hollow facade and fluid tank recipes. Each serializer
 * wraps a single shared recipe instance.
 */
public final class ServusLogisticsRecipes {

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "servus_foundation");

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<FacadeRecipe>> FACADE =
            RECIPE_SERIALIZERS.register("facade", () -> unit(FacadeRecipe.INSTANCE));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<HollowFacadeRecipe>>
            HOLLOW_FACADE =
            RECIPE_SERIALIZERS.register("hollow_facade", () -> unit(HollowFacadeRecipe.INSTANCE));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<FluidTankRecipe>>
            FLUID_TANK =
            RECIPE_SERIALIZERS.register("fluid_tank", () -> unit(FluidTankRecipe.INSTANCE));

    private ServusLogisticsRecipes() {}

    private static <T extends Recipe<?>> RecipeSerializer<T> unit(T instance) {
        // Both unit codecs read nothing and always yield the given instance, so these recipes
        // carry no data in recipe files or over the network, and every load returns the same
        // object.
        return new RecipeSerializer<>(MapCodec.unit(instance), StreamCodec.unit(instance));
    }
}
