package io.github.velvonor.mc.servus.foundation.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Convenience base class wiring a block entity into the {@link NetworkManager}: it joins the
 * network of its declared type when its level loads and leaves it when it is discarded or its
 * chunk unloads. Call {@link #refreshNetworkConnections()} when the node's connectivity changes.
 */
public abstract class NetworkBlockEntity<N> extends BlockEntity implements NetworkNode<N> {
	/**
	 * Guards against double joins and leaves. It is set only after a server-side join, so
	 * client-side copies never join.
	 */
	private boolean joined;

	protected NetworkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (!joined && level instanceof ServerLevel server) {
			NetworkManager.of(server).join(worldPosition, this);
			joined = true;
		}
	}

	@Override
	public void setRemoved() {
		// Both removal and chunk unload call this; the joined flag makes the second call a no-op.
		leaveNetwork();
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		leaveNetwork();
	}

	public final boolean isInNetwork() {
		return joined;
	}

	protected final void leaveNetwork() {
		if (joined && level instanceof ServerLevel server) {
			NetworkManager.of(server).leave(worldPosition, this);
			joined = false;
		}
	}

	/**
	 * Does nothing until joined, so calls made before onLoad are dropped rather than queued.
	 */
	protected final void refreshNetworkConnections() {
		if (joined && level instanceof ServerLevel server) {
			NetworkManager.of(server).refresh(worldPosition, this);
		}
	}
}
