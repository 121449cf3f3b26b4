package io.github.velvonor.mc.servus.foundation.production;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recipe planner behind a craft order: resolves a target demand into batched
 * steps against a stock snapshot, reusing leftovers from multi-output recipes
 * across the whole walk. Generic over the stock key so the rules test in isolation.
 */
public final class OrderPlanner {

    private OrderPlanner() {
    }

    /**
     * One recipe alternative: which batches making a target will run through.
     * {@code id} opaquely identifies the crafting entry a step belongs to.
     */
    public record Recipe<K>(Object id, Map<K, Integer> inputs, Map<K, Integer> outputs,
                            int ticks) {
    }

    /** One craft step: the chosen recipe and the number of its batches to run. */
    public record Step<K>(Recipe<K> recipe, int batches) {
    }

    /**
     * The full resolution: steps in execution order plus the snapshot amounts
     * the plan consumes. {@code missing} names the demands no stock, surplus or
     * recipe within the depth limit could cover.
     */
    public record Plan<K>(List<Step<K>> steps, Map<K, Integer> reserved, Map<K, Integer> missing) {

        public boolean complete() {
            return missing.isEmpty();
        }

        public long ticks() {
            long ticks = 0;
            for (Step<K> step : steps) {
                // Widened to long so ticks times batches cannot overflow int on a single step.
                ticks += (long) step.recipe().ticks() * step.batches();
            }
            return ticks;
        }
    }

    /**
     * Plans {@code amount} of {@code target}: surplus and stock first, craft
     * the rest, recipe depth capped at {@code maxDepth}. Among several recipes
     * producing a demand it prefers the one adding nothing missing, then the
     * fewest new steps (or, when something stays missing, the least missing),
     * then one already used for this demand.
     */
    public static <K> Plan<K> plan(K target, int amount, Map<K, Long> stock,
                                   List<Recipe<K>> recipes, int maxDepth) {
        // One walk carries reserved stock, surplus and missing across the whole recursion, so
        // leftovers from one branch serve later ones.
        Walk<K> walk = new Walk<>(stock, recipes, maxDepth);
        walk.need(target, amount, 0);

        List<Step<K>> steps = new ArrayList<>();
        // Steps iterate in insertion order. A recipe is recorded only after its inputs are
        // demanded, so this is execution order.
        walk.steps.forEach((recipe, batches) -> steps.add(new Step<>(recipe, batches)));
        return new Plan<>(Collections.unmodifiableList(steps), Collections.unmodifiableMap(walk.reserved),
                Collections.unmodifiableMap(walk.missing));
    }

    /**
     * One planning walk's mutable state. Choosing between recipes tries each
     * alternative on a copy of the walk and adopts the best copy.
     */
    private static final class Walk<K> {

        private final Map<K, Long> stock;
        private final List<Recipe<K>> recipes;
        private final int maxDepth;
        private final Map<K, Integer> reserved = new HashMap<>();
        private final Map<K, Integer> surplus = new HashMap<>();
        private final Map<K, Integer> missing = new HashMap<>();
        private final LinkedHashMap<Recipe<K>, Integer> steps = new LinkedHashMap<>();

        Walk(Map<K, Long> stock, List<Recipe<K>> recipes, int maxDepth) {
            this.stock = stock;
            this.recipes = recipes;
            this.maxDepth = maxDepth;
        }

        private Walk<K> copy() {
            // Stock and recipes are shared read-only. Only the four mutable maps are copied.
            Walk<K> copy = new Walk<>(stock, recipes, maxDepth);
            copy.adopt(this);
            return copy;
        }

        private void adopt(Walk<K> other) {
            // Self-adopt would clear the maps before copying from them, leaving everything empty.
            if (other == this) {
                return;
            }
            reserved.clear();
            reserved.putAll(other.reserved);
            surplus.clear();
            surplus.putAll(other.surplus);
            missing.clear();
            missing.putAll(other.missing);
            steps.clear();
            steps.putAll(other.steps);
        }

