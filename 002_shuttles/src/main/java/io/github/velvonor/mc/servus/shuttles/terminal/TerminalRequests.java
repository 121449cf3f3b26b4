package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;
import io.github.velvonor.mc.servus.shuttles.site.WakeAllowance;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity.Request;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity.RequestState;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity.Tracked;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Request lifecycle on the terminal: shipping from reachable warehouses,
 * CPU orders for the rest, bookkeeping of finished shipments and the
 * request state shown to the client.
 */
public final class TerminalRequests {

	/**
	 * Lamp refresh interval in ticks; tick() only checks it when the tick counter is a multiple of
	 * this.
	 */
	private static final int LAMP_TICKS = 20;
	/**
	 * Retry interval in ticks. At twice the lamp interval, every retry tick is also a lamp tick.
	 */
	private static final int RETRY_TICKS = 40;

	private TerminalRequests() {
	}

	/**
	 * Books finished shipments every tick.
	 *
	 * <p>Every 20 ticks: updates the online lamp. Every 40 ticks: re-ships
	 * missing amounts.
	 */
	static void tick(ServerLevel level, StorageTerminalBlockEntity terminal, int ticks) {
		terminal.seeIds(level);
		// Runs every tick and before retry(), so amounts from ended shipments are already added to
		// missing when a retry pass reads them.
		book(level, terminal);
		if (ticks % LAMP_TICKS == 0) {
			terminal.setOnline(!TerminalWarehouses.reachable(level, terminal.getBlockPos()).isEmpty());
		}
		if (ticks % RETRY_TICKS == 0) {
			retry(level, terminal);
			// Only marks the terminal dirty when there are requests whose missing amounts may have
			// changed.
			if (!terminal.requests().isEmpty()) {
				terminal.setChanged();
			}
		}
	}

	// ----- requesting / crafting --------------------------------------------

	/**
	 * Ships what the warehouses have in stock and hands a craftable rest to
	 * a CPU order.
	 *
	 * <p>Returns {@code ""} on success, otherwise a refusal key.
	 */
	public static String request(ServerLevel level, StorageTerminalBlockEntity terminal, ItemKey key, int amount) {
		var warehouses = TerminalWarehouses.reachable(level, terminal.getBlockPos());
		if (warehouses.isEmpty()) {
			return "offline";
		}
		long available = available(warehouses, key);
		// The CPU preview runs only when stock falls short, and only for the shortfall. The cast
		// cannot overflow because the shortfall is at most amount.
		boolean restCraftable = amount > available
				&& TerminalCraftables.preview(level, terminal.getBlockPos(), key, (int) (amount - available)).startable();
		var split = RequestSplit.of(amount, available, restCraftable);
		if (split.total() <= 0) {
			return "out_of_stock";
		}
		// An existing row is only grown when nothing has to be crafted, so a grown row never mixes
		// stock shipments with a new CPU order.
		var open = split.toCraft() == 0 ? growable(level, terminal, key) : Optional.<Request>empty();
		if (open.isPresent()) {
			return grow(terminal, open.get(), warehouses, split.fromStock());
		}
		// The output slot check applies only to new rows; growing an existing row skips it.
		if (terminal.freeSlot(key) == -1) {
			return "output_full";
		}
		Request request = terminal.newRequest(level, key, split.total());
		String[] refusal = {""};
		// remaining is the stock share that could not be shipped plus the craft share. For
		// example, 2 unshipped plus 4 to craft gives 6 for the CPU.
		int remaining = ship(terminal, request, warehouses, split.fromStock(), refusal) + split.toCraft();
		// A CPU order is only placed when the rest was found craftable; otherwise the unshipped
		// rest falls through to the trimming below.
		String cpuRefusal = "";
		if (remaining > 0 && restCraftable) {
			var placed = CpuOrders.create(level, terminal.getBlockPos(), key, remaining, request.id);
			if (placed.made()) {
				request.orderCpu = placed.cpu();
				request.missing = remaining;
				placed.created().order().deliverTo(terminal.getBlockPos());
				return "";
			}
			cpuRefusal = placed.refusal();
		}
		// Nothing shipped: don't leave an empty row.
		if (request.shipments.isEmpty()) {
			terminal.removeRequest(request.id);
			if (!cpuRefusal.isEmpty()) {
				return cpuRefusal;
			}
			return refusal[0].isEmpty() ? "out_of_stock" : refusal[0];
		}
		// For example, requested 10 with 3 unshipped leaves a row asking for 7.
		request.requested -= remaining; // The unshipped rest is dropped from the request.
		return cpuRefusal;
	}

