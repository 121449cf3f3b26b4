/*
 * Stores a garage bay's shuttles in single-item slots, along with its material and an active flag.
 * Any slot change, and any real change of the flag, marks the entity dirty and calls the network's
 * garageChanged so the network stays in step with the bay. On the server, shuttles are numbered
 * when they enter a slot and again on load. The material travels in saves, block updates and item
 * components, and it drives the model data.
 */
package io.github.velvonor.mc.servus.shuttles.garage;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

public class ShuttleGarageBlockEntity extends StorageNodeBlockEntity implements MaterialHolder, MenuProvider {

    private final MaterialSlot materialSlot = new MaterialSlot(this);
    /** One shuttle per slot; how many fit comes from the shuttle stats. */
    private final ItemSlots shuttles = new ItemSlots(ShuttlesStatsManager.INSTANCE.garageCapacity()) {

        @Override
        public int getSlotLimit(int slot) {
            // Capping each slot at one item makes every filled slot exactly one shuttle.
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ShuttleItem.isShuttle(stack);
        }

        protected void onContentsChanged(int slot) {
            // Numbering needs a ServerLevel. On a client, or before a level is set, only the dirty
            // mark and the network call run.
            if (ShuttleGarageBlockEntity.this.level instanceof ServerLevel serverLevel) {
                ShuttleItem.numberIfMissing(serverLevel, getStackInSlot(slot));
            }
            ShuttleGarageBlockEntity.this.setChanged();
            // With no network, nobody is told about the change.
            ShuttleGarageBlockEntity.this.network()
                    .ifPresent(warehouse -> warehouse.garageChanged(ShuttleGarageBlockEntity.this));
        }
    };

