package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.ReceiverChoice;
import io.github.velvonor.mc.servus.shuttles.site.RemoteSite;
import io.github.velvonor.mc.servus.shuttles.site.SiteCapacity;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Cross-warehouse requests: lists same-team remote sites for a terminal and
 * ships items from a remote site's packing stations to a local packing
 * station, which relays them on to the terminal.
 */
public final class RemoteTransfers {
	/**
	 * Keeps a remote site awake for one request, keyed by terminal position
	 * and request id.
	 */
	public record Hold(BlockPos terminal, int requestId) {
	}

	/** Failed remote ship attempts retried before the request gives up. */
	private static final int WAKE_TRIES = 3;

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private RemoteTransfers() {
	}

	/** The controller of the terminal's first reachable warehouse network. */
	public static Optional<WarehouseControllerBlockEntity> controller(ServerLevel level, BlockPos terminal) {
		// Empty when the terminal reaches no warehouse network.
		return TerminalRequests.first(level, terminal)
				.flatMap(network -> network.controller());
	}

	/** The local controller's team, if any. */
	public static Optional<UUID> team(ServerLevel level, BlockPos terminal) {
		return controller(level, terminal).flatMap(WarehouseControllerBlockEntity::team);
	}

	/** True when the local controller reports itself capable. */
	public static boolean capable(ServerLevel level, BlockPos terminal) {
		return controller(level, terminal)
				.map(WarehouseControllerBlockEntity::capable)
				.orElse(false);
	}

	/**
	 * The registry keys of the controllers of every warehouse reachable from
	 * this terminal.
	 */
	private static Set<String> local(ServerLevel level, BlockPos terminal) {
		return TerminalWarehouses.reachable(level, terminal).stream()
				.flatMap(warehouse -> warehouse.controllerPos().stream())
				.map(pos -> SiteRecord.key(level.dimension(), pos))
				.collect(Collectors.toSet());
	}

	/**
	 * The site's live network, if any: its controller must be in this
	 * dimension, loaded, and its network ONLINE.
	 */
	public static Optional<WarehouseNetwork> network(ServerLevel level, SiteRecord site) {
		// The dimension and loaded checks come first so the block entity is never looked up at an
		// unloaded position.
		if (!site.dimension().equals(level.dimension()) || !level.isLoaded(site.pos())) {
			return Optional.empty();
		}
		// Any other block at the recorded position, or a network that is not ONLINE, counts as not
		// live.
		return level.getBlockEntity(site.pos()) instanceof WarehouseControllerBlockEntity controller
				? controller.network().filter(network -> network.status() == WarehouseNetwork.Status.ONLINE)
				: Optional.empty();
	}

	/** The site's shared state, from liveness and its capacity state. */
	public static RemoteSite.State state(ServerLevel level, SiteRecord site) {
		return RemoteSite.state(network(level, site).isPresent(), site.capacityState());
	}

	/**
	 * Whether the site can trade: read from the live controller when the site
	 * is live, otherwise from the cached {@link SiteRecord#canTrade()}.
	 */
	public static boolean canTrade(ServerLevel level, SiteRecord site) {
		// Also falls back to the cached flag when a live network has no controller.
		return network(level, site)
				.flatMap(WarehouseNetwork::controller)
				.map(WarehouseControllerBlockEntity::capable)
				.orElse(site.canTrade());
	}

	/**
	 * Every non-local same-team site in this dimension with an upgrade, for the
	 * picker; empty unless the local controller has a team and is capable.
	 */
	public static List<SiteRow> sites(ServerLevel level, BlockPos terminal) {
		Optional<WarehouseControllerBlockEntity> here = controller(level, terminal);
		if (here.isEmpty() || here.get().team().isEmpty() || !here.get().capable()) {
			return List.of();
		}
		UUID team = here.get().team().get();
		Set<String> local = local(level, terminal);
		List<SiteRow> rows = new ArrayList<>();
		for (SiteRecord site : SiteRegistry.of(level).ofTeam(team, level.dimension())) {
			// Sites whose controller is reachable from this terminal are never listed. Sites
			// without an upgrade are skipped.
			if (!local.contains(site.key()) && site.hasUpgrade()) {
				// The row carries the state's ordinal, so the order of RemoteSite.State constants
				// is part of the row's meaning.
				rows.add(new SiteRow(site.key(), site.name(), state(level, site).ordinal(),
						canTrade(level, site)));
			}
		}
		return rows;
	}

	/**
	 * A site's item list: the live index when the site is live, else its cached
	 * stock sorted by count, largest first.
	 */
	public static List<Map.Entry<ItemKey, Long>> stock(ServerLevel level, SiteRecord site) {
		Optional<WarehouseNetwork> network = network(level, site);
		if (network.isPresent()) {
			// A live site returns the index in its own order, unsorted.
			return network.get().index().entries();
		}
		List<Map.Entry<ItemKey, Long>> list = new ArrayList<>(site.stock().entrySet());
		// Largest count first; counts 5, 40, 12 become 40, 12, 5.
		list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		return Collections.unmodifiableList(list);
	}

