/*
 * Keeps an optional material identifier for one block entity, saves it under the "Material" key,
 * and hands it to item components and rendering. When unset, material() resolves a value through
 * Material.or against the owning block's kind, and modelData() publishes that resolved value under
 * Material.PROPERTY. set marks the owner changed; apply only assigns.
 */
package io.github.velvonor.mc.servus.foundation.material;

import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public final class MaterialSlot {

    private static final String KEY = "Material";

    private final BlockEntity owner;

    @Nullable
    private Identifier material;

    public MaterialSlot(final BlockEntity owner) {
        this.owner = owner;
    }

    public Identifier material() {
        // Recomputed from the current block state on each call, so an unset slot yields whatever
        // Material.or gives for the block's kind; raw() returns the unresolved field.
        return Material.or(material, Material.kindOf(owner.getBlockState().getBlock()));
    }

    @Nullable
    public Identifier raw() {
        return material;
    }

    public void set(@Nullable final Identifier material) {
        this.material = material;
        // Flags the owner so the new value is saved; apply below skips this step.
        owner.setChanged();
    }

    public void apply(@Nullable final Identifier material) {
        this.material = material;
    }

    public void collect(final DataComponentMap.Builder components) {
        // An unset slot adds no component at all rather than a null entry.
        if (material != null) {
            components.set(MaterialContent.MATERIAL.get(), material);
        }
    }

    //—————————————————————————————————— serialization ——————————————————————————————————

    public static void removeFromTag(final ValueOutput output) {
        // Removes the key from the output so no material is written.
        output.discard(KEY);
    }

    public void save(final ValueOutput output) {
        // Nothing is written when unset, and load then reads the absent key back as null.
        if (material != null) {
            output.putString(KEY, material.toString());
        }
    }

    public void save(final CompoundTag tag) {
        if (material != null) {
            tag.putString(KEY, material.toString());
        }
    }

    /** Reads the slot back and, on the client, re-renders the block if the material changed. */
    public void load(final ValueInput input) {
        // An absent key and a string Identifier.tryParse rejects both give null, which clears the
        // slot.
        final Identifier loaded = input.getString(KEY).map(Identifier::tryParse).orElse(null);
        final boolean changed = !Objects.equals(loaded, material);
        this.material = loaded;

        final Level level = owner.getLevel();
        // Only on the client and only when the value differs: model data is refreshed and
        // sendBlockUpdated with flag 3 asks for a redraw.
        if (changed && level != null && level.isClientSide()) {
            owner.requestModelDataUpdate();
            level.sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(), owner.getBlockState(), 3);
        }
    }

    public ModelData modelData() {
        // Uses material() rather than the raw field, so an unset slot publishes the resolved
        // fallback.
        return ModelData.builder().with(Material.PROPERTY, material()).build();
    }
}