	/** An open local request for the same item that is not being produced. */
	private static Optional<Request> growable(ServerLevel level, StorageTerminalBlockEntity terminal, ItemKey key) {
		// Only local rows are grown; remote rows are never merged.
		return terminal.requests().stream()
				.filter(r -> r.remote == null && r.key.equals(key) && !producing(level, r))
				.findFirst();
	}

	/**
	 * Ships more into an existing request and raises its requested amount by
	 * what was shipped.
	 */
	private static String grow(StorageTerminalBlockEntity terminal, Request request,
			List<WarehouseNetwork> warehouses, int amount) {
		String[] refusal = {""};
		// ship() returns the unshipped amount, so the difference is what actually left the
		// warehouses.
		int shipped = amount - ship(terminal, request, warehouses, amount, refusal);
		if (shipped <= 0) {
			return refusal[0].isEmpty() ? "out_of_stock" : refusal[0];
		}
		// requested rises only by what shipped, never by the asked amount.
		request.requested += shipped;
		terminal.setChanged();
		return "";
	}

	private static long available(List<WarehouseNetwork> warehouses, ItemKey key) {
		long sum = 0;
		for (var w : warehouses) {
			sum += w.available(key);
		}
		return sum;
	}

	/** Books a CPU order. */
	public static String craft(ServerLevel level, StorageTerminalBlockEntity terminal, ItemKey key, int amount) {
		if (TerminalWarehouses.reachable(level, terminal.getBlockPos()).isEmpty()) {
			return "offline";
		}
		if (terminal.freeSlot(key) == -1) {
			return "output_full";
		}
		var preview = TerminalCraftables.preview(level, terminal.getBlockPos(), key, amount);
		if (!preview.refusal().isEmpty()) {
			return preview.refusal();
		}
		if (!preview.missing().isEmpty()) {
			return "missing";
		}
		// The row is created before the order because the order is keyed by request.id. It is
		// removed again if the order is refused.
		Request request = terminal.newRequest(level, key, amount);
		// missing starts at the full amount so need() reports it to the CPU before anything is
		// delivered.
		request.missing = amount;
		var placed = CpuOrders.create(level, terminal.getBlockPos(), key, amount, request.id);
		if (!placed.made()) {
			terminal.removeRequest(request.id);
			return placed.refusal();
		}
		request.orderCpu = placed.cpu();
		placed.created().order().deliverTo(terminal.getBlockPos());
		return "";
	}

	/** Books one-off pattern production on the CPU contract. */
	public static String craftOneOff(
			ServerLevel level,
			StorageTerminalBlockEntity terminal,
			EncodedPattern pattern,
			int amount) {
		if (TerminalWarehouses.reachable(level, terminal.getBlockPos()).isEmpty()) {
			return "offline";
		}
		if (terminal.freeSlot(ItemKey.of(pattern.result())) == -1) {
			return "output_full";
		}
		String refusal = TerminalCraftables.orderRefusal(level, terminal.getBlockPos());
		if (!refusal.isEmpty()) {
			return refusal;
		}
		var preview = TerminalCraftables.previewOneOff(level, terminal.getBlockPos(), pattern, amount);
		if (!preview.refusal().isEmpty()) {
			return preview.refusal();
		}
		if (!preview.missing().isEmpty()) {
			return "missing";
		}
		var line = TerminalCraftables.line(level, terminal.getBlockPos()).orElseThrow();
		Request request = terminal.newRequest(level, ItemKey.of(pattern.result()), amount);
		request.missing = amount;
		var placed = CpuOrders.createOneOff(level, line, pattern, amount, request.id);
		if (!placed.made()) {
			terminal.removeRequest(request.id);
			return placed.refusal();
		}
		request.orderCpu = placed.cpu();
		placed.created().order().deliverTo(terminal.getBlockPos());
		return "";
	}

