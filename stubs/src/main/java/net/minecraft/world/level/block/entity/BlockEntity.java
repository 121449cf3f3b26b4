// Stand-in for Minecraft's BlockEntity: only what Servus calls.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;
import org.jspecify.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected @Nullable Level level;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        if (entity != null) entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return entity;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public @Nullable Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isValidBlockState(BlockState state) { return type.isValid(state); }

    public boolean isRemoved() { return remove; }
    // As in NeoForge, the capabilities at the position change when an entity is placed or removed there.
    public void setRemoved() { remove = true; if (level != null) level.invalidateCapabilities(worldPosition); }
    public void clearRemoved() { remove = false; if (level != null) level.invalidateCapabilities(worldPosition); }
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {}

    /**
     * Only tells the level the entity changed; Minecraft's setChanged also updates comparator
     * output for neighbours when the state is not air.
     */
    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    protected void loadAdditional(ValueInput input) {}
    protected void saveAdditional(ValueOutput output) {}

    /**
     * Stored components are not read back, while Minecraft also loads the components entry into
     * this entity.
     */
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }

    /**
     * No components are written, so this equals saveCustomOnly; in Minecraft this also writes the
     * entity's kept components.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    protected void collectImplicitComponents(DataComponentMap.Builder builder) {}
    protected void applyImplicitComponents(DataComponentGetter input) {}
    public void removeComponentsFromTag(ValueOutput output) {}

    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyComponents(stack.getComponents());
    }

    /** Components the block entity reads are its own now; only the rest are kept to travel on. */
    public final void applyComponents(DataComponentMap map) {
        Set<DataComponentType<?>> read = new HashSet<>();
        applyImplicitComponents(new DataComponentGetter() {
            @Override
            public <T> T get(DataComponentType<? extends T> type) {
                read.add(type);
                return map.get(type);
            }
        });
        // Every unread component of the map is kept here, including the item's defaults. Minecraft
        // keeps only components that the stack's patch adds, and it always drops block entity data
        // and block state.
        DataComponentMap.Builder kept = DataComponentMap.builder();
        map.keySet().stream().filter(type -> !read.contains(type)).forEach(type -> keep(kept, map, type));
        components = kept.build();
    }

    private static <T> void keep(DataComponentMap.Builder builder, DataComponentMap from, DataComponentType<T> type) {
        builder.set(type, from.get(type));
    }

    public ModelData getModelData() { return ModelData.EMPTY; }
    public void requestModelDataUpdate() {}
}
