// Stand-in for Minecraft's SpecialRecipeBuilder: only what Servus calls.
package net.minecraft.data.recipes;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** A code-only recipe saved with no unlock advancement; its file names just the serializer. */
public class SpecialRecipeBuilder {
    private final Supplier<? extends Recipe<?>> factory;

    private SpecialRecipeBuilder(Supplier<? extends Recipe<?>> factory) {
        this.factory = factory;
    }

    public static SpecialRecipeBuilder special(Supplier<? extends Recipe<?>> factory) {
        return new SpecialRecipeBuilder(factory);
    }

    public void save(RecipeOutput output, String id) {
        output.accept(ResourceKey.create(Registries.RECIPE, Identifier.parse(id)), factory.get(), null);
    }
}
