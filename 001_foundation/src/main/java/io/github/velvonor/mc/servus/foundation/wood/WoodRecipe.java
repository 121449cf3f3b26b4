/*
 * Builds the normal shaped result, then gathers a wood id from each input slot into a list and
 * hands it to MaterialPick.pick. The chosen id is stamped on the result as the WOOD component.
 * Both codecs carry exactly the four constructor fields, so a recipe read from data or from the
 * network is rebuilt through the same constructor.
 */
package io.github.velvonor.mc.servus.foundation.wood;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.material.MaterialPick;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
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
 * A shaped recipe that carries the wood to the result: each input contributes its stamped wood,
 * or, if it is a planks block item, its block id; the most common one is stamped on the result.
 */
public class WoodRecipe extends ShapedRecipe {
    /** The same fields as a shaped recipe. */
    public static final MapCodec<WoodRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(o -> o.commonInfo),
            CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(o -> o.bookInfo),
            ShapedRecipePattern.MAP_CODEC.forGetter(o -> o.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(o -> o.result)
    ).apply(i, WoodRecipe::new));

    /**
     * Sends the same four fields in the same order as MAP_CODEC, so the client rebuilds the recipe
     * the server loaded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WoodRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    Recipe.CommonInfo.STREAM_CODEC, o -> o.commonInfo,
                    CraftingRecipe.CraftingBookInfo.STREAM_CODEC, o -> o.bookInfo,
                    ShapedRecipePattern.STREAM_CODEC, o -> o.pattern,
                    ItemStackTemplate.STREAM_CODEC, o -> o.result,
                    WoodRecipe::new);

    public static final RecipeSerializer<WoodRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    /**
     * Kept in this class because the codec getters read it back through o.result.
     */
    private final ItemStackTemplate result;

    public WoodRecipe(Recipe.CommonInfo commonInfo, CraftingRecipe.CraftingBookInfo bookInfo,
            ShapedRecipePattern pattern, ItemStackTemplate result) {
        super(commonInfo, bookInfo, pattern, result);
        this.result = result;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack result = super.assemble(input);
        List<String> woods = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            // A stamped wood wins over the planks check, so stamped planks contribute their
            // stamped id rather than their block id.
            Identifier carried = stack.get(WoodContent.WOOD.get());
            if (carried != null) {
                woods.add(carried.toString());
            } else if (stack.is(ItemTags.PLANKS) && stack.getItem() instanceof BlockItem block) {
                woods.add(BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString());
            }
        }
        // Without a contributing input the result stays unstamped and reads as the default wood.
        String wood = MaterialPick.pick(woods);
        if (wood != null) {
            // The id was stored as a string, so it is parsed back into an Identifier before
            // stamping.
            result.set(WoodContent.WOOD.get(), Identifier.parse(wood));
        }
        return result;
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        // The raw cast lets the registered WoodRecipe serializer fill the ShapedRecipe return
        // type, so the recipe is written with these codecs rather than the plain shaped ones.
        return (RecipeSerializer) WoodContent.WOOD_SHAPED.get();
    }
}
