// Stand-in for NeoForge's OnDatapackSyncEvent: only what Servus calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

/** Records which recipe types the mods asked to be sent to clients. */
public class OnDatapackSyncEvent extends Event {
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    public void sendRecipes(RecipeType<?>... types) {
        recipeTypes.addAll(Set.of(types));
    }

    public Set<RecipeType<?>> getRecipeTypes() {
        return recipeTypes;
    }
}