    /** Whether the bay takes part in its network. */
    private boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Setting the same value returns early, so the entity is not marked dirty and the network
        // is not called.
        if (this.active == active) {
            return;
        }
        this.active = active;
        setChanged();
        network().ifPresent(warehouse -> warehouse.garageChanged(this));
    }

    public ShuttleGarageBlockEntity(BlockPos pos, BlockState blockState) {
        super(ServusShuttlesBlockEntities.SHUTTLE_GARAGE.get(), pos, blockState);
    }

    @Override
    public WarehouseConnectionRule.NodeKind kind() {
        return WarehouseConnectionRule.NodeKind.GARAGE;
    }

    /**
     * With FACING north the opposite is south, so only a rail on the south side is accepted.
     */
    @Override
    public boolean acceptsRail(Side side) {
        // One side only: the one opposite the block's facing.
        return side == Conversions.toSide(getBlockState().getValue(ShuttleGarageBlock.FACING).getOpposite());
    }

    @Override
    public boolean showsDock() {
        return false;
    }

    @Override
    public void onLoad() {
        // Numbering runs only on the server, and before the parent's load handling.
        if (level instanceof ServerLevel serverLevel) {
            // Number any stored shuttles that arrived without one.
            numberShuttles(serverLevel);
        }
        super.onLoad();
    }

    /** Gives every stored shuttle a number if it lacks one. */
    private void numberShuttles(ServerLevel serverLevel) {
        boolean numbered = false;
        for (int i = 0; i < shuttles.getSlots(); i++) {
            // The |= keeps scanning after the first hit, so every slot is visited. The entity is
            // marked dirty only if at least one call reported a change.
            numbered |= ShuttleItem.numberIfMissing(serverLevel, shuttles.getStackInSlot(i));
        }
        if (numbered) {
            setChanged();
        }
    }

    public ItemSlots shuttles() {
        return shuttles;
    }

    public int capacity() {
        return shuttles.getSlots();
    }

    public int shuttleCount() {
        int filled = 0;
        // Because each slot holds at most one shuttle, this count runs from 0 to capacity().
        for (int i = 0; i < shuttles.getSlots(); i++) {
            if (!shuttles.getStackInSlot(i).isEmpty()) {
                filled++;
            }
        }
        return filled;
    }

    /** Shuttles of this bay the network counts as out, or 0 without a network. */
    public int outCount() {
        // The network looks this bay up by its position.
        return network().map(n -> n.garageOut(worldPosition)).orElse(0);
    }

    public boolean addShuttle() {
        return addShuttle(new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
    }

    /** Stores a single copy of the given shuttle stack in the first free slot. */
    public boolean addShuttle(ItemStack shuttle) {
        // Adding fills the lowest free slot and takeShuttle empties the highest filled one. With
        // slots [A, B, empty], an add lands in slot 2 and a take then clears slot 2.
        for (int i = 0; i < shuttles.getSlots(); i++) {
            if (shuttles.getStackInSlot(i).isEmpty()) {
                // Only a one-item copy is stored, and the caller's stack keeps its count. The
                // method returns false when every slot is full.
                shuttles.setStackInSlot(i, shuttle.copyWithCount(1));
                return true;
            }
        }
        return false;
    }

    /** Copies of every slot in order, empties included. */
    public List<ItemStack> slots() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < shuttles.getSlots(); i++) {
            // Because the stacks are copies, editing the returned list never reaches the bay's
            // slots.
            stacks.add(shuttles.getStackInSlot(i).copy());
        }
        return stacks;
    }

    /** This bay's out slots as the network counts them, or 0 without a network. */
    public int outSlots() {
        return network().map(n -> n.garageOutSlots(worldPosition)).orElse(0);
    }

    /** Pulls one shuttle out of the bay, from the highest filled slot. */
    public boolean takeShuttle() {
        for (int i = shuttles.getSlots() - 1; i >= 0; i--) {
            if (!shuttles.getStackInSlot(i).isEmpty()) {
                shuttles.setStackInSlot(i, ItemStack.EMPTY);
                return true;
            }
        }
        return false;
    }

    public void dropShuttles(Level level, BlockPos pos) {
        shuttles.dropAll(level, pos);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new ShuttleGarageMenu(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Shuttle items go into a separate compound that is handed to output.store, while the
        // material and the flag are written to output directly.
        CompoundTag slots = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        materialSlot.save(output);
        slots.put("ShuttleItems", shuttles.serializeNBT(registries));
        output.putBoolean("Active", active);
        output.store(slots);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The raw tag is used to test which keys exist.
        CompoundTag slots = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        materialSlot.load(input);
        // Saves without the flag come up active.
        active = !slots.contains("Active") || input.getBooleanOr("Active", false);
        if (slots.contains("ShuttleItems")) {
            // The current format wins when both keys exist. If neither exists, the slots keep
            // whatever they already hold.
            shuttles.fillFrom(registries, slots.getCompoundOrEmpty("ShuttleItems"));
        } else if (slots.contains("Shuttles")) {
            // Older saves only kept a count of plain shuttles.
            int legacyShuttles = Math.min(input.getIntOr("Shuttles", 0), shuttles.getSlots());
            // With a stored count of 10 and 6 slots, slots 0 to 5 get fresh shuttles and the rest
            // of the count is lost.
            for (int i = 0; i < legacyShuttles; i++) {
                shuttles.setStackInSlot(i, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
            }
        }
    }

    @Override
    public MaterialSlot materialSlot() {
        return materialSlot;
    }

    // The material is read by the model, so it is sent along with block updates.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag updateTag = super.getUpdateTag(registries);
        // The material is added on top of the parent's update tag.
        materialSlot.save(updateTag);
        return updateTag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so block updates carry the material.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // The material is taken from the components of the item that placed the block.
        materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // The material is written back onto the item form of the block.
        materialSlot.collect(components);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Removes the material from block-entity data that accompanies item components, so it is
        // not stored twice.
        MaterialSlot.removeFromTag(output);
    }

    @Override
    public ModelData getModelData() {
        return materialSlot.modelData();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Shuttles are dropped as items only when a level is known.
        if (level != null) {
            dropShuttles(level, pos);
        }
    }

    public void setStranded(boolean stranded) {
        // Only the server changes the block state. Clients get the new state through the update
        // flags.
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();
        // stranded=true shows BLOCKED, and false shows IDLE.
        StorageNodeBlocks.Activity activity = stranded ? StorageNodeBlocks.Activity.BLOCKED : StorageNodeBlocks.Activity.IDLE;
        // Writing only on a real change, and only on states that have the property, avoids
        // needless block updates.
        if (state.hasProperty(StorageNodeBlocks.ACTIVITY) && state.getValue(StorageNodeBlocks.ACTIVITY) != activity) {
            // UPDATE_CLIENTS sends the change to players. Leaving out UPDATE_NEIGHBORS and adding
            // UPDATE_KNOWN_SHAPE means neighbours are neither notified nor reshaped.
            level.setBlock(worldPosition, state.setValue(StorageNodeBlocks.ACTIVITY, activity), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }
}
