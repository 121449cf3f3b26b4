package io.github.velvonor.mc.servus.shuttles.terminal;

import java.util.List;

/**
 * Slot choice for a request, as pure functions: a slot already holding the
 * item with room is preferred, otherwise the first free slot.
 */
public final class RequestSlots {
	/** Slot value meaning the request occupies no slot. */
	public static final int NONE = -1;

	/**
	 * One slot as the scan sees it: whether it is owned, its item (null when
	 * empty) and whether it has room for more.
	 */
	public record Slot<K>(boolean owned, K item, boolean room) {
		/**
		 * Unowned, with no item and with room, so choose() may pick it.
		 */
		public static <K> Slot<K> empty() {
			return new Slot<>(false, null, true);
		}
	}

	private RequestSlots() {
	}

	/**
	 * The slot index an item goes to, or {@link #NONE} when none fits: an
	 * unowned slot with the same item and room first, else the first unowned
	 * empty slot.
	 */
	public static <K> int choose(List<Slot<K>> slots, K item) {
		for (int i = 0; i < slots.size(); i++) {
			Slot<K> slot = slots.get(i);
			// Calls equals on the item, so item must not be null.
			if (!slot.owned() && item.equals(slot.item()) && slot.room()) {
				return i;
			}
		}
		for (int i = 0; i < slots.size(); i++) {
			Slot<K> slot = slots.get(i);
			// An empty slot is taken whatever its room flag says.
			if (!slot.owned() && slot.item() == null) {
				return i;
			}
		}
		return NONE;
	}
}
