package io.github.velvonor.mc.servus.foundation.wood.client;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.wood.Wood;

import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * Parameters of a re-texturing skin: the item model type, the board texture
 * to replace, the ModelData property holding the wood, the fallback used
 * while the property is unpopulated, how items supply their wood, and
 * whether texture swaps apply. WOOD is the default instance.
 */
public final class WoodSkin {

    /** The default skin for wood blocks. */
    public static final WoodSkin WOOD = new WoodSkin(
            Identifier.fromNamespaceAndPath("servus_foundation", "wood"),
            Wood.BOARD, Wood.PROPERTY, Wood.DEFAULT,
            Wood::of, true);

    private final Identifier itemModelType;
    private final Identifier board;
    private final ModelProperty<Identifier> property;
    private final Identifier fallback;
    private final Function<ItemStack, Identifier> itemWood;
    private final boolean swaps;
    private final MapCodec<WoodItemModel.Unbaked> itemCodec;

    /**
     * fallback is used only on the block path; items get their wood from itemWood. With swaps
     * false, Wood.SWAPS is ignored.
     */
    public WoodSkin(Identifier itemModelType, Identifier board, ModelProperty<Identifier> property,
                    Identifier fallback, Function<ItemStack, Identifier> itemWood, boolean swaps) {
        this.itemModelType = itemModelType;
        this.board = board;
        this.property = property;
        this.fallback = fallback;
        this.itemWood = itemWood;
        this.swaps = swaps;
        // The codec reads only "model" and binds the skin through this, so each instance needs its
        // own codec. It is built here because it captures this.
        this.itemCodec = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Identifier.CODEC.fieldOf("model").forGetter(WoodItemModel.Unbaked::model)
        ).apply(instance, model -> new WoodItemModel.Unbaked(model, this)));
    }

    /** The item model type this skin's codec is registered under. */
    public Identifier itemModelType() { return itemModelType; }

    /**
     * Quads whose sprite name equals this id get the wood's sprite.
     */
    public Identifier board() { return board; }

    /**
     * Read by WoodModel from the block's ModelData.
     */
    public ModelProperty<Identifier> property() { return property; }

    /** Wood used while the property is unpopulated. */
    public Identifier fallback() { return fallback; }

    /** The wood an item stack shows. */
    public Identifier itemWood(ItemStack stack) { return itemWood.apply(stack); }

    /** Whether texture swaps from Wood.SWAPS are applied. */
    public boolean swaps() { return swaps; }

    /** The codec registered under itemModelType(). */
    public MapCodec<WoodItemModel.Unbaked> itemCodec() { return itemCodec; }
}