        void need(K key, int amount, int depth) {
            int rest = amount;

            // Surplus from earlier multi-output steps is spent before any snapshot stock is
            // reserved.
            int fromSurplus = Math.min(rest, surplus.getOrDefault(key, 0));
            if (fromSurplus > 0) {
                surplus.merge(key, -fromSurplus, Integer::sum);
                rest -= fromSurplus;
            }

            // The stock snapshot is never mutated. Reservations are tracked separately and
            // subtracted here.
            long onHand = stock.getOrDefault(key, 0L) - reserved.getOrDefault(key, 0);
            // Clamped at zero. The result fits in an int because it is at most rest.
            int fromStock = (int) Math.max(0, Math.min(rest, onHand));
            if (fromStock > 0) {
                reserved.merge(key, fromStock, Integer::sum);
                rest -= fromStock;
            }

            if (rest <= 0) {
                return;
            }
            // At maxDepth no recipe is tried and the rest counts as missing. This also cuts recipe
            // cycles.
            List<Recipe<K>> producers = depth >= maxDepth ? List.of() : producersOf(key);
            if (producers.isEmpty()) {
                missing.merge(key, rest, Integer::sum);
                return;
            }
            if (producers.size() == 1) {
                Recipe<K> recipe = producers.get(0);
                // With a single producer no trial copies are needed.
                run(recipe, batchesFor(recipe, key, rest), key, rest, depth, Set.of());
                return;
            }
            chooseAmong(producers, key, rest, depth);
        }

        /**
         * Multiple alternatives: first, as long as surplus and stock cover at
         * least one batch of some producer, runs the producer they cover most
         * batches of. Any remainder is then tried against every producer on a
         * copy of the walk and the best trial is adopted; steps inserted in the
         * first phase may be moved behind the trial's own sub-steps.
         */
        private void chooseAmong(List<Recipe<K>> producers, K key, int amount, int depth) {
            int rest = amount;
            Set<Recipe<K>> used = new LinkedHashSet<>();
            Set<Recipe<K>> inserted = new LinkedHashSet<>();
            while (rest > 0) {
                Recipe<K> best = null;
                int bestCovered = 0;
                for (Recipe<K> recipe : producers) {
                    // A recipe without inputs covers 0 batches, so this phase never picks it.
                    int covered = coveredBatches(recipe);
                    if (covered > bestCovered) {
                        best = recipe;
                        bestCovered = covered;
                    }
                }
                if (best == null) {
                    break;
                }
                // The batches are capped at what stock and surplus cover, so this phase never
                // crafts inputs.
                int batches = Math.min(batchesFor(best, key, rest), bestCovered);
                // Only recipes new to this walk may later be moved behind a trial's sub-steps,
                // keeping them after their inputs.
                if (!steps.containsKey(best)) {
                    inserted.add(best);
                }
                // Each pass runs at least one batch and consumes the inputs covering it, so
                // coveredBatches falls and the loop ends.
                rest -= run(best, batches, key, rest, depth, Set.of());
                used.add(best);
            }
            if (rest <= 0) {
                return;
            }

            Walk<K> chosen = null;
            Recipe<K> chosenRecipe = null;
            int chosenMissing = 0;
            int chosenSteps = 0;
            // Missing is compared as a total over all keys, so each trial is judged by the missing
            // it adds.
            int missingBefore = total(missing);
            for (Recipe<K> recipe : producers) {
                // Every trial starts from the state after the first phase, and trials do not
                // affect one another.
                Walk<K> trial = copy();
                trial.run(recipe, batchesFor(recipe, key, rest), key, rest, depth, inserted);
                int addedMissing = total(trial.missing) - missingBefore;
                int addedSteps = trial.steps.size() - steps.size();
                if (chosen == null || better(addedMissing, addedSteps, used.contains(recipe),
                        chosenMissing, chosenSteps, used.contains(chosenRecipe))) {
                    chosen = trial;
                    chosenRecipe = recipe;
                    chosenMissing = addedMissing;
                    chosenSteps = addedSteps;
                }
            }
            // Never null here, because this path has at least two producers.
            adopt(chosen);
        }

