// Stand-in for Minecraft's SmeltingRecipe: only what Servus calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStackTemplate;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /**
     * Reads only ingredient, result and cooking time; Minecraft's smelting recipe also carries
     * group, category and experience.
     */
    public static final MapCodec<SmeltingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(o -> o.ingredient),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(o -> o.result),
            Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(AbstractCookingRecipe::cookingTime)
    ).apply(i, SmeltingRecipe::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, o -> o.ingredient,
            ItemStackTemplate.STREAM_CODEC, o -> o.result,
            ByteBufCodecs.VAR_INT, AbstractCookingRecipe::cookingTime,
            SmeltingRecipe::new);
    public static final RecipeSerializer<SmeltingRecipe> SERIALIZER = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER, "minecraft:smelting", new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC));

    public SmeltingRecipe(Ingredient ingredient, ItemStackTemplate result, int cookingTime) {
        super(ingredient, result, cookingTime);
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<AbstractCookingRecipe> getType() {
        return RecipeType.SMELTING;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Always misc here; Minecraft picks food, blocks or misc from the recipe's category.
        return RecipeBookCategories.FURNACE_MISC;
    }
}