	/**
	 * The local packing station that receives a relayed parcel: one of the
	 * terminal's own network's stations whose data network reaches the
	 * terminal, picked by {@link ReceiverChoice}.
	 */
	private static Optional<PackingStationBlockEntity> receiver(ServerLevel level, BlockPos terminal) {
		Optional<WarehouseNetwork> first = TerminalRequests.first(level, terminal);
		if (first.isEmpty()) {
			return Optional.empty();
		}
		List<PackingStationBlockEntity> stations = new ArrayList<>();
		// A station counts only if its data network reaches the terminal, not merely because it
		// belongs to the network.
		for (BlockPos pos : first.get().packingStations()) {
			if (level.getBlockEntity(pos) instanceof PackingStationBlockEntity point
					&& DataNetworks.networkAt(level, pos)
					.filter(network -> network.reaches(terminal))
					.isPresent()) {
				stations.add(point);
			}
		}
		// The incoming-wireless value and the packed position are the two inputs ReceiverChoice
		// decides on.
		return ReceiverChoice.choose(stations,
				station -> first.get().incomingWireless(station.getBlockPos()),
				station -> station.getBlockPos().asLong());
	}

	/** Why this warehouse can't receive (or "" when it can). */
	private static String hereRefusal(ServerLevel level, BlockPos terminal) {
		Optional<WarehouseControllerBlockEntity> here = controller(level, terminal);
		// Checked in order wireless, power, packing, and the first failure is the key returned.
		if (here.isEmpty() || !here.get().hasWirelessUpgrade()) {
			return "no_wireless_here";
		}
		if (!here.get().capable()) {
			return "no_power_here";
		}
		return receiver(level, terminal).isPresent() ? "" : "no_packing_here";
	}

	/** True when the local controller is not capable. */
	static boolean receiverUnpowered(ServerLevel level, BlockPos terminal) {
		return !capable(level, terminal);
	}

	/**
	 * Why the site can't send right now (or "" when it can): from the live
	 * controller when the site is live, otherwise from the cached record.
	 */
	private static String thereRefusal(ServerLevel level, SiteRecord site) {
		// A live site is judged by its controller and network, never by the cached record.
		Optional<WarehouseNetwork> network = network(level, site);
		if (network.isPresent()) {
			Optional<WarehouseControllerBlockEntity> controller = network.get().controller();
			if (controller.isEmpty() || !controller.get().hasWirelessUpgrade()) {
				return "no_wireless_there";
			}
			if (!controller.get().capable()) {
				return "no_power_there";
			}
			return network.get().packingStations().isEmpty() ? "no_packing_there" : "";
		}
		if (!site.hasUpgrade()) {
			return "no_wireless_there";
		}
		if (!site.powered()) {
			return "no_power_there";
		}
		return site.hasPacking() ? "" : "no_packing_there";
	}

	/**
	 * Create a remote request for an item from the chosen site and make the
	 * first ship attempt. Returns "" on success, else a refusal key.
	 */
	public static String request(ServerLevel level, StorageTerminalBlockEntity terminal, String siteKey, ItemKey key, int amount) {
		// The order of these checks decides which refusal key the player sees.
		if (TerminalWarehouses.reachable(level, terminal.getBlockPos()).isEmpty()) {
			return "offline";
		}
		Optional<UUID> team = team(level, terminal.getBlockPos());
		if (team.isEmpty()) {
			return "no_team";
		}
		Optional<WarehouseControllerBlockEntity> here = controller(level, terminal.getBlockPos());
		if (here.isEmpty() || !here.get().hasWirelessUpgrade()) {
			return "no_wireless_here";
		}
		if (!here.get().capable()) {
			return "no_power_here";
		}
		Optional<SiteRecord> site = SiteRegistry.of(level).site(siteKey);
		// A site without a team never matches, because null never equals the team.
		if (site.isEmpty() || !site.get().dimension().equals(level.dimension())
				|| !team.get().equals(site.get().team().orElse(null))
				|| local(level, terminal.getBlockPos()).contains(siteKey)) {
			return "no_site";
		}
		// Refusals are checked before any request is created.
		String hereRefusal = hereRefusal(level, terminal.getBlockPos());
		if (!hereRefusal.isEmpty()) {
			return hereRefusal;
		}
		String thereRefusal = thereRefusal(level, site.get());
		if (!thereRefusal.isEmpty()) {
			return thereRefusal;
		}
		if (!state(level, site.get()).orderable()) {
			return "site_asleep";
		}
		// Only a live site can be refused as out of stock; a cached site passes this check.
		if (network(level, site.get()).filter(network -> network.available(key) <= 0).isPresent()) {
			return "out_of_stock";
		}
		// The terminal needs an output slot for the item.
		if (terminal.freeSlot(key) == -1) {
			return "output_full";
		}
		StorageTerminalBlockEntity.Request request = terminal.newRequest(level, key, amount);
		request.remote = siteKey;
		request.missing = amount;
		if (network(level, site.get()).isPresent()) {
			// A live site gets no retries: a failed ship refuses at once.
			request.tries = WAKE_TRIES;
		}
		String refusal = ship(level, terminal, request);
		// A request that is still waiting on a hold or a retry has shipped false and is kept.
		if (request.shipped && request.shipments.isEmpty()) {
			// Nothing was shipped: drop the request again.
			terminal.removeRequest(request.id);
			// Falls back to out_of_stock when the failing path gave an empty key.
			return refusal.isEmpty() ? "out_of_stock" : refusal;
		}
		terminal.setChanged();
		return "";
	}

