package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.network.NetworkManager;
import io.github.velvonor.mc.servus.foundation.network.NetworkNode;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The data-network node of a block entity that carries the network: it joins at the owner's
 * position, is open on every side and is not a cable itself ({@link DataNode#dataCable()} is false).
 */
public final class DataCarrier implements DataNode, NetworkNode<DataNode> {

	private final BlockEntity owner;
	/**
	 * Tracks registration so that repeated join or leave calls do not register or unregister
	 * twice.
	 */
	private boolean joined;

	public DataCarrier(BlockEntity owner) {
		this.owner = owner;
	}

	/** Joins the owner's position to the data network on a server level; idempotent. */
	public void join() {
		// Only server levels join; a client copy or a removed owner stays out.
		if (joined || !(owner.getLevel() instanceof ServerLevel serverLevel) || owner.isRemoved()) { return; }
		NetworkManager.of(serverLevel).join(owner.getBlockPos(), this);
		joined = true;
	}

	public void leave() {
		// If the owner is no longer on a server level, joined stays true and nothing is
		// unregistered.
		if (!joined || !(owner.getLevel() instanceof ServerLevel serverLevel)) { return; }
		NetworkManager.of(serverLevel).leave(owner.getBlockPos(), this);
		joined = false;
	}

	public void carry(boolean carry) {
		if (carry) {
			join();
		} else {
			leave();
		}
	}

	// NetworkNode

	@Override
	public NetworkType<DataNode, ?, ?> networkType() {
		return DataNetwork.TYPE;
	}

	@Override
	public DataNode networkNode() {
		return this;
	}

	// DataNode

	@Override
	public Level dataLevel() {
		return owner.getLevel();
	}

	@Override
	public boolean dataRemoved() {
		// An unjoined carrier reports itself as removed, so the network treats it as absent even
		// while the block entity lives.
		return owner.isRemoved() || !joined;
	}

	@Override
	public boolean dataSideOpen(Direction side) {
		// There is no per-side filtering: every neighbour may connect.
		return true;
	}

	@Override
	public boolean dataCable() {
		return false;
	}
}
