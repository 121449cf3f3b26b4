package io.github.velvonor.mc.servus.foundation.material.client;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jspecify.annotations.Nullable;

/**
 * Where a material drives its default body: the wrapped model's placeholder texture, the
 * {@link net.neoforged.neoforge.model.data.ModelProperty} read per block, the material an item
 * stack carries, a dynamic item model, and the fallback material. One preset per kind comes from
 * {@link #of(MaterialKind)}; callers may construct their own with a distinct {@code itemModelType}.
 */
public final class MaterialSkin {

    public static final Identifier ITEM_MODEL_TYPE =
            Identifier.fromNamespaceAndPath("servus_foundation", "material");

    /**
     * Encoding reads the kind from the skin, so this codec round-trips only skins built by of().
     */
    public static final MapCodec<MaterialItemModel.Unbaked> KIND_ITEM_CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(
                    Identifier.CODEC.fieldOf("model").forGetter(MaterialItemModel.Unbaked::model),
                    MaterialKind.CODEC.fieldOf("kind").forGetter(unbaked -> unbaked.skin().kind()))
            .apply(i, (model, kind) -> new MaterialItemModel.Unbaked(model, MaterialSkin.of(kind))));

    private static final Map<MaterialKind, MaterialSkin> BY_KIND;

    static {
        // Every kind gets an entry, so of() returns a skin for any non-null kind.
        BY_KIND = new EnumMap<>(MaterialKind.class);
        for (final MaterialKind kind : MaterialKind.values()) {
            BY_KIND.put(kind, new MaterialSkin(kind));
        }
    }

    /** The body skin a block material renders as: placeholder, property, default, swap layers. */
    public static MaterialSkin of(final MaterialKind kind) {
        // Returns one shared instance per kind.
        return BY_KIND.get(kind);
    }

    private final Identifier itemModelType;
    private final Identifier placeholder;
    private final ModelProperty<Identifier> property;
    private final Identifier fallback;
    private final Function<ItemStack, Identifier> itemMaterial;
    private final boolean swaps;
    private final @Nullable MaterialKind kind;
    private final MapCodec<MaterialItemModel.Unbaked> itemCodec;

    private MaterialSkin(final MaterialKind kind) {
        // All presets share the same item model type and codec. The "kind" field tells them apart.
        this.itemModelType = ITEM_MODEL_TYPE;
        this.placeholder = kind.placeholder();
        this.property = Material.PROPERTY;
        this.fallback = kind.defaultBlock();
        this.itemMaterial = Material::of;
        // Preset skins always allow texture swaps.
        this.swaps = true;
        this.kind = kind;
        this.itemCodec = KIND_ITEM_CODEC;
    }

    public MaterialSkin(
            final Identifier itemModelType,
            final Identifier placeholder,
            final ModelProperty<Identifier> property,
            final Identifier fallback,
            final Function<ItemStack, Identifier> itemMaterial,
            final boolean swaps) {
        this.itemModelType = itemModelType;
        this.placeholder = placeholder;
        this.property = property;
        this.fallback = fallback;
        this.itemMaterial = itemMaterial;
        this.swaps = swaps;
        this.kind = null;
        // Decoding reads only "model" and binds the result back to this instance, so decoded item
        // models reuse this skin.
        this.itemCodec = RecordCodecBuilder.mapCodec(i -> i
                .group(Identifier.CODEC.fieldOf("model").forGetter(MaterialItemModel.Unbaked::model))
                .apply(i, model -> new MaterialItemModel.Unbaked(model, this)));
    }

    public Identifier itemModelType() {
        return itemModelType;
    }

    public Identifier placeholder() {
        return placeholder;
    }

    public ModelProperty<Identifier> property() {
        return property;
    }

    public Identifier fallback() {
        return fallback;
    }

    public Identifier itemMaterial(final ItemStack stack) {
        return itemMaterial.apply(stack);
    }

    /** Whether block quads may be retextured through the per-block texture swaps. */
    public boolean swaps() {
        return swaps;
    }

    /** The kind this skin was built from, or {@code null} for a custom skin. */
    public @Nullable MaterialKind kind() {
        return kind;
    }

    /** The codec this skin's item models report as their type. */
    public MapCodec<MaterialItemModel.Unbaked> itemCodec() {
        return itemCodec;
    }
}
