// Stand-in for Minecraft's ShapedRecipePattern: only what Servus calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** A grid of optional ingredients, matched against a trimmed crafting input as drawn or mirrored. */
public final class ShapedRecipePattern {
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(p -> p.data().key()),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(p -> p.data().pattern())
    ).apply(i, ShapedRecipePattern::fromData));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.of(
            (buf, pattern) -> {
                ByteBufCodecs.VAR_INT.encode(buf, pattern.width);
                ByteBufCodecs.VAR_INT.encode(buf, pattern.height);
                for (Optional<Ingredient> cell : pattern.ingredients) {
                    ByteBufCodecs.BOOL.encode(buf, cell.isPresent());
                    cell.ifPresent(ingredient -> Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient));
                }
            },
            buf -> {
                int width = ByteBufCodecs.VAR_INT.decode(buf);
                int height = ByteBufCodecs.VAR_INT.decode(buf);
                List<Optional<Ingredient>> cells = new ArrayList<>();
                for (int i = 0; i < width * height; i++) {
                    cells.add(ByteBufCodecs.BOOL.decode(buf)
                            ? Optional.of(Ingredient.CONTENTS_STREAM_CODEC.decode(buf)) : Optional.empty());
                }
                return new ShapedRecipePattern(width, height, cells, null);
            });

    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final Data data;

    private ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients, Data data) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.data = data;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... pattern) {
        return of(key, List.of(pattern));
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) {
        Map<String, Ingredient> named = new LinkedHashMap<>();
        key.forEach((symbol, ingredient) -> named.put(String.valueOf(symbol), ingredient));
        return fromData(named, pattern);
    }

    /**
     * Unlike Minecraft, this stub keeps blank edge rows and columns instead of shrinking the
     * pattern, so a pattern like " X" never matches a trimmed input; it also allows any size,
     * unused keys and an empty pattern.
     */
    private static ShapedRecipePattern fromData(Map<String, Ingredient> key, List<String> pattern) {
        int height = pattern.size();
        int width = height == 0 ? 0 : pattern.getFirst().length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : pattern) {
            // Bad rows or undefined symbols throw here; Minecraft's codec reports them as a parse
            // error.
            if (row.length() != width) {
                throw new IllegalArgumentException("Pattern rows differ in width: " + pattern);
            }
            for (char symbol : row.toCharArray()) {
                if (symbol == ' ') {
                    cells.add(Optional.empty());
                } else {
                    Ingredient ingredient = key.get(String.valueOf(symbol));
                    if (ingredient == null) {
                        throw new IllegalArgumentException("Pattern symbol '" + symbol + "' is not defined");
                    }
                    cells.add(Optional.of(ingredient));
                }
            }
        }
        return new ShapedRecipePattern(width, height, cells, new Data(Map.copyOf(key), List.copyOf(pattern)));
    }

    private Data data() {
        // Throws here; Minecraft's codec returns an encode error for a pattern read from the
        // network.
        if (data == null) {
            throw new IllegalStateException("A pattern read from the network has no key to write");
        }
        return data;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Optional<Ingredient>> ingredients() {
        return ingredients;
    }

    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int patternCol = mirrored ? width - 1 - col : col;
                Optional<Ingredient> cell = ingredients.get(patternCol + row * width);
                ItemStack stack = input.getItem(col, row);
                boolean ok = cell.map(ingredient -> ingredient.test(stack)).orElse(stack.isEmpty());
                if (!ok) {
                    return false;
                }
            }
        }
        return true;
    }

    private record Data(Map<String, Ingredient> key, List<String> pattern) {
    }
}
