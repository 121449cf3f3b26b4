package io.github.velvonor.mc.servus.shuttles.gantry;

import io.github.velvonor.mc.servus.shuttles.gantry.GantryTanks.Tank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Where fluid can be sent: a destination counts only if it still has room for the fluid once what
 * is on its way has arrived.
 */
public final class FluidRouting {
	/**
	 * One destination tank: what it holds, what is already on its way, and how far it is.
	 */
	public record Candidate<K, T>(T id, Tank<K> tank, int incoming, K incomingKey, int distance) {
		/**
		 * The tank as it will be when the incoming load arrives. An empty tank takes the key of
		 * the incoming load.
		 */
		Tank<K> planned() {
			// A tank that holds fluid keeps its own content. The incoming key only counts for an
			// empty tank.
			K content = tank.isEmpty() ? incomingKey : tank.content();
			// Negative incoming counts as zero. Content becomes null only when nothing is held or
			// coming.
			int amount = (tank.isEmpty() ? 0 : tank.amount()) + Math.max(0, incoming);
			// Lock and capacity carry over unchanged, so room is measured against the real tank.
			return new Tank<>(tank.lock(), amount > 0 ? content : null, amount, tank.capacity());
		}
	}

	/**
	 * Where the gantry can send a fluid, with the room left once incoming cargo is counted.
	 */
	public record Target<T>(T id, int room) {
	}

	private FluidRouting() {
	}

	/**
	 * Which destinations accept the fluid and how much room they have: locked tanks first, then
	 * tanks that hold or will hold fluid, then empty ones, the nearer one first on a tie.
	 */
	public static <K, T> List<Target<T>> targets(List<Candidate<K, T>> candidates, K key) {
		List<Ranked<K, T>> ranked = new ArrayList<>();
		for (Candidate<K, T> candidate : candidates) {
			Tank<K> planned = candidate.planned();
			// Drops tanks that will be full once incoming arrives, and those whose planned state
			// does not accept key.
			if (planned.room() <= 0 || !planned.accepts(key))
				continue;
			ranked.add(new Ranked<>(candidate, rank(planned), planned.room()));
		}
		// The sort is stable, so candidates equal in rank and distance stay in input order.
		ranked.sort(Comparator.comparingInt(Ranked<K, T>::rank)
			.thenComparingInt(r -> r.candidate().distance()));

		List<Target<T>> targets = new ArrayList<>(ranked.size());
		for (Ranked<K, T> entry : ranked) {
			targets.add(new Target<>(entry.candidate().id(), entry.room()));
		}
		return targets;
	}

	/**
	 * A locked tank ranks first whether or not it holds anything yet.
	 */
	private static int rank(Tank<?> tank) {
		if (tank.lock() != null)
			return 0;
		return tank.isEmpty() ? 2 : 1;
	}

	private record Ranked<K, T>(Candidate<K, T> candidate, int rank, int room) {
	}
}
