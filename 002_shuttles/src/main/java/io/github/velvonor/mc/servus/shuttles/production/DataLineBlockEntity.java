/*
 * Base block entity for data-network nodes, combining three jobs. A DataCarrier joins in onLoad
 * and leaves on removal or chunk unload. A MaterialSlot travels through saves, client update
 * packets and item components, and also supplies the render model data. A throttled online-lamp
 * check reads ProductionView.online and, for ticking nodes, writes the lamp back only when it
 * changes. Subclasses choose through carriesData whether the node joins the network at all.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import io.github.velvonor.mc.servus.foundation.data.DataCarrier;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * Shared block entity of the data lines. It registers a {@link DataCarrier}
 * while loaded and carries the standard {@link MaterialSlot}, so it can wear a
 * block material.
 */
public abstract class DataLineBlockEntity extends BlockEntity implements MaterialHolder {

    /** Ticks between online-lamp checks (one second). */
    private static final int LAMP_TICKS = 20;

    /**
     * The carrier is built with this entity as owner, but it joins only in onLoad, using the flag
     * from carriesData.
     */
    private final DataCarrier carrier = new DataCarrier(this);
    private final MaterialSlot materialSlot = new MaterialSlot(this);
    /**
     * Counts calls to withOnlineLamp since the last check. It is not saved, so it starts at zero
     * again after each load.
     */
    private int lampTimer;

    protected DataLineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether this node joins the data network; subclasses may override. */
    protected boolean carriesData(BlockState state) {
        return true;
    }

    /** The carrier that registers this node while it is loaded. */
    protected final DataCarrier carrier() {
        return carrier;
    }

    /**
     * Derives the online lamp, checked once every {@link #LAMP_TICKS} ticks and
     * only on states that have the lamp property.
     */
    protected final BlockState withOnlineLamp(ServerLevel level, BlockState state) {
        // The pre-increment counts every call, including calls on states without the lamp, so with
        // LAMP_TICKS at 20 the 20th call runs the check. On a state lacking ONLINE the counter is
        // never reset here and the check is skipped.
        if (++lampTimer >= LAMP_TICKS && state.hasProperty(StorageNodeBlocks.ONLINE)) {
            // The counter resets only when a check actually runs, so the next check comes 20 calls
            // later.
            lampTimer = 0;
            return state.setValue(StorageNodeBlocks.ONLINE,
                    ProductionView.online(level, worldPosition));
        }
        return state;
    }

    /** Writes the online lamp for a ticking node, only when it changes. */
    protected final void tickOnlineLamp(ServerLevel level, BlockState state) {
        BlockState next = withOnlineLamp(level, state);
        // A reference comparison is enough here. withOnlineLamp returns the same object when it
        // skips the check, and setValue returns the same state when the value is unchanged.
        if (next != state) {
            // UPDATE_CLIENTS alone sends the new state to clients without notifying neighbouring
            // blocks.
            level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        materialSlot.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        materialSlot.load(input);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the material to the update tag so clients receive it. The packet built in
        // getUpdatePacket carries this same tag.
        materialSlot.save(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // input.get returns null when the item has no material component, and the slot receives
        // that value as is.
        materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Writes the material back as an item component when an item is made from this block
        // entity.
        materialSlot.collect(builder);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Strips the material from the saved output, since it is already carried as a component.
        MaterialSlot.removeFromTag(output);
    }

    @Override
    public ModelData getModelData() {
        return materialSlot.modelData();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // carriesData is asked once, with the state the block has at load time.
        carrier.carry(carriesData(getBlockState()));
    }

    @Override
    public void setRemoved() {
        // The carrier leaves both here and on chunk unload, the two ways a loaded node goes away,
        // matching the single join in onLoad.
        carrier.leave();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        carrier.leave();
    }
}
