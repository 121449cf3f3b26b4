package io.github.velvonor.mc.servus.shuttles.pattern;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/**
 * A physical pattern: one concrete crafting work that fills a
 * {@link PatternStorageBlockEntity} slot. It is not recipe-id-unique — the same
 * recipe can be saved in several grid layouts; only the same recipe with the
 * same template keys is a duplicate (see {@link #sameWork}).
 *
 * <p>{@code template} is a 9 slot (row-major) 3×3 crafting grid. Stacks are
 * normalized to count 1.
 */
public record EncodedPattern(Identifier recipe, List<ItemStack> template, ItemStack result) {
    public static final int GRID = 9;

    /**
     * Template cells use the optional codecs so EMPTY cells survive. The result uses the
     * non-optional codecs, which do not accept an empty stack.
     */
    public static final Codec<EncodedPattern> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("recipe").forGetter(EncodedPattern::recipe),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("template").forGetter(EncodedPattern::template),
            ItemStack.CODEC.fieldOf("result").forGetter(EncodedPattern::result)
    ).apply(instance, EncodedPattern::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedPattern> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, EncodedPattern::recipe,
                    ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedPattern::template,
                    ItemStack.STREAM_CODEC, EncodedPattern::result,
                    EncodedPattern::new);

    /**
     * Normalizes every instance to exactly nine cells at count 1. A 4-entry template is padded
     * with five EMPTY cells, and entries past nine are dropped. The list is immutable and the
     * result is copied, so the record shares no stacks with the caller.
     */
    public EncodedPattern {
        List<ItemStack> grid = new ArrayList<>(GRID);
        for (int i = 0; i < GRID; i++) {
            ItemStack in = i < template.size() ? template.get(i) : ItemStack.EMPTY;
            grid.add(in.isEmpty() ? ItemStack.EMPTY : in.copyWithCount(1));
        }
        template = List.copyOf(grid);
        result = result.copy();
    }

    /** The crafted result of {@code template} under {@code recipe}, built via
     * {@code assemble} on the grid when it matches, else the recipe's display
     * result. Falls back to a copy of {@code fallback} when the recipe can't be
     * resolved or yields nothing. */
    public static ItemStack assembledResult(Level level, Identifier recipe, List<ItemStack> template,
                                            ItemStack fallback) {
        Optional<RecipeHolder<?>> held = ServusRecipes.byId(level, recipe);
        if (held.isPresent() && held.get().value() instanceof CraftingRecipe crafting) {
            // Padded to nine cells because CraftingInput.of(3, 3, ...) needs a full grid.
            List<ItemStack> cells = new ArrayList<>(GRID);
            for (int i = 0; i < GRID; i++) {
                cells.add(i < template.size() ? template.get(i) : ItemStack.EMPTY);
            }
            CraftingInput input = CraftingInput.of(3, 3, cells);
            // A template that no longer matches, or assembles to nothing, falls through to the
            // display result.
            if (crafting.matches(input, level)) {
                ItemStack assembled = crafting.assemble(input);
                if (!assembled.isEmpty()) {
                    return assembled;
                }
            }
            // Raw cast to fit the generic display-result helper.
            ItemStack output = ServusRecipes.displayResult(level, (Recipe) crafting);
            // Always a copy, so callers never hold the recipe's or fallback's own stack.
            return output.isEmpty() ? fallback.copy() : output.copy();
        }
        return fallback.copy();
    }

    /** This pattern with {@code result} replaced by the assembled result of its
     * recipe + template; itself when unchanged. Reuses {@link #assembledResult}. */
    public EncodedPattern assembled(Level level) {
        ItemStack result = assembledResult(level, recipe, template, this.result);
        // Returns the same instance when item, components and count all match, so callers can
        // detect "unchanged" by identity.
        if (ItemStack.isSameItemSameComponents(result, this.result) && result.getCount() == this.result.getCount()) {
            return this;
        }
        return new EncodedPattern(recipe, template, result);
    }

    /** The digital key of each template slot, {@code null} for an empty slot,
     * including duplicates (two of a kind = two keys). */
    public List<ItemKey> keys() {
        List<ItemKey> keys = new ArrayList<>(GRID);
        for (ItemStack stack : template) {
            // A null for each empty cell keeps the list aligned with the nine grid positions.
            keys.add(stack.isEmpty() ? null : ItemKey.of(stack));
        }
        return keys;
    }

    /** Needed count per distinct key (duplicates accumulate) — the cost of one pass. */
    public Map<ItemKey, Integer> required() {
        return TemplateCounts.counts(keys());
    }

    /** The template's ingredients as real stacks, one per distinct key with its count. */
    public List<ItemStack> inputs() {
        List<ItemStack> inputs = new ArrayList<>();
        required().forEach((key, count) -> inputs.add(key.stack(count)));
        return inputs;
    }

    /** True when the other side has the same recipe and the same template keys
     * (as compared by {@link TemplateCounts#same}). This is the duplicate
     * predicate; it takes the other side by value so a stored record can be
     * compared. */
    public boolean sameWork(Identifier otherRecipe, List<ItemKey> otherKeys) {
        // Unlike equals, this ignores the result and compares keys, so two layouts with the same
        // recipe and keys count as one work.
        return this.recipe.equals(otherRecipe) && TemplateCounts.same(keys(), otherKeys);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EncodedPattern other)) {
            return false;
        }
        // equals compares recipe, result item, components and count, and each template cell by
        // item and components. Cell counts are always 1 after normalization.
        if (!this.recipe.equals(other.recipe)) {
            return false;
        }
        // Same physical work: recipe + arrangement + output stack size.
        if (!ItemStack.isSameItemSameComponents(this.result, other.result)
                || this.result.getCount() != other.result.getCount()) {
            return false;
        }
        for (int i = 0; i < GRID; i++) {
            if (!ItemStack.isSameItemSameComponents(this.template.get(i), other.template.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes items only, skipping components and counts. Equal patterns therefore always hash
        // equally, and differing components just collide.
        int hash = recipe.hashCode() * 31 + result.getItem().hashCode();
        for (ItemStack stack : template) {
            hash = hash * 31 + (stack.isEmpty() ? 0 : stack.getItem().hashCode());
        }
        return hash;
    }
}