	/**
	 * Ships from the warehouses with the most stock first.
	 *
	 * <p>Returns the amount that could not be shipped; the first refusal is
	 * stored in {@code refusal[0]}.
	 */
	private static int ship(
			StorageTerminalBlockEntity terminal,
			Request request,
			List<WarehouseNetwork> warehouses,
			int amount,
			String[] refusal) {
		// Sorts a copy so the caller's list keeps its order.
		List<WarehouseNetwork> byStock = new ArrayList<>(warehouses);
		// Warehouses with the most stock are tried first, which needs the fewest shipments.
		byStock.sort(Comparator.comparingLong((WarehouseNetwork w) -> w.available(request.key)).reversed());
		int remaining = amount;
		for (var w : byStock) {
			if (remaining <= 0) {
				break;
			}
			long available = w.available(request.key);
			if (available <= 0) {
				continue;
			}
			var shipping = w.ship(
					terminal.getBlockPos(),
					request.key,
					(int) Math.min(available, (long) remaining),
					request.id);
			if (shipping.shipped()) {
				var shipment = shipping.shipment().orElseThrow();
				request.shipments.add(new Tracked(
						shipping.packingStation(),
						shipment.id(),
						shipment.planned()));
				terminal.setChanged();
				// The planned amount may differ from what was asked; the result is clamped at 0
				// below.
				remaining -= shipment.planned();
			} else if (refusal[0].isEmpty()) {
				// Only the first refusal is kept; later ones are ignored.
				refusal[0] = shipping.refusal();
			}
		}
		return Math.max(0, remaining);
	}

	// ----- bookkeeping -------------------------------------------------------

	/**
	 * Closes shipments whose transfer ended or is gone, adds what was not
	 * delivered to the missing amount and removes finished requests.
	 */
	private static void book(ServerLevel level, StorageTerminalBlockEntity terminal) {
		// Finished ids are collected and removed after the loop, so the request list is not
		// changed while it is being iterated.
		List<Integer> done = new ArrayList<>();
		ProductionLedger ledger = ProductionLedger.get(level);
		for (Request r : terminal.requests()) {
			Iterator<Tracked> it = r.shipments.iterator();
			while (it.hasNext()) {
				Tracked t = it.next();
				var transfer = ledger.transfer(t.shipmentId());
				// A vanished transfer counts as nothing delivered.
				if (transfer == null || transfer.ended()) {
					// Remote rows never accumulate missing from their shipments.
					if (r.remote == null) {
						int delivered = transfer == null ? 0 : transfer.delivered();
						// For example, asked 8 with 5 delivered adds 3 to missing.
						r.missing += Math.max(0, t.asked() - delivered);
					}
					it.remove();
					terminal.setChanged();
				}
			}
			// The relay shipment is booked for local and remote rows alike.
			if (r.relay != null) {
				var transfer = ledger.transfer(r.relay.shipmentId());
				if (transfer == null || transfer.ended()) {
					int delivered = transfer == null ? 0 : transfer.delivered();
					r.missing += Math.max(0, r.relay.asked() - delivered);
					r.relay = null;
					terminal.setChanged();
				}
			}
			if (r.relay == null && r.shipments.isEmpty()) {
				// Fully delivered, or a remote request that has been shipped.
				if (r.delivered >= r.requested || (r.remote != null && r.shipped)) {
					done.add(r.id);
				}
			}
		}
		done.forEach(terminal::removeRequest);
	}

	/** Whether the request's CPU still has an open order for it. */
	private static boolean producing(ServerLevel level, Request r) {
		return CpuOrders.cpuAt(level, r.orderCpu)
				.filter(cpu -> cpu.book().hasOpenOrderFor(r.id))
				.isPresent();
	}

