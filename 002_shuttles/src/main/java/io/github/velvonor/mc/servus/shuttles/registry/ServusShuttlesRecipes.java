/*
 * Registers the serializer for the heavy rack recipe type, so recipe data whose type is
 * servus_shuttles:heavy_rack can be decoded.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusShuttlesRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "servus_shuttles");

    /**
     * The supplier hands back the existing HeavyRackRecipe.SERIALIZER constant, so the registered
     * entry and that field are the same object.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<HeavyRackRecipe>> HEAVY_RACK =
        RECIPE_SERIALIZERS.register("heavy_rack", () -> HeavyRackRecipe.SERIALIZER);

    private ServusShuttlesRecipes() {
    }
}
