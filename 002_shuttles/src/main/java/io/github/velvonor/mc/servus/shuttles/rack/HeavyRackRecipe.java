package io.github.velvonor.mc.servus.shuttles.rack;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesRecipes;

import java.util.ArrayList;
import java.util.Collections;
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
 * The heavy rack's shaped recipe. The crafted racks carry the wood of the planks used
 * ({@link ServusShuttlesComponents#RACK_WOOD}): the wood most planks share, or the middle plank
 * when they all differ.
 */
public class HeavyRackRecipe extends ShapedRecipe {
    public static final MapCodec<HeavyRackRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(o -> o.commonInfo),
            CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(o -> o.bookInfo),
            ShapedRecipePattern.MAP_CODEC.forGetter(o -> o.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(o -> o.result)
    ).apply(i, HeavyRackRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, HeavyRackRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    Recipe.CommonInfo.STREAM_CODEC, o -> o.commonInfo,
                    CraftingRecipe.CraftingBookInfo.STREAM_CODEC, o -> o.bookInfo,
                    ShapedRecipePattern.STREAM_CODEC, o -> o.pattern,
                    ItemStackTemplate.STREAM_CODEC, o -> o.result,
                    HeavyRackRecipe::new);

    public static final RecipeSerializer<HeavyRackRecipe> SERIALIZER =
            new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    /** Kept for the codec getters, which write the result back out. */
    private final ItemStackTemplate result;

    public HeavyRackRecipe(Recipe.CommonInfo commonInfo, CraftingRecipe.CraftingBookInfo bookInfo,
            ShapedRecipePattern pattern, ItemStackTemplate result) {
        super(commonInfo, bookInfo, pattern, result);
        this.result = result;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack racks = super.assemble(input);
        // The planks in grid order; every other input adds nothing.
        List<Identifier> woods = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.is(ItemTags.PLANKS) && stack.getItem() instanceof BlockItem planks) {
                woods.add(BuiltInRegistries.BLOCK.getKey(planks.getBlock()));
            }
        }
        // Without planks the racks stay unmarked and read as the default wood.
        if (!woods.isEmpty()) {
            racks.set(ServusShuttlesComponents.RACK_WOOD.get(), pick(woods));
        }
        return racks;
    }

    /** The wood named most often; when no wood is named twice, the middle one of the list. */
    private static Identifier pick(List<Identifier> woods) {
        Identifier best = woods.get(woods.size() / 2);
        int bestCount = 1;
        for (Identifier wood : woods) {
            int count = Collections.frequency(woods, wood);
            if (count > bestCount) {
                best = wood;
                bestCount = count;
            }
        }
        return best;
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        // The raw cast is needed because the parent names a ShapedRecipe serializer.
        return (RecipeSerializer) ServusShuttlesRecipes.HEAVY_RACK.get();
    }
}
