/*
 * Extends the recipe list a producer reports with recipes built from encoded patterns, but only
 * when the producer is a crafting station. withPatterns copies the reported recipes and gives
 * every pattern recipe one shared duration. It then adds each library pattern that reports says is
 * not already present. canRun is the gate applied to each pattern.
 */
package io.github.velvonor.mc.servus.shuttles.pattern;

import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Combines a crafting station's reported recipes with encoded patterns it can run. */
public final class PatternRunners {
    private PatternRunners() {
    }

    /**
     * Only the block at producer decides the answer, so any crafting station runs any pattern; the
     * pattern argument is not consulted.
     */
    public static boolean canRun(ServerLevel level, BlockPos producer, EncodedPattern pattern) {
        return level.getBlockEntity(producer) instanceof CraftingStationBlockEntity;
    }

    public static List<ProductionRecipe> withPatterns(ServerLevel level, BlockPos producer,
            List<ProductionRecipe> reported, List<PatternLibrary.Entry> patterns) {
        if (!(level.getBlockEntity(producer) instanceof CraftingStationBlockEntity)) {
            return reported;
        }
        List<ProductionRecipe> recipes = new ArrayList<>(reported);
        // Every added recipe gets the largest of 1, each reported recipe's ticks and the station's
        // work ticks; e.g. reported 40 and 60 with workTicks 50 gives 60.
        int ticks = 1;
        for (ProductionRecipe recipe : reported) {
            ticks = Math.max(ticks, recipe.ticks());
        }
        if (level.getBlockEntity(producer) instanceof CraftingStationBlockEntity station) {
            ticks = Math.max(ticks, station.workTicks());
        }
        for (PatternLibrary.Entry entry : patterns) {
            EncodedPattern pattern = entry.pattern();
            // recipes grows inside this loop, so an entry matching a reported recipe or an earlier
            // added one is skipped, and each id-and-inputs pair appears once.
            if (!canRun(level, producer, pattern) || reports(recipes, pattern)) {
                continue;
            }
            recipes.add(new ProductionRecipe(pattern.recipe(), pattern.inputs(),
                    List.of(pattern.result()), ticks));
        }
        return recipes;
    }

    /**
     * A match needs the same recipe id and the same per-item input counts as pattern.required(),
     * so input order does not matter.
     */
    private static boolean reports(List<ProductionRecipe> recipes, EncodedPattern pattern) {
        Map<ItemKey, Integer> wanted = pattern.required();
        for (ProductionRecipe recipe : recipes) {
            if (!recipe.id().equals(pattern.recipe())
                    || !ItemKey.counts(recipe.inputs()).equals(wanted)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