        private static boolean better(int missing, int steps, boolean used,
                                      int bestMissing, int bestSteps, boolean bestUsed) {
            // A trial adding no missing always beats one that adds some.
            if ((missing == 0) != (bestMissing == 0)) {
                return missing == 0;
            }
            if (missing == 0) {
                if (steps != bestSteps) {
                    return steps < bestSteps;
                }
            } else if (missing != bestMissing) {
                return missing < bestMissing;
            }
            // Last tie-break prefers a recipe already used for this demand. Otherwise the earlier
            // producer wins, since only strictly better replaces it.
            return used && !bestUsed;
        }

        /**
         * Runs {@code batches} of the recipe toward {@code need} of the demanded
         * key: demands its inputs one level deeper, records the step (when
         * {@code mayMove} names the recipe, an earlier entry is folded in and
         * moved to the end), and books outputs beyond the demand as surplus for
         * later steps. Returns how much of the demanded key it covers.
         */
        private int run(Recipe<K> recipe, int batches, K key, int need, int depth,
                        Set<Recipe<K>> mayMove) {
            for (Map.Entry<K, Integer> input : recipe.inputs().entrySet()) {
                // Inputs are demanded before the step is recorded, so their sub-steps come first
                // in steps.
                need(input.getKey(), input.getValue() * batches, depth + 1);
            }
            int covered = 0;
            // A moved recipe's earlier batches are removed and re-added at the end, after the new
            // sub-steps.
            Integer earlier = mayMove.contains(recipe) ? steps.remove(recipe) : null;
            steps.merge(recipe, batches + (earlier == null ? 0 : earlier), Integer::sum);
            for (Map.Entry<K, Integer> output : recipe.outputs().entrySet()) {
                int produced = output.getValue() * batches;
                int used = 0;
                // Only the demanded key counts as covered. Other outputs, and overshoot from
                // rounding batches up, become surplus.
                if (output.getKey().equals(key)) {
                    used = Math.min(need, produced);
                    covered = used;
                }
                if (produced > used) {
                    surplus.merge(output.getKey(), produced - used, Integer::sum);
                }
            }
            return covered;
        }

        private static <K> int batchesFor(Recipe<K> recipe, K key, int need) {
            // Only producers of key reach here, and their count is positive, so there is no
            // division by zero.
            int perBatch = recipe.outputs().get(key);
            // Ceiling division: needing 10 at 4 per batch gives 3 batches, producing 12 and
            // leaving 2 as surplus.
            return (need + perBatch - 1) / perBatch;
        }

        /** Batches of this recipe that surplus and unreserved stock cover without crafting; 0 without inputs. */
        private int coveredBatches(Recipe<K> recipe) {
            // MAX_VALUE marks "no inputs seen" and maps to 0 below.
            int batches = Integer.MAX_VALUE;
            for (Map.Entry<K, Integer> input : recipe.inputs().entrySet()) {
                long available = surplus.getOrDefault(input.getKey(), 0)
                        + stock.getOrDefault(input.getKey(), 0L)
                        - reserved.getOrDefault(input.getKey(), 0);
                // For example, surplus 2 plus stock 10 minus reserved 3 leaves 9. At 4 per batch
                // that covers 2 batches.
                batches = (int) Math.min(batches, Math.max(0, available / input.getValue()));
            }
            return batches == Integer.MAX_VALUE ? 0 : batches;
        }

        private static <K> int total(Map<K, Integer> map) {
            int sum = 0;
            for (int amount : map.values()) {
                sum += amount;
            }
            return sum;
        }

        private List<Recipe<K>> producersOf(K key) {
            List<Recipe<K>> producers = new ArrayList<>();
            for (Recipe<K> recipe : recipes) {
                Integer count = recipe.outputs().get(key);
                // Recipes listing zero or a negative count for the key are not producers.
                if (count != null && count > 0) {
                    producers.add(recipe);
                }
            }
            return producers;
        }
    }
}
