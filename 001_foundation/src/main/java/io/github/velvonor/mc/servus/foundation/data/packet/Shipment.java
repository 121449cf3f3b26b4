package io.github.velvonor.mc.servus.foundation.data.packet;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.production.TransferGate;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * All transit state for one delivery. The transfer loop lives here and is
 * shared by the send and move strategies, which differ only in where their
 * stack comes from (already held, or still to be taken out of the source).
 */
public final class Shipment {
	private final Delivery delivery;
	/** Frozen at construction and never looked up again. */
	private final BlockPos from;
	private final BlockPos to;
	/** The stack currently held in transit; settled when the shipment is cut
	 * off. */
	private ItemStack pending;
	/** Empty for send: a pending stack always wins over {@link #toTake}. */
	private final ItemStack like;
	private int toTake;
	private final ItemView sourceView;
	private Direction targetFace = Direction.UP;
	private Direction sourceFace = Direction.UP;
	private boolean routed;
	private List<DataNetwork.Hop> hops = List.of();
	private int retry;

	private Shipment(final Delivery delivery, final BlockPos from, final BlockPos to, final ItemStack pending, final ItemStack like, final int toTake, final ItemView sourceView) {
		this.delivery = delivery;
		// Immutable copies, so a mutable BlockPos passed in cannot shift the endpoints later.
		this.from = from.immutable();
		this.to = to.immutable();
		this.pending = pending;
		this.like = like;
		this.toTake = toTake;
		this.sourceView = sourceView;
	}

	/** A stack already held, delivered as it is. */
	static Shipment send(final Delivery delivery, final BlockPos from, final BlockPos to, final ItemStack stack) {
		// The held stack is copied, so the caller's stack is not drained by the transfer.
		return new Shipment(delivery, from, to, stack.copy(), ItemStack.EMPTY, 0, null);
	}

	static Shipment move(final Delivery delivery, final BlockPos from, final BlockPos to, final ItemStack like, final int amount, final ItemView sourceView) {
		// like is only a one-item template; the amount to move lives in toTake.
		return new Shipment(delivery, from, to, ItemStack.EMPTY, like.copyWithCount(1), amount, sourceView);
	}

	public Delivery delivery() {
		return this.delivery;
	}

	public BlockPos from() {
		return this.from;
	}

	public BlockPos to() {
		return this.to;
	}

	/** Forget the route because a member of it changed underneath. */
	public void reroute() {
		this.routed = false;
	}

	public List<DataNetwork.Hop> hops() {
		return this.hops;
	}

	/** Advance one tick. Returns {@code true} exactly when something outside
	 * the shipment should happen: the delivery concluded and its stack has
	 * been dealt with. */
	public boolean tick(final DataNetwork network, final ServerLevel level, final PacketLimits limits) {
		// Once ended, the shipment reports finished only when nothing is still held.
		if (this.delivery.ended())
			return this.pending.isEmpty();
		// A failed route has already settled and failed the delivery, so the caller is told to
		// act.
		if (!this.routed && !this.route(network, level))
			return true;
		// The tick on which retry reaches 0 goes on to transfer. For example, retry 3 skips two
		// ticks and tries on the third.
		if (this.retry > 0) {
			if (--this.retry > 0)
				return false;
		}

		final TransferGate out = PacketIo.gate(level, this.from, this.sourceFace);
		final TransferGate in = PacketIo.gate(level, this.to, this.targetFace);
		// If a stack is held, its count is what is left; otherwise it is what remains to be taken.
		int left = this.pending.isEmpty() ? this.toTake : this.pending.getCount();
		// A null gate counts as unlimited through allowance().
		int allowed = TransferAmount.gates(left,
				allowance(out, TransferGate.Flow.OUT),
				allowance(in, TransferGate.Flow.IN)
		);
		allowed = Math.min(allowed, network.pathAllowance(this.hops));

		int moved = 0;
		if (allowed > 0)
			moved = this.pending.isEmpty() ? this.take(level, allowed, limits) : this.offer(level, allowed, limits);

		// Gates and path are charged only for what actually arrived, not for what was allowed.
		if (moved > 0) {
			this.delivery.addDelivered(moved);
			if (out != null)
				out.consume(TransferGate.Flow.OUT, moved);
			if (in != null)
				in.consume(TransferGate.Flow.IN, moved);
			network.consumePath(this.hops, moved);
		}
		// The delivery is done only when nothing is held and nothing remains to take.
		if (this.pending.isEmpty() && this.toTake <= 0)
			this.delivery.done();
		return this.delivery.ended() && this.pending.isEmpty();
	}

