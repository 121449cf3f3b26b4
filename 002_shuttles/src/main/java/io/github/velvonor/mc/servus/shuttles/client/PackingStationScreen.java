/*
 * Draws the packing station screen. Its height and row positions come from the menu, and
 * PanelPainter paints the panel instead of a texture. Each of the three rows (to-storage,
 * to-network and upgrades) gets a rectangle built from the menu's Y position and slot count. That
 * rectangle serves both to paint the slot backgrounds and to pick which row tooltip to show. The
 * upgrades row is painted and hovered only when the menu has upgrade slots. Labels, a
 * right-aligned packing rate and a one-line status come from ClientPackingStatus, which is cleared
 * on construction and removal, and LockOverlay supplies the lock wash and tooltips.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.upgrade.Upgrades;
import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStatusPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * Packing station screen: the to-storage, to-network and upgrade rows, each with a row tooltip,
 * plus the packing rate and a status line.
 */
public class PackingStationScreen extends AbstractContainerScreen<PackingStationMenu> {

	private static final int COLOUR_TEXT = 0xFF404040;
	private static final int COLOUR_ALERT = 0xFFB03030;
	private static final int WIDTH = 176;

	public PackingStationScreen(PackingStationMenu menu, Inventory playerInventory, Component title) {
		// The height varies with the menu's layout, so it is asked of the menu rather than fixed.
		super(menu, playerInventory, title, WIDTH, menu.imageHeight());
		ClientPackingStatus.clear();
	}

	@Override
	protected void init() {
		super.init();
		// Puts the inventory label 11 pixels above the first inventory row, wherever the menu
		// places it.
		inventoryLabelY = menu.inventoryY() - 11;
	}

	/**
	 * Nine columns of 18 pixels (162 wide); the height is 18 per row of nine.
	 */
	private TerminalLayout.Rect toStorageRow() {
		return new TerminalLayout.Rect(8, menu.toStorageY(),
				9 * 18, rows(menu.toStorageSlots()) * 18);
	}

	private TerminalLayout.Rect toNetworkRow() {
		return new TerminalLayout.Rect(8, menu.toNetworkY(),
				9 * 18, rows(menu.toNetworkSlots()) * 18);
	}

	private TerminalLayout.Rect upgradesRow() {
		// All upgrade slots sit in one 18-pixel row; for example, 4 slots give a width of 72.
		return new TerminalLayout.Rect(8, menu.upgradesY(), menu.upgradeSlots() * 18, 18);
	}

	/** Rows of nine slots needed for the given count, at least one. */
	private static int rows(int slots) {
		// Ceiling division by nine: 10 slots give (10 + 8) / 9 = 2 rows. Zero slots give 0, which
		// is raised to 1, so an empty row still reserves one row of height.
		return Math.max(1, (slots + 9 - 1) / 9);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// With an empty cursor over a filled slot, the item's own tooltip wins over the row's.
		if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
			return;
		}
		// The row rectangles are in panel coordinates, so the mouse is shifted by the panel's
		// origin first.
		int localX = mouseX - leftPos;
		int localY = mouseY - topPos;
		// The rows are tested in order, and only the first match shows a tooltip.
		if (toStorageRow().coversRow(localX, localY, menu.toStorageY() - 10)) {
			rowTooltip(graphics, "to_storage", mouseX, mouseY);
		} else if (toNetworkRow().coversRow(localX, localY, menu.toNetworkLabelY())) {
			rowTooltip(graphics, "to_network", mouseX, mouseY);
		} else if (menu.upgradeSlots() > 0
				&& upgradesRow().coversRow(localX, localY, menu.upgradesLabelY())) {
			rowTooltip(graphics, "upgrades", mouseX, mouseY);
		}
	}

	/** Explains a ROW, wrapped to 180 pixels. */
	private void rowTooltip(GuiGraphicsExtractor graphics, String row, int mouseX, int mouseY) {
		// Wrapped at 180 pixels so long explanations stay narrow.
		List<FormattedCharSequence> lines = font.split(
				Component.translatable("gui.servus_shuttles.packing_station." + row + ".tooltip"), 180);
		graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		PanelPainter.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
		// Both transfer rows are laid out nine slots per row.
		PanelPainter.slots(graphics, leftPos, topPos, toStorageRow(), 9, menu.toStorageSlots());
		PanelPainter.slots(graphics, leftPos, topPos, toNetworkRow(), 9, menu.toNetworkSlots());
		if (menu.upgradeSlots() > 0) {
			// Passing the slot count as the column count keeps every upgrade slot in one row.
			PanelPainter.slots(graphics, leftPos, topPos, upgradesRow(), menu.upgradeSlots(), menu.upgradeSlots());
		}
		PanelPainter.playerInventory(graphics, leftPos, topPos, menu.inventoryY(), menu.hotbarY());
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractLabels(graphics, mouseX, mouseY);
		graphics.text(font, Component.translatable("gui.servus_shuttles.packing_station.to_storage"),
				8, 18, COLOUR_TEXT, false);
		graphics.text(font, Component.translatable("gui.servus_shuttles.packing_station.to_network"),
				8, menu.toNetworkLabelY(), COLOUR_TEXT, false);
		graphics.text(font, Component.translatable("gui.servus_shuttles.packing_station.upgrades"),
				8, menu.upgradesLabelY(), COLOUR_TEXT, false);

		PackingStatusPayload status = ClientPackingStatus.status();
		// Right-aligned on the upgrades label line, shown only for a positive rate. For example, a
		// 40-pixel-wide text starts at 176 - 8 - 40 = 128.
		if (status.rate() > 0) {
			var rate = Component.translatable(
					"gui.servus_shuttles.packing_station.rate", Upgrades.format(status.rate()));
			graphics.text(font, rate, imageWidth - 8 - font.width(rate),
					menu.upgradesLabelY(), COLOUR_TEXT, false);
		}
		if (!status.line().getString().isEmpty()) {
			// Wrapped to imageWidth - 16 (160 pixels, for 8-pixel margins), and only the first
			// wrapped line is drawn.
			FormattedCharSequence line = font.split(status.line(), imageWidth - 16).get(0);
			graphics.text(font, line, 8, menu.statusY(),
					status.alert() ? COLOUR_ALERT : COLOUR_TEXT, false);
		}
	}

	@Override
	public void removed() {
		super.removed();
		// A status from another terminal must not flash on the next one opened.
		ClientPackingStatus.clear();
	}

	@Override
	protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractSlots(graphics, mouseX, mouseY);
		// Drawn after the slots, so the wash covers their items.
		LockOverlay.draw(graphics, menu, menu.locks());
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// The lock tooltip, when set, replaces the vanilla item tooltip.
		if (!LockOverlay.tooltip(graphics, font, hoveredSlot, menu.locks(), mouseX, mouseY)) {
			super.extractTooltip(graphics, mouseX, mouseY);
		}
	}
}
