package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.lock.SlotLocksPayload;
import io.github.velvonor.mc.servus.shuttles.menu.MenuLocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Marks the slots that a shuttle holds locked with a translucent wash, and lists the locks in
 * the hovered slot's tooltip.
 */
public final class LockOverlay {

	/** In-locks are blue. */
	private static final int WASH_IN = 0x60_40_A0_FF;
	/** Out-locks are amber. */
	private static final int WASH_OUT = 0x60_FF_9A_2E;
	/** Stronger blue, drawn over the ghost item of an empty in-locked slot. */
	private static final int WASH_GHOST = 0x90_40_A0_FF;

	private LockOverlay() {}

	/** In-locks read blue, out-locks amber. */
	public static int wash(boolean in) {
		return in ? WASH_IN : WASH_OUT;
	}

	public static void draw(GuiGraphicsExtractor graphics, AbstractContainerMenu menu, MenuLocks locks) {
		for (Slot slot : menu.slots) {
			// Only the first entry decides the wash; every entry still appears in the tooltip.
			var entries = locks.shownAt(slot.index);
			if (entries.isEmpty()) {
				continue;
			}
			var first = entries.get(0);
			int colour = wash(first.in());
			// Only in-locks get the ghost item. An empty out-locked slot gets the plain amber
			// wash.
			if (first.in() && !slot.hasItem()) {
				// Show WHAT is locked, faintly, so a locked-but-empty slot is still recognisable.
				// The item is dulled by the wash being drawn after it.
				graphics.fakeItem(first.item(), slot.x, slot.y);
				colour = WASH_GHOST;
			}
			// A 16 by 16 fill covers exactly the item area of the slot.
			graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, colour);
		}
	}

	/**
	 * Lists every lock on the hovered slot, below the item's name if it holds one. Returns
	 * whether a tooltip was set.
	 */
	public static boolean tooltip(GuiGraphicsExtractor graphics, Font font, Slot hovered, MenuLocks locks,
			int mouseX, int mouseY) {
		// Null means no slot is hovered, so the caller falls back to its usual tooltip.
		if (hovered == null) {
			return false;
		}
		var entries = locks.shownAt(hovered.index);
		if (entries.isEmpty()) {
			return false;
		}
		List<Component> lines = new ArrayList<>();
		// The item name comes first so the tooltip reads like the normal item tooltip, followed by
		// the locks.
		if (hovered.hasItem()) {
			lines.add(hovered.getItem().getHoverName());
		}
		for (var entry : entries) {
			lines.add(line(entry));
		}
		graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
		return true;
	}

	public static Component line(SlotLocksPayload.Entry entry) {
		String side = entry.in() ? "in" : "out";
		var item = entry.item().getHoverName();
		// With a shuttle the key takes the name, amount and item. Without one, the "_waiting" key
		// takes only the amount and item, e.g. "gui.servus_shuttles.lock.in_waiting".
		return entry.shuttle()
				.map(name -> Component.translatable(
						"gui.servus_shuttles.lock." + side, name, entry.amount(), item))
				.orElseGet(() -> Component.translatable(
						"gui.servus_shuttles.lock." + side + "_waiting", entry.amount(), item));
	}
}