	/**
	 * Ship the request's missing amount from the remote site to the local
	 * receiver, or hold the site awake until it is live. Returns "" when the
	 * request shipped, waits or retries, else a refusal key.
	 */
	static String ship(ServerLevel level, StorageTerminalBlockEntity terminal, StorageTerminalBlockEntity.Request request) {
		Optional<SiteRecord> site = SiteRegistry.of(level).site(request.remote);
		if (site.isEmpty() || team(level, terminal.getBlockPos()).isEmpty()) {
			// Marked shipped so request() drops a request that shipped nothing.
			request.shipped = true;
			return "no_site";
		}
		String hereRefusal = hereRefusal(level, terminal.getBlockPos());
		if (!hereRefusal.isEmpty()) {
			// A local refusal leaves shipped false, so the request stays open for a later call.
			return hereRefusal;
		}
		// hereRefusal already confirmed a receiver exists.
		PackingStationBlockEntity receiver = receiver(level, terminal.getBlockPos()).orElseThrow();
		Hold hold = new Hold(terminal.getBlockPos(), request.id);
		// Only COVERED sites get a hold; any other capacity state cannot be woken.
		boolean wakeable = site.get().capacityState() == SiteCapacity.State.COVERED;
		Optional<WarehouseNetwork> remote = network(level, site.get());
		if (remote.isEmpty()) {
			// Not live: wait on a hold if the site could send once woken,
			// otherwise refuse.
			String thereRefusal = thereRefusal(level, site.get());
			if (!thereRefusal.isEmpty()) {
				request.shipped = true;
				return thereRefusal;
			}
			if (!wakeable) {
				request.shipped = true;
				return "site_asleep";
			}
			// Returns "" with shipped still false, so the request waits until the site is live.
			SiteWakes.hold(level, site.get().pos(), hold);
			return "";
		}
		if (wakeable) {
			// A live, wakeable site is also held, keeping it awake while the shipment runs.
			SiteWakes.hold(level, site.get().pos(), hold);
		}
		// The local controller's registry key, passed to the remote network as the sender.
		String here = controller(level, terminal.getBlockPos())
				.map(controller -> SiteRecord.key(level.dimension(), controller.getBlockPos())).orElse("");
		WarehouseNetwork.Shipping shipping = remote.get()
				.shipWireless(receiver.getBlockPos(), here, request.key, request.missing, request.id,
						terminal.getBlockPos());
		if (!shipping.shipped()) {
			// Retry on a later call until the tries run out.
			if (request.tries < WAKE_TRIES) {
				request.tries++;
				return "";
			}
			request.shipped = true;
			return shipping.refusal();
		}
		request.shipped = true;
		// A successful shipping always carries a shipment; otherwise this throws.
		PackingStationBlockEntity.Shipment shipment = shipping.shipment().orElseThrow();
		request.shipments.add(new StorageTerminalBlockEntity.Tracked(shipping.packingStation(),
				shipment.id(), shipment.planned()));
		// The local receiver relays the parcel on to the terminal.
		PackingStationBlockEntity.Shipment relay = receiver.addRelay(terminal.getBlockPos(),
				request.key, shipment.planned(), shipment.id());
		request.relay = new StorageTerminalBlockEntity.Tracked(receiver.getBlockPos(), relay.id(), relay.planned());
		// Clamped at zero: missing 64 with 40 planned leaves 24, and 80 planned leaves 0.
		request.missing = Math.max(0, request.missing - shipment.planned());
		terminal.setChanged();
		return "";
	}

	/** Release the site hold of a terminal's request. */
	public static void release(BlockPos terminal, int requestId) {
		// No level is needed; the hold is matched by terminal position and request id.
		SiteWakes.release(new Hold(terminal, requestId));
	}

	/** Drop the request's queued items at the remote site's network, if the site is live. */
	static void dropQueued(ServerLevel level, StorageTerminalBlockEntity.Request request) {
		// Nothing is dropped when the site is unknown or not live.
		SiteRegistry.of(level).site(request.remote)
				.flatMap(site -> network(level, site))
				.ifPresent(network -> network.dropQueuedFor(request.id));
	}
}