	private static int allowance(final TransferGate gate, final TransferGate.Flow flow) {
		// A negative gate allowance is clamped to 0 so it cannot make the minimum negative.
		return gate == null ? Integer.MAX_VALUE : Math.max(0, gate.allowance(flow));
	}

	/** The stack is already out of the source: deliver or hold it. */
	private int offer(final ServerLevel level, final int allowed, final PacketLimits limits) {
		final int count = Math.min(allowed, this.pending.getCount());
		// split removes count from pending, which may leave pending empty.
		final ItemStack part = this.pending.split(count);
		final ItemStack rest = PacketIo.insert(level, this.to, this.targetFace, part);
		if (!rest.isEmpty()) {
			// If split emptied pending, the leftover becomes the held stack; otherwise it is added
			// back.
			if (this.pending.isEmpty())
				this.pending = rest;
			else
				this.pending.grow(rest.getCount());
			this.retry = limits.retryTicks();
		}
		// Only what the target accepted counts as moved.
		return count - rest.getCount();
	}

	private int take(final ServerLevel level, final int allowed, final PacketLimits limits) {
		final int max = Math.min(allowed, this.toTake);
		final int has = PacketIo.available(level, this.from, this.sourceFace, this.sourceView, this.like, max);
		if (has <= 0) {
			// The source ran dry: nothing more is to be taken.
			this.toTake = 0;
			return 0;
		}
		// Only what the target will actually take ever leaves the source.
		final int takes = PacketIo.acceptable(level, this.to, this.targetFace, this.like.copyWithCount(has));
		if (takes <= 0) {
			this.retry = limits.retryTicks();
			return 0;
		}
		ItemStack got = PacketIo.extract(level, this.from, this.sourceFace, this.sourceView, this.like, takes);
		// An extraction that yields nothing ends taking, just as a dry source does.
		if (got.isEmpty()) {
			this.toTake = 0;
			return 0;
		}
		// toTake drops by what left the source and is corrected below for what did not arrive.
		this.toTake -= got.getCount();
		final ItemStack rest = PacketIo.insert(level, this.to, this.targetFace, got);
		final int moved = got.getCount() - rest.getCount();
		if (!rest.isEmpty()) {
			// The target filled up after all: the rest falls back to the
			// source where there is room, otherwise it is carried on.
			this.toTake += rest.getCount();
			this.pending = PacketIo.giveBack(level, this.from, this.sourceFace, this.sourceView, rest);
			if (!this.pending.isEmpty())
				this.toTake -= this.pending.getCount();
			this.retry = limits.retryTicks();
		}
		return moved;
	}

	private boolean route(final DataNetwork network, final ServerLevel level) {
		final Optional<List<NodePos>> route = network.packetRoute(this.from, this.to);
		if (route.isEmpty()) {
			this.settle(level, DeliveryReason.ROUTE_BROKEN);
			return false;
		}
		final List<NodePos> path = route.get();
		// The faces point toward the route nodes next to each port.
		this.sourceFace = PacketIo.face(this.from, Conversions.toBlockPos(path.get(1)));
		this.targetFace = PacketIo.face(this.to, Conversions.toBlockPos(path.get(path.size() - 2)));
		this.hops = network.hops(path);
		this.routed = true;
		return true;
	}

	/** Cut the shipment off. Any held stack goes back to the source where
	 * possible; the rest is settled between the two ports. */
	public void settle(final ServerLevel level, final DeliveryReason why) {
		if (!this.pending.isEmpty()) {
			ItemStack rest = this.pending;
			// Send shipments have no source view, so their held stack goes straight to settling.
			if (this.sourceView != null)
				rest = PacketIo.giveBack(level, this.from, this.sourceFace, this.sourceView, rest);
			PacketIo.settle(level, rest, this.to, this.targetFace, this.from, this.sourceFace, null);
		}
		// Cleared after settling, so later ticks see nothing held and nothing to take.
		this.pending = ItemStack.EMPTY;
		this.toTake = 0;
		this.delivery.fail(why);
	}
}
