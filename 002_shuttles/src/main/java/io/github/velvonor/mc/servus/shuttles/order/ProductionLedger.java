package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level record of transfers: how much each departure was asked to carry, how much it
 * delivered and whether it has ended. Also hands out request ids.
 */
public final class ProductionLedger extends SavedData {
	/**
	 * Storage key for this data. Renaming it leaves the saved ledger behind.
	 */
	private static final String NAME = "servus_shuttles_production";

	/** How long an ended transfer is kept before it is pruned. */
	static final long KEEP_ENDED_TICKS = 24000L;

	/** One departure. {@code asked} can shrink through a shortfall. */
	public static final class Transfer {
		private final long id;
		private int asked;
		private int delivered;
		private boolean ended;
		private long endedAt = -1L;

		Transfer(long id, int asked) {
			this.id = id;
			this.asked = asked;
		}

		public long id() {
			return id;
		}

		public int asked() {
			return asked;
		}

		public int delivered() {
			return delivered;
		}

		public boolean ended() {
			return ended;
		}

		public int missing() {
			return Math.max(0, asked - delivered);
		}
	}

	private final Map<Long, Transfer> transfers = new HashMap<>();
	/**
	 * Ids start at 1, and load clamps a missing or zero value back to 1.
	 */
	private long nextTransfer = 1;
	private int nextRequest = 1;

	/**
	 * Lets the ledger read the game clock to age out ended transfers. Set by {@link #get}; while
	 * it is null, nothing is pruned.
	 */
	private ServerLevel level;

	public static ProductionLedger get(ServerLevel level) {
		ProductionLedger ledger = level.getDataStorage().computeIfAbsent(ValueIo.tagSavedData(
				NAME,
				ProductionLedger::new,
				ProductionLedger::load,
				(d, tag, r) -> d.save(tag, r)));
		// Set on every get, because a freshly loaded ledger has no level. Without it prune does
		// nothing and end stamps 0.
		ledger.level = level;
		return ledger;
	}

	/** Opens a transfer for {@code asked} units, stamping it and sweeping stale ones. */
	public Transfer open(int asked) {
		// Stale transfers are swept only here, when a new one opens.
		prune();
		Transfer transfer = new Transfer(nextTransfer++, asked);
		transfers.put(transfer.id, transfer);
		setDirty();
		return transfer;
	}

	public Transfer transfer(long id) {
		return transfers.get(id);
	}

	public void delivered(Transfer transfer, int count) {
		if (count > 0) {
			transfer.delivered += count;
			setDirty();
		}
	}

	/** Lowers what is asked by {@code count}, never below what was already delivered. */
	public void shortfall(Transfer transfer, int count) {
		if (count > 0) {
			// For example, asked 10, delivered 7 and a shortfall of 5 gives 7, not 5.
			transfer.asked = Math.max(transfer.delivered, transfer.asked - count);
			setDirty();
		}
	}

	public void end(Transfer transfer) {
		// Ending twice keeps the first endedAt.
		if (!transfer.ended) {
			transfer.ended = true;
			transfer.endedAt = level == null ? 0 : level.getGameTime();
			setDirty();
		}
	}

	/**
	 * When the delivery ends, records what it delivered on its transfer, ends the transfer,
	 * then hands the delivery on.
	 */
	public void track(Transfer transfer, Delivery delivery, Consumer<Delivery> after) {
		delivery.onEnd(ended -> {
			// The transfer is updated and ended before after runs, so after sees the final
			// numbers.
			delivered(transfer, ended.delivered());
			end(transfer);
			after.accept(ended);
		});
	}

	public void track(Transfer transfer, Delivery delivery) {
		track(transfer, delivery, ended -> {
		});
	}

	/** Hands out the next request id. */
	public int nextRequestId() {
		setDirty();
		return nextRequest++;
	}

	/** Keeps fresh ids ahead of any id already seen. */
	public void seenRequestId(int id) {
		if (id >= nextRequest) {
			// For example, seeing id 7 while next is 3 makes the next id 8.
			nextRequest = id + 1;
			setDirty();
		}
	}

	private void prune() {
		if (level == null) {
			return;
		}
		long now = level.getGameTime();
		Iterator<Transfer> it = transfers.values().iterator();
		while (it.hasNext()) {
			Transfer transfer = it.next();
			// Once removed, transfer() returns null. Steps then count a feed as undelivered and a
			// collect as fully delivered.
			if (transfer.ended && now - transfer.endedAt > KEEP_ENDED_TICKS) {
				it.remove();
				setDirty();
			}
		}
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putLong("NextTransfer", nextTransfer);
		tag.putInt("NextRequest", nextRequest);
		ListTag list = new ListTag();
		for (Transfer transfer : transfers.values()) {
			CompoundTag t = new CompoundTag();
			t.putLong("Id", transfer.id);
			t.putInt("Asked", transfer.asked);
			t.putInt("Delivered", transfer.delivered);
			t.putBoolean("Ended", transfer.ended);
			t.putLong("EndedAt", transfer.endedAt);
			list.add(t);
		}
		tag.put("Transfers", list);
		return tag;
	}

	private static ProductionLedger load(CompoundTag tag, HolderLookup.Provider registries) {
		ProductionLedger ledger = new ProductionLedger();
		// A missing or zero value becomes 1.
		ledger.nextTransfer = Math.max(1, tag.getLongOr("NextTransfer", 0));
		ledger.nextRequest = Math.max(1, tag.getIntOr("NextRequest", 0));
		for (Tag raw : tag.getListOrEmpty("Transfers")) {
			CompoundTag t = (CompoundTag) raw;
			Transfer transfer = new Transfer(t.getLongOr("Id", 0), t.getIntOr("Asked", 0));
			transfer.delivered = t.getIntOr("Delivered", 0);
			transfer.ended = t.getBooleanOr("Ended", false);
			transfer.endedAt = t.getLongOr("EndedAt", 0);
			ledger.transfers.put(transfer.id, transfer);
		}
		return ledger;
	}
}
