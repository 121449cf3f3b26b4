package io.github.velvonor.mc.servus.foundation.material;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;

/**
 * One kind of material: the tag that gathers its grades for recipes, the
 * block it defaults to when nothing was chosen, its placeholder texture, and
 * its tooltip key.
 */
public enum MaterialKind implements StringRepresentable {

    /**
     * STREAM_CODEC sends the ordinal, so reordering or inserting constants changes wire ids.
     * Server and client must share the same order.
     */
    WOOD("wood", ItemTags.PLANKS, Identifier.withDefaultNamespace("oak_planks"),
            Identifier.fromNamespaceAndPath("servus_foundation", "block/wood_board"),
            "tooltip.servus_foundation.wood"),
    /**
     * The stone default block is vanilla bricks, and its placeholder reuses the vanilla bricks
     * texture.
     */
    STONE("stone",
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("servus_foundation", "stones")),
            Identifier.withDefaultNamespace("bricks"),
            Identifier.withDefaultNamespace("block/bricks"),
            "tooltip.servus_foundation.stone");

    /** The stone ingredient tag. */
    public static final TagKey<Item> STONES;

    /**
     * JSON recipes name the kind as "wood" or "stone" through getSerializedName, so renaming a
     * name breaks existing recipe files.
     */
    public static final Codec<MaterialKind> CODEC = StringRepresentable.fromEnum(MaterialKind::values);

    /** Sent over the wire as the ordinal. */
    public static final StreamCodec<ByteBuf, MaterialKind> STREAM_CODEC =
            ByteBufCodecs.idMapper(id -> MaterialKind.values()[id], Enum::ordinal);

    private final String name;
    private final TagKey<Item> ingredients;
    private final Identifier defaultBlock;
    private final Identifier placeholder;
    private final String tooltipKey;

    MaterialKind(String name, TagKey<Item> ingredients, Identifier defaultBlock, Identifier placeholder, String tooltipKey) {
        this.name = name;
        this.ingredients = ingredients;
        this.defaultBlock = defaultBlock;
        this.placeholder = placeholder;
        this.tooltipKey = tooltipKey;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The tag that gathers this material's grades for recipes. */
    public TagKey<Item> ingredients() {
        return ingredients;
    }

    /** The block used when no material was chosen. */
    public Identifier defaultBlock() {
        return defaultBlock;
    }

    /**
     * The placeholder texture for this kind.
     */
    public Identifier placeholder() {
        return placeholder;
    }
    public String tooltipKey() {
        return tooltipKey;
    }

    static {
        // Enum constants are built before this block runs, so STONE is already set here.
        STONES = STONE.ingredients;
    }
}
