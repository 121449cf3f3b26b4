/*
 * Keeps the material a chimney block is built of in one MaterialSlot, and hands every concern to
 * that slot: world saving and loading, syncing to clients, moving the material to and from item
 * components, and model data for rendering. The block entity holds no state of its own beyond the
 * slot.
 */
package io.github.velvonor.mc.servus.foundation.machine.sink;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

/** Holds the material a {@link ChimneyBlock} is built of. */
public class ChimneyBlockEntity extends BlockEntity implements MaterialHolder {
	/**
	 * The slot is created with this block entity as its owner, and every override below reads or
	 * writes through it.
	 */
	private final MaterialSlot materialSlot = new MaterialSlot(this);

	public ChimneyBlockEntity(BlockPos pos, BlockState state) {
		super(MachineContent.CHIMNEY_ENTITY.get(), pos, state);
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
		// The update tag is the full save without metadata, so a client receives the material when
		// the chunk loads.
		return saveWithoutMetadata(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet is built from getUpdateTag, so later block updates carry the same data.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter input) {
		super.applyImplicitComponents(input);
		// The component may be absent on a stack, in which case get returns null and that null is
		// passed to the slot.
		materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder builder) {
		super.collectImplicitComponents(builder);
		materialSlot.collect(builder);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// The material already travels as an item component through collectImplicitComponents, so
		// it is stripped here to keep it out of the stored tag data as well.
		MaterialSlot.removeFromTag(output);
	}

	@Override
	public ModelData getModelData() {
		// Rendering gets the material from the slot's model data.
		return materialSlot.modelData();
	}
}
