// Stand-in for Minecraft's recipe builders (a shared helper): only what Servus calls.
// The unlock advancement they share.
package net.minecraft.data.recipes;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

final class RecipeUnlock {
    private RecipeUnlock() {
    }

    static void requireCriteria(ResourceKey<Recipe<?>> id, Map<String, Criterion<?>> criteria) {
        if (criteria.isEmpty()) {
            throw new IllegalStateException("No way of obtaining recipe " + id.identifier());
        }
    }

    /** The advancement unlocking a recipe: its criteria, any one of which is enough. */
    static AdvancementHolder advancement(RecipeOutput output, ResourceKey<Recipe<?>> id, RecipeCategory category,
            Map<String, Criterion<?>> criteria) {
        Advancement.Builder builder = output.advancement();
        criteria.forEach(builder::addCriterion);
        return builder.build(id.identifier().withPrefix("recipes/" + category.getFolderName() + "/"));
    }
}