	/** Amount still missing for a request; 0 for an unknown request. */
	public static int need(StorageTerminalBlockEntity terminal, int requestId) {
		Request r = terminal.request(requestId);
		// Negative missing amounts are reported as 0.
		return r == null ? 0 : Math.max(0, r.missing);
	}

	/** Lowers the missing amount by a count that will be delivered directly. */
	public static void expectDirect(StorageTerminalBlockEntity terminal, int requestId, int count) {
		Request r = terminal.request(requestId);
		if (r != null) {
			r.missing = Math.max(0, r.missing - count);
			terminal.setChanged();
		}
	}

	/** Adds back a count by which a direct delivery fell short. */
	public static void directShort(StorageTerminalBlockEntity terminal, int requestId, int count) {
		Request request = terminal.request(requestId);
		if (request != null && count > 0) {
			request.missing += count;
			terminal.setChanged();
		}
	}

	/**
	 * Retries unshipped remote requests and re-ships missing amounts of local
	 * requests that have no open shipment or production.
	 */
	private static void retry(ServerLevel level, StorageTerminalBlockEntity terminal) {
		// Warehouses are looked up lazily, at most once per pass, and only if a local row needs
		// re-shipping.
		List<WarehouseNetwork> warehouses = null;
		for (Request r : terminal.requests()) {
			if (r.remote != null) {
				if (!r.shipped) {
					RemoteTransfers.ship(level, terminal, r);
				}
				continue;
			}
			// Rows with an open shipment or an open CPU order are skipped, so the same missing
			// amount is not shipped twice.
			if (r.missing <= 0 || !r.shipments.isEmpty() || producing(level, r)) {
				continue;
			}
			if (warehouses == null) {
				warehouses = TerminalWarehouses.reachable(level, terminal.getBlockPos());
			}
			if (warehouses.isEmpty()) {
				// Returning also skips the rows after this one, including remote ones, until the
				// next retry pass.
				return;
			}
			// The shipped part moves into shipments, where book() tracks it; only the unshipped
			// rest stays missing.
			r.missing = ship(terminal, r, warehouses, r.missing, new String[]{""});
		}
	}

	// ----- cancel ------------------------------------------------------------

	/** Cancels a request: drops queued work, CPU orders and booked shipments. */
	public static void cancel(ServerLevel level, StorageTerminalBlockEntity terminal, int requestId) {
		Request r = terminal.request(requestId);
		if (r == null) {
			return;
		}
		// Queued work is dropped in every reachable warehouse, not only the ones that shipped.
		for (var w : TerminalWarehouses.reachable(level, terminal.getBlockPos())) {
			w.dropQueuedFor(requestId);
		}
		if (r.remote != null) {
			RemoteTransfers.dropQueued(level, r);
		}
		CpuOrders.cancelForRequest(level, terminal.getBlockPos(), requestId);
		// cancel the booked packing shipments
		List<Tracked> tracked = new ArrayList<>(r.shipments);
		if (r.relay != null) {
			tracked.add(r.relay);
		}
		for (var t : tracked) {
			// Only loaded stations are cancelled; shipments at unloaded stations are left as they
			// are.
			if (level.isLoaded(t.packingStation())
					&& level.getBlockEntity(t.packingStation()) instanceof PackingStationBlockEntity ps) {
				ps.cancel(t.shipmentId());
			}
		}
		terminal.removeRequest(requestId);
	}

	// ----- reading out the state for the client ---------------------------------

	public static List<RequestRow> rows(
			ServerLevel level,
			StorageTerminalBlockEntity terminal,
			List<WarehouseNetwork> warehouses) {
		List<RequestRow> rows = new ArrayList<>();
		for (Request r : terminal.requests()) {
			int delivered = r.delivered;
			rows.add(new RequestRow(
					r.id,
					r.key.stack(1),
					r.requested,
					Math.min(r.requested, delivered), // delivered is capped at the requested amount
					r.missing,
					state(level, terminal, r, warehouses).name(),
					r.slot));
		}
		return rows;
	}

	// ----- request state -----------------------------------------------------

