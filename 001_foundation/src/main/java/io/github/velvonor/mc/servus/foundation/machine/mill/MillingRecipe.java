/*
 * Defines a machine recipe that turns a counted ingredient into a fixed result stack over a given
 * amount of work. CODEC reads it from data files, STREAM_CODEC sends it to clients, and SERIALIZER
 * wraps both. Machines can call accepts to filter a slot by item alone, and matches for the full
 * check including count. assemble and result each build the output from the template. The recipe
 * opts out of recipe-book placement and unlock notifications.
 */
package io.github.velvonor.mc.servus.foundation.machine.mill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public record MillingRecipe(SizedIngredient input, ItemStackTemplate resultTemplate, int work) implements Recipe<SingleRecipeInput> {

    /**
     * The map codec reads the keys "input", "result" and "work"; input uses the nested
     * sized-ingredient form, so the required count is stored with the ingredient.
     */
    public static final MapCodec<MillingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            SizedIngredient.NESTED_CODEC.fieldOf("input").forGetter(MillingRecipe::input),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(MillingRecipe::resultTemplate),
            Codec.INT.fieldOf("work").forGetter(MillingRecipe::work)).apply(instance, MillingRecipe::new));
    /**
     * Codecs are listed in the constructor's parameter order, because composite hands the decoded
     * values straight to MillingRecipe::new.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MillingRecipe> STREAM_CODEC = StreamCodec.composite(
            SizedIngredient.STREAM_CODEC, MillingRecipe::input,
            ItemStackTemplate.STREAM_CODEC, MillingRecipe::resultTemplate,
            ByteBufCodecs.VAR_INT, MillingRecipe::work,
            MillingRecipe::new);
    public static final RecipeSerializer<MillingRecipe> SERIALIZER = new RecipeSerializer<>(CODEC, STREAM_CODEC);

    /**
     * Builds a new stack from the template on each call, so a caller can change or insert the
     * returned stack.
     */
    public ItemStack result() {
        return this.resultTemplate.create();
    }

    /**
     * Tests only the item and ignores the count, so a stack of 1 passes even when the recipe needs
     * 3; an empty stack is rejected before the ingredient is tested.
     */
    public boolean accepts(ItemStack stack) {
        return !stack.isEmpty() && this.input.ingredient().test(stack);
    }

    @Override
    public boolean matches(SingleRecipeInput recipeInput, Level level) {
        ItemStack stack = recipeInput.item();
        // Adds the count check to accepts: with an input count of 3, a stack of 2 fails and a
        // stack of 3 or more passes.
        return this.accepts(stack) && stack.getCount() >= this.input.count();
    }

    @Override
    public ItemStack assemble(SingleRecipeInput recipeInput) {
        // The input stack is not read here, so the output never depends on what is in the slot.
        return this.result();
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public RecipeSerializer<MillingRecipe> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<MillingRecipe> getType() {
        return MachineContent.MILLING.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
