package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.graph.Side;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which blocks touch a segment through which cables, and what each holds by its touches.
 *
 * <p>Membership is per touch rather than per block: two cables may touch one machine through
 * different sides and carry different roles, which a block-granular set cannot express. A side-less
 * touch is the claim of a node's own side.
 *
 * <p>Touches are keyed by {@code (cable, side)}; re-touching a side replaces its member, so a single
 * side neither pins two members nor two relations of one member.
 */
public final class DataMembers {

	/**
	 * A null side marks the node's own claim rather than a neighbour touch.
	 */
	private record Touch(NodePos cable, Side side) { }

	/**
	 * Insertion order is preserved, so all() and withRole() list members in the order they first
	 * touched.
	 */
	private final Map<NodePos, Map<Touch, Set<DataRole>>> byMember = new LinkedHashMap<>();
	/**
	 * This is the reverse index: each touch maps to exactly one member, and it is kept in step
	 * with byMember by add and untouch.
	 */
	private final Map<Touch, NodePos> byTouch = new HashMap<>();

	/** Record a touch, replacing whatever held {@code (cable, side)} before. A null side is the claim. */
	public void touch(NodePos cable, Side side, NodePos member, Set<DataRole> roles) {
		Touch touch = new Touch(cable, side);
		// Clearing first ensures a touch moved to a different member leaves nothing behind with
		// the old one.
		untouch(touch);
		// Touching with no roles therefore just removes the touch.
		if (!roles.isEmpty()) { add(touch, member, roles); }
	}

	/** The claim of {@code node}'s own side. */
	public void self(NodePos node, Set<DataRole> roles) {
		touch(node, null, node, roles);
	}

	/** Drop every touch recorded from {@code cable}, its side touches and its claim. */
	public void removeCable(NodePos cable) {
		// A cable is cleared from all six sides plus its claim.
		for (Side side : Side.ALL) { untouch(new Touch(cable, side)); }
		untouch(new Touch(cable, null));
	}

	/** Takes over every touch of {@code other}, replacing touches on the same {@code (cable, side)}. */
	public void absorb(DataMembers other) {
		other.byMember.forEach((member, touches) -> touches.forEach((touch, roles) -> {
			// On a shared touch, the other collection's member wins; the other collection itself
			// is left unchanged.
			untouch(touch);
			add(touch, member, roles);
		}));
	}

	/** The union of roles per member. */
	public Map<NodePos, Set<DataRole>> all() {
		Map<NodePos, Set<DataRole>> out = new LinkedHashMap<>();
		// Unions are rebuilt on every call, not cached.
		byMember.forEach((member, touches) -> out.put(member, Collections.unmodifiableSet(union(touches))));
		return Collections.unmodifiableMap(out);
	}

	public Set<NodePos> withRole(DataRole role) {
		Set<NodePos> out = new LinkedHashSet<>();
		byMember.forEach((member, touches) -> {
			if (union(touches).contains(role)) { out.add(member); }
		});
		return Collections.unmodifiableSet(out);
	}

	public boolean contains(NodePos member) {
		return byMember.containsKey(member);
	}

	public int size() {
		return byMember.size();
	}

	private void add(Touch touch, NodePos member, Set<DataRole> roles) {
		// EnumSet.copyOf rejects an empty plain set, so callers pass non-empty roles; touch guards
		// this and absorb passes stored EnumSets.
		byMember.computeIfAbsent(member, m -> new LinkedHashMap<>()).put(touch, EnumSet.copyOf(roles));
		byTouch.put(touch, member);
	}

	private void untouch(Touch touch) {
		NodePos member = byTouch.remove(touch);
		if (member == null) { return; }
		Map<Touch, Set<DataRole>> touches = byMember.get(member);
		touches.remove(touch);
		// A member with no touches left is dropped, so contains and size count only members that
		// still have at least one touch.
		if (touches.isEmpty()) { byMember.remove(member); }
	}

	private static Set<DataRole> union(Map<Touch, Set<DataRole>> touches) {
		Set<DataRole> out = EnumSet.noneOf(DataRole.class);
		touches.values().forEach(out::addAll);
		return out;
	}
}
