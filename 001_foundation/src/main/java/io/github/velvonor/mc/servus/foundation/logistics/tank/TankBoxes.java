package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Forms and repairs fluid-tank boxes from a set of placed blocks.
 *
 * <ul>
 * <li>{@link #add} — a block joins as a box of its own and merges with neighbouring boxes,
 * or waits for the saved box it used to belong to;</li>
 * <li>{@link #remove} — breaks that block's box into single blocks, which merge anew;</li>
 * <li>{@link #recheck} — restores saved boxes whose blocks have all arrived again and
 * releases those that can no longer complete.</li>
 * </ul>
 *
 * <p>Blocks waiting for their saved box are kept in {@link #waiting}.
 */
public final class TankBoxes {

	/** The map keeps its insertion order. */
	private final Map<NodePos, TankShape> boxOf = new LinkedHashMap<>();
	/**
	 * Maps a block to the saved box it waits for. Each such block also sits in boxOf as a single
	 * box.
	 */
	private final Map<NodePos, TankShape> waiting = new HashMap<>();
	private final Rules rules;

	public TankBoxes(Rules rules) {
		this.rules = rules;
	}

	public TankShape boxOf(NodePos pos) {
		return boxOf.get(pos);
	}

	public boolean contains(NodePos pos) {
		return boxOf.containsKey(pos);
	}

	public boolean isWaiting(NodePos pos) {
		return waiting.containsKey(pos);
	}

	public boolean hasWaiting() {
		return !waiting.isEmpty();
	}

	public Set<TankShape> boxes() {
		return new LinkedHashSet<>(boxOf.values());
	}

	public int size() {
		return boxOf.size();
	}

	public void add(NodePos pos, TankShape saved) {
		// The block is always in boxOf, even while it waits, so contains() and size() count it.
		TankShape single = TankShape.single(pos);
		boxOf.put(pos, single);
		// Only a multi-block saved box that includes this block is waited for. Anything else
		// merges at once.
		if (saved != null && saved.volume() > 1 && saved.contains(pos)) {
			waiting.put(pos, saved);
			recheck();
		} else {
			mergeFrom(List.of(single));
		}
	}

	public void remove(NodePos pos) {
		TankShape box = boxOf.remove(pos);
		// Clears the waiting entry even when the block had no box.
		waiting.remove(pos);
		if (box == null)
			return;
		// The remaining blocks of the box become single boxes that merge anew.
		List<TankShape> loose = new ArrayList<>();
		// Only members still present become single boxes. The removed block is already out of
		// boxOf.
		if (box.volume() > 1) {
			for (NodePos member : box.positions()) {
				if (boxOf.containsKey(member)) {
					TankShape single = TankShape.single(member);
					boxOf.put(member, single);
					loose.add(single);
				}
			}
		}
		// The freed position may leave a saved box unable to complete.
		mergeFrom(loose);
		recheck();
	}

	/** Takes over all blocks and waiting repairs of {@code other}. */
	public void absorb(TankBoxes other) {
		boxOf.putAll(other.boxOf);
		waiting.putAll(other.waiting);
		// Restore saved boxes first, so the merge below builds on them rather than on their loose
		// blocks.
		recheck();
		// The two sets may now touch, so every box gets a chance to merge.
		mergeFrom(boxes());
	}

	/**
	 * Restores every waiting saved box whose blocks are all here again, and releases those
	 * that can no longer complete.
	 *
	 * @return whether anything changed.
	 */
	public boolean recheck() {
		if (waiting.isEmpty())
			return false;
		boolean changed = false;
		List<TankShape> ready = new ArrayList<>();
		Set<TankShape> released = new LinkedHashSet<>();
		// One entry per distinct saved box. Iterating over a copy lets waiting change below.
		Set<TankShape> seen = new LinkedHashSet<>(waiting.values());
		for (TankShape saved : seen) {
			boolean complete = true;
			boolean possible = true;
			for (NodePos member : saved.positions()) {
				// A member counts as arrived only while it waits for this same saved box.
				if (saved.equals(waiting.get(member)))
					continue;
				complete = false;
				// A member already in another box, or one that can never arrive, makes the saved box impossible.
				if (boxOf.containsKey(member) || !rules.mayArrive(member)) {
					possible = false;
					break;
				}
			}
			if (complete)
				ready.add(saved);
			else if (!possible)
				released.add(saved);
		}
		// Restored boxes take over their members before merging.
		for (TankShape saved : ready) {
			for (NodePos member : saved.positions()) {
				waiting.remove(member);
				boxOf.put(member, saved);
			}
			changed = true;
		}
		// Restored boxes may merge further with their neighbours.
		List<TankShape> loose = new ArrayList<>(ready);
		if (!released.isEmpty()) {
			Iterator<Map.Entry<NodePos, TankShape>> it = waiting.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<NodePos, TankShape> entry = it.next();
				if (released.contains(entry.getValue())) {
					it.remove();
					// A released block is already a single box in boxOf and merges from there.
					loose.add(boxOf.get(entry.getKey()));
				}
			}
			changed = true;
		}
		mergeFrom(loose);
		return changed;
	}

	/** Merges boxes with their neighbours until no more merges apply. */
	private void mergeFrom(Collection<TankShape> start) {
		Deque<TankShape> queue = new ArrayDeque<>(start);
		while (!queue.isEmpty()) {
			TankShape box = queue.poll();
			// A box replaced by a merge is stale. A waiting block must neither merge nor be merged
			// into.
			if (!isCurrent(box) || isWaitingBox(box))
				continue;
			for (NodePos probe : probes(box)) {
				TankShape other = boxOf.get(probe);
				if (other == null || other.equals(box) || isWaitingBox(other))
					continue;
				Optional<TankShape> merged = box.mergeWith(other);
				// Both a box-shaped union and the rules' consent are needed.
				if (merged.isPresent() && rules.mayMerge(box, other)) {
					for (NodePos member : merged.get().positions())
						boxOf.put(member, merged.get());
					// The merged box has new faces, so it is probed next, ahead of older entries.
					queue.addFirst(merged.get());
					break;
				}
			}
		}
	}

	/** A box still present, not one a later merge already replaced. */
	private boolean isCurrent(TankShape box) {
		// Boxes are looked up by their min corner. After a merge that corner maps to the larger
		// box, so the old one no longer matches.
		return box.equals(boxOf.get(new NodePos(box.minX(), box.minY(), box.minZ())));
	}

	/** A single-block box whose block waits for its saved box. */
	private boolean isWaitingBox(TankShape box) {
		return box.volume() == 1 && waiting.containsKey(new NodePos(box.minX(), box.minY(), box.minZ()));
	}

	/**
	 * One cell beyond each face, level with the min corner. A neighbour that lines up with the
	 * whole face covers that cell.
	 */
	private static List<NodePos> probes(TankShape box) {
		return List.of(
			new NodePos(box.maxX() + 1, box.minY(), box.minZ()),
			new NodePos(box.minX() - 1, box.minY(), box.minZ()),
			new NodePos(box.minX(), box.minY(), box.maxZ() + 1),
			new NodePos(box.minX(), box.minY(), box.minZ() - 1),
			new NodePos(box.minX(), box.maxY() + 1, box.minZ()),
			new NodePos(box.minX(), box.minY() - 1, box.minZ()));
	}

	public interface Rules {
		/** Whether a block may still arrive at {@code pos}. */
		boolean mayArrive(NodePos pos);

		/** Whether boxes {@code a} and {@code b} may merge. */
		boolean mayMerge(TankShape a, TankShape b);
	}
}
