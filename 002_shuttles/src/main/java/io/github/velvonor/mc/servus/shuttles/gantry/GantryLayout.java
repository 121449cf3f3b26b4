package io.github.velvonor.mc.servus.shuttles.gantry;

import java.util.EnumMap;
import java.util.Map;

/**
 * Where the parts of a gantry frame sit relative to the rail block under it.
 */
public final class GantryLayout {
	/**
	 * The axis the rail runs along.
	 */
	public enum Run {
		X, Z
	}

	/**
	 * The five parts of the frame.
	 *
	 * <p>{@code across} is the side: -1 left, +1 right, 0 centre. {@code up} counts in blocks
	 * above the rail block.</p>
	 */
	public enum Part {
		/**
		 * LEFT_LOW is the master part; EnumMap iteration follows this declaration order.
		 */
		LEFT_LOW(-1, 0),
		LEFT_HIGH(-1, 1),
		RIGHT_LOW(1, 0),
		RIGHT_HIGH(1, 1),
		BEAM(0, 1);

		private final int across;
		private final int up;

		Part(int across, int up) {
			this.across = across;
			this.up = up;
		}

		public boolean isLeg() {
			return this != BEAM;
		}

		/**
		 * The tank a part belongs to: 0 for the left legs, 1 for the right legs, -1 for the beam.
		 */
		public int tank() {
			// The beam gives -1, which is no tank index. Check isLeg before using this to pick a
			// tank.
			return across < 0 ? 0 : across > 0 ? 1 : -1;
		}
	}

	/**
	 * A whole-block position or offset.
	 */
	public record Vec(int x, int y, int z) {
		public Vec plus(Vec other) {
			return new Vec(x + other.x, y + other.y, z + other.z);
		}

		public Vec minus(Vec other) {
			return new Vec(x - other.x, y - other.y, z - other.z);
		}
	}

	private GantryLayout() {
	}

	/**
	 * Where a part sits relative to the rail block; the sides lie across the run.
	 */
	public static Vec offset(Part part, Run run) {
		// With the rail at (10,64,5), LEFT_HIGH sits at (9,65,5) on run Z and at (10,65,4) on run
		// X.
		return run == Run.Z ? new Vec(part.across, part.up, 0) : new Vec(0, part.up, part.across);
	}

	/**
	 * All parts, given the rail block under the frame.
	 */
	public static Map<Part, Vec> parts(Vec rail, Run run) {
		Map<Part, Vec> parts = new EnumMap<>(Part.class);
		for (Part part : Part.values()) {
			parts.put(part, rail.plus(offset(part, run)));
		}
		return parts;
	}

	/**
	 * The rail block under the frame, from the position of one of its parts.
	 */
	public static Vec rail(Part part, Vec pos, Run run) {
		// This is the inverse of parts. Any part's position gives back the same rail block.
		return pos.minus(offset(part, run));
	}

	/**
	 * The position of the left-low part of the frame that a part at {@code pos} belongs to.
	 */
	public static Vec master(Part part, Vec pos, Run run) {
		// With run Z, RIGHT_HIGH at (11,65,5) gives rail (10,64,5) and master (9,64,5).
		return rail(part, pos, run).plus(offset(Part.LEFT_LOW, run));
	}
}
