/*
 * Holds what every station block entity shares. That is an item buffer supplied by the subclass, a
 * side configuration whose front is locked disabled, a material slot, and helpers for network
 * status and block-state activity. Changing a side is saved, invalidates the capabilities at this
 * position and is pushed to clients through the update tag. The material travels on the item form
 * as a data component and is also written to the save and update tags. When the block is removed,
 * the buffer is dropped into the world.
 */
package io.github.velvonor.mc.servus.shuttles.station;

import io.github.velvonor.mc.servus.foundation.block.SidedBlockEntity;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideConfig;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * What every station shares: a buffer of items, a facing, a side configuration and a material slot.
 *
 * <p>Whether the network runs is read live from the network, never stored.
 */
public abstract class StationBlockEntity extends StorageNodeBlockEntity implements MaterialHolder, MenuProvider, SidedBlockEntity {

    /**
     * Saved by saveStation, restored by loadStation and sent to clients in getUpdateTag.
     */
    private final MaterialSlot materialSlot = new MaterialSlot(this);
    private final SideConfig sides;

    /**
     * One key shared by saving, loading and the client update tag.
     */
    private static final String SIDES = "Sides";

    protected StationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, SideConfig sides) {
        super(type, pos, state);
        // The given config is kept and modified in place, not copied.
        this.sides = sides;
        // The front of every station is locked disabled.
        sides.lock(RelativeSide.FRONT, SideMode.DISABLED);
    }

    /** The station's item buffer. */
    public abstract ItemSlots buffer();

    /** What pipes and hoppers reach on {@code side}, or null where the side is off. */
    public abstract ResourceHandler<ItemResource> handlerFor(Direction side);

    @Override
    public WarehouseConnectionRule.NodeKind kind() {
        return WarehouseConnectionRule.NodeKind.STATION;
    }

    @Override
    public SideConfig sideConfig() {
        return sides;
    }

    /** Which way the block faces, or north if the state has no facing. */
    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(StationBlock.FACING)
            ? state.getValue(StationBlock.FACING)
            : Direction.NORTH;
    }

    public SideMode cycleSide(RelativeSide side) {
        // Cycling changes what handlerFor returns. So on the server the cached capabilities at
        // this position are invalidated, and a block update carries the new sides to clients.
        SideMode mode = sides.cycle(side);
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.invalidateCapabilities(worldPosition);
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
        return mode;
    }

    /**
     * True only when every buffer slot is empty; clearBlocked relies on it to choose between idle
     * and working.
     */
    public boolean isEmpty() {
        ItemSlots buffer = buffer();
        for (int slot = 0; slot < buffer.getSlots(); slot++) {
            if (!buffer.getStackInSlot(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void dropContents(Level level, BlockPos pos) {
        buffer().dropAll(level, pos);
    }

    /** How many of {@code key} sit in {@code slots}, split into stacks or not. */
    protected static int countOf(ItemSlots slots, ItemKey key) {
        // Sums every slot holding an equal key: stacks of 64 and 10 give 74.
        int count = 0;
        for (int slot = 0; slot < slots.getSlots(); slot++) {
            ItemStack stack = slots.getStackInSlot(slot);
            if (!stack.isEmpty() && ItemKey.of(stack).equals(key)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Why the network is not running, for the screens to read. Empty while it is.
     */
    public String offlineReason() {
        Optional<WarehouseNetwork> network = network();
        // A station with no network at all reads as not_connected. Of the three statuses, ONLINE
        // is the only one that gives an empty string.
        if (network.isEmpty()) {
            return "not_connected";
        }
        return switch (network.get().status()) {
            case ONLINE -> "";
            case NO_CONTROLLER -> "no_controller";
            case MULTIPLE_CONTROLLERS -> "multiple_controllers";
        };
    }

    /**
     * Shows the station's activity in its block state. Server side only, and only when it changes.
     */
    protected void setActivity(StorageNodeBlocks.Activity activity) {
        // Clients never write the activity themselves; they receive it through the block update.
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState state = getBlockState();
        // An unchanged value is skipped so no setBlock and update happen, and a state without the
        // property is left alone.
        if (!state.hasProperty(StorageNodeBlocks.ACTIVITY) || state.getValue(StorageNodeBlocks.ACTIVITY) == activity) {
            return;
        }
        // UPDATE_CLIENTS sends the new state to clients, and UPDATE_KNOWN_SHAPE skips the
        // neighbour shape updates.
        level.setBlock(worldPosition, state.setValue(StorageNodeBlocks.ACTIVITY, activity), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    protected void saveStation(ValueOutput output, CompoundTag tag) {
        materialSlot.save(output);
        // Sides go into the caller's tag as bytes, and the caller stores that tag along with its
        // own data.
        tag.putByteArray(SIDES, sides.toBytes());
    }

    protected void loadStation(ValueInput input, CompoundTag tag) {
        materialSlot.load(input);
        // Without a Sides entry the config stays as it was constructed.
        if (tag.contains(SIDES)) {
            sides.fromBytes(tag.getByteArray(SIDES).orElse(new byte[0]));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    /** Sends the material and the side configuration to the client. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        materialSlot.save(tag);
        tag.putByteArray(SIDES, sides.toBytes());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so the block update in cycleSide delivers both
        // material and sides.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // Placing the block from an item that carries a material fills the slot from that
        // component.
        materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // An item made from this block carries the material as a component.
        materialSlot.collect(builder);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Strips the material from the saved tag, since it already travels as a component.
        MaterialSlot.removeFromTag(output);
    }

    /** Model data carrying the station's material. */
    public ModelData getModelData() {
        return materialSlot.modelData();
    }

    /** Spills the buffer when the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Nothing is dropped while the entity has no level.
        if (level != null) {
            dropContents(level, pos);
        }
    }
}
