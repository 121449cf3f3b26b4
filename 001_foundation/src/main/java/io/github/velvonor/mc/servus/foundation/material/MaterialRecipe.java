/*
 * Adds material carrying to a vanilla shaped recipe. ShapedRecipe still handles pattern matching
 * and the base result stack. assemble then gathers one material id per qualifying grid slot, lets
 * MaterialPick choose among them, and stamps the chosen id onto the result. The map and stream
 * codecs both encode the same five constructor fields, and SERIALIZER bundles them.
 * MaterialContent registers SERIALIZER, and getSerializer hands it back from the registry.
 */
package io.github.velvonor.mc.servus.foundation.material;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;

/**
 * A shaped recipe that carries the material to the result. Each input
 * contributes its stamped material, or — if it is a block item in the
 * {@link #kind material}'s tag — its block id; {@link MaterialPick} picks
 * the result's material from those.
 */
public class MaterialRecipe extends ShapedRecipe {
    /**
     * Common info, book info and the pattern are inlined as map fields beside the explicit result
     * and kind fields. kind is written by its serialized name, wood or stone.
     */
    public static final MapCodec<MaterialRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(o -> o.commonInfo),
            CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(o -> o.bookInfo),
            ShapedRecipePattern.MAP_CODEC.forGetter(o -> o.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(o -> o.result),
            MaterialKind.CODEC.fieldOf("kind").forGetter(o -> o.kind)
    ).apply(i, MaterialRecipe::new));

    /**
     * The fields go over the wire in the same order as the constructor's arguments. kind travels
     * as its ordinal, so server and client must share the enum's order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MaterialRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    Recipe.CommonInfo.STREAM_CODEC, o -> o.commonInfo,
                    CraftingRecipe.CraftingBookInfo.STREAM_CODEC, o -> o.bookInfo,
                    ShapedRecipePattern.STREAM_CODEC, o -> o.pattern,
                    ItemStackTemplate.STREAM_CODEC, o -> o.result,
                    MaterialKind.STREAM_CODEC.cast(), o -> o.kind,
                    MaterialRecipe::new);

    /**
     * This instance is the one the MaterialContent registration supplies, so the codec and the
     * registry share one object.
     */
    public static final RecipeSerializer<MaterialRecipe> SERIALIZER =
            new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    /**
     * The template and kind are kept here because both codecs read these two fields back when
     * encoding a recipe.
     */
    private final ItemStackTemplate result;
    private final MaterialKind kind;

    /**
     * @param result the item the recipe crafts
     * @param kind   the material kind whose tag the inputs are read from
     */
    public MaterialRecipe(
            Recipe.CommonInfo commonInfo,
            CraftingRecipe.CraftingBookInfo bookInfo,
            ShapedRecipePattern pattern,
            ItemStackTemplate result,
            MaterialKind kind
    ) {
        super(commonInfo, bookInfo, pattern, result);
        this.result = result;
        this.kind = kind;
    }

    public MaterialKind kind() {
        return kind;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // The base stack comes from the template without any material. It is only stamped further
        // down if a pick is made.
        ItemStack result = super.assemble(input);
        List<String> materials = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            // A stamped material takes precedence, so a previously crafted part passes on its
            // chosen grade rather than its own block id.
            Identifier carried = stack.get(MaterialContent.MATERIAL.get());
            if (carried != null) {
                materials.add(carried.toString());
            } else if (stack.is(kind.ingredients()) && stack.getItem() instanceof BlockItem block) {
                materials.add(BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString());
            }
        }
        String material = MaterialPick.pick(materials);
        // When the pick is null the result is left unstamped, and Material.of then falls back to
        // the kind's default block.
        if (material != null) {
            // Ids are tallied as strings and parsed back into an Identifier before being stored on
            // the result.
            result.set(MaterialContent.MATERIAL.get(), Identifier.parse(material));
        }
        return result;
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        // The raw cast is needed because the registered serializer is typed for MaterialRecipe,
        // while this override must return the ShapedRecipe serializer type.
        return (RecipeSerializer) MaterialContent.MATERIAL_SHAPED.get();
    }
}
