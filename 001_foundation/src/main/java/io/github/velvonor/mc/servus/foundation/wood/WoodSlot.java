package io.github.velvonor.mc.servus.foundation.wood;

import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Stores the wood of a block entity: the wood id, its persistence, the
 * component hand-off and the ModelData projection.
 * <p>
 * The owning block entity is passed in, so any block entity can carry a slot.
 */
public final class WoodSlot {

    private static final String KEY = "Wood";

    private final BlockEntity owner;
    /**
     * Null means unset. This is kept apart from DEFAULT so that collect and save write nothing for
     * an unset slot, while wood() still resolves to DEFAULT.
     */
    private @Nullable Identifier wood;

    public WoodSlot(BlockEntity owner) {
        this.owner = owner;
    }

    /** The wood this slot resolves to (DEFAULT when nothing is set). */
    public Identifier wood() {
        return Wood.or(wood);
    }

    /** The raw stored value, null when nothing is set. */
    public @Nullable Identifier raw() {
        return wood;
    }

    /** Stores the id and marks the owner changed. */
    public void set(@Nullable Identifier id) {
        this.wood = id;
        owner.setChanged();
    }

    /** Stores the id without marking the owner changed. */
    public void apply(@Nullable Identifier id) {
        // No setChanged call, so the owner is not marked dirty.
        this.wood = id;
    }

    /** Adds the stored wood, if any, as the WOOD component. */
    public void collect(DataComponentMap.Builder builder) {
        if (wood != null) {
            builder.set(WoodContent.WOOD.get(), wood);
        }
    }

    /** Removes the wood entry from the output. */
    public static void removeFromTag(ValueOutput output) {
        // Uses the same KEY as save and load.
        output.discard(KEY);
    }

    public void save(ValueOutput output) {
        // An unset slot writes no key, and load reads a missing key back as null, so "unset"
        // survives a save and load.
        if (wood != null) {
            output.putString(KEY, wood.toString());
        }
    }

    /** Writes the wood to a raw tag. */
    public void save(CompoundTag tag) {
        if (wood != null) {
            tag.putString(KEY, wood.toString());
        }
    }

    /** Reads the wood id; missing or unparsable values load as null. */
    public void load(ValueInput input) {
        // tryParse yields null for a malformed string, so a bad stored value loads as unset and
        // renders as DEFAULT.
        Identifier loaded = input.getString(KEY).map(Identifier::tryParse).orElse(null);
        // Compare before assigning; otherwise the change would be lost.
        boolean changed = !Objects.equals(loaded, wood);
        this.wood = loaded;
        // On the client, a changed wood refreshes the model data and re-renders the block.
        Level level = owner.getLevel();
        if (changed && level != null && level.isClientSide()) {
            owner.requestModelDataUpdate();
            // Flag 3 combines update-neighbours (1) and send-to-clients (2).
            level.sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(),
                    owner.getBlockState(), 3);
        }
    }

    /** ModelData carrying the resolved wood under Wood.PROPERTY. */
    public ModelData modelData() {
        // The property always holds a non-null id: DEFAULT when nothing is set.
        return ModelData.builder()
                .with(Wood.PROPERTY, wood())
                .build();
    }
}