	private static RequestState state(
			ServerLevel level,
			StorageTerminalBlockEntity terminal,
			Request r,
			List<WarehouseNetwork> warehouses) {
		return r.remote != null
				? remoteState(level, terminal, r)
				: localState(level, terminal, r, warehouses);
	}

	/** The packing station of a tracked shipment, if it is loaded. */
	private static Optional<PackingStationBlockEntity> station(ServerLevel level, Tracked t) {
		return level.isLoaded(t.packingStation())
				&& level.getBlockEntity(t.packingStation()) instanceof PackingStationBlockEntity ps
						? Optional.of(ps)
						: Optional.empty();
	}

	/** Whether the station is currently sending this shipment. */
	private static boolean sending(ServerLevel level, Tracked t) {
		return station(level, t)
				.filter(ps -> ps.isSending(t.shipmentId()))
				.isPresent();
	}

	private static RequestState delivering(StorageTerminalBlockEntity terminal, Request r) {
		return terminal.fits(r) ? RequestState.SENDING : RequestState.WAITING_ROOM;
	}

	/**
	 * Checks run in order of precedence: not yet shipped, then sending, then power problems, then
	 * relay, then picking.
	 */
	private static RequestState remoteState(ServerLevel level, StorageTerminalBlockEntity terminal, Request r) {
		if (!r.shipped) {
			return RemoteTransfers.receiverUnpowered(level, terminal.getBlockPos())
					|| wakeWaitsForPower(level, r.remote)
					? RequestState.NO_POWER
					: RequestState.WAKING;
		}
		if (r.shipments.stream().anyMatch(s -> sending(level, s))) {
			return RequestState.SENDING;
		}
		if (!r.shipments.isEmpty() && RemoteTransfers.receiverUnpowered(level, terminal.getBlockPos())) {
			return RequestState.NO_POWER;
		}
		for (Tracked s : r.shipments) {
			if (station(level, s).filter(ps -> ps.waitsForPower(s.shipmentId())
					|| ps.network().map(WarehouseNetwork::noPower).orElse(false)).isPresent()) {
				return RequestState.NO_POWER;
			}
		}
		if (r.relay != null && sending(level, r.relay)) {
			return delivering(terminal, r);
		}
		// With no shipments left, the relay decides between MISSING and delivering.
		return r.shipments.isEmpty()
				? r.relay == null ? RequestState.MISSING : delivering(terminal, r)
				: RequestState.PICKING;
	}

	private static RequestState localState(
			ServerLevel level,
			StorageTerminalBlockEntity terminal,
			Request r,
			List<WarehouseNetwork> warehouses) {
		// Sending takes precedence over a missing-power state.
		if (r.shipments.stream().anyMatch(t -> sending(level, t))) {
			return delivering(terminal, r);
		}
		// A single unpowered reachable warehouse is enough to show NO_POWER.
		boolean noPower = warehouses.stream().anyMatch(WarehouseNetwork::noPower);
		if (!r.shipments.isEmpty()) {
			return noPower ? RequestState.NO_POWER : RequestState.PICKING;
		}
		if (CpuOrders.cpuAt(level, r.orderCpu)
				.filter(cpu -> cpu.book().hasOpenOrderFor(r.id))
				.isPresent()) {
			return noPower ? RequestState.NO_POWER : RequestState.PRODUCING;
		}
		return RequestState.MISSING;
	}

	/** Whether waking the site with the given key waits for power. */
	private static boolean wakeWaitsForPower(ServerLevel level, String site) {
		return SiteRegistry.of(level)
				.site(site)
				.flatMap(s -> SiteWakes.status(s.dimension(), s.pos()))
				.map(status -> status.reason() == WakeAllowance.Reason.NO_POWER)
				.orElse(false);
	}

	/** The first reachable warehouse network. */
	public static Optional<WarehouseNetwork> first(ServerLevel level, BlockPos pos) {
		var warehouses = TerminalWarehouses.reachable(level, pos);
		// Returns the first network in the order reachable() returns them.
		return warehouses.isEmpty() ? Optional.empty() : Optional.of(warehouses.get(0));
	}

}
