package io.github.velvonor.mc.servus.shuttles.rack;

import java.util.function.IntPredicate;

/**
 * The section model behind {@link HeavyRackBlock}'s connected textures.
 *
 * <p>A rack is a naturally wide block: several adjacent racks facing the same way form one
 * <em>section</em>. Nothing is stored for it; the section is derived from the predicates given.
 */
public final class RackSection {
	private RackSection() {}

	/**
	 * The bays of the section {@code joinsLeft}/{@code joinsRight} describe, as offsets from this bay,
	 * ordered from the section's left to the section's right.
	 *
	 * @param joinsLeft  whether the bay at offset {@code n} joins the bay to its left
	 * @param joinsRight whether the bay at offset {@code n} joins the bay to its right
	 * @param limit      maximum distance searched to either side
	 */
	public static int[] bays(final IntPredicate joinsLeft, final IntPredicate joinsRight, final int limit) {
		int left = 0;
		// Steps only where both bays agree: n joins left and n - 1 joins right.
		while (-left < limit
				&& joinsLeft.test(left)
				&& joinsRight.test(left - 1)) left--;
		int right = 0;
		while (right < limit
				&& joinsRight.test(right)
				&& joinsLeft.test(right + 1)) right++;

		// Each side stops at limit, so a section holds at most 2 * limit + 1 bays. For left = -2
		// and right = 1 the result is [-2, -1, 0, 1].
		final int[] offsets = new int[right - left + 1];
		for (int i = 0; i < offsets.length; i++) offsets[i] = left + i;
		return offsets;
	}
}
