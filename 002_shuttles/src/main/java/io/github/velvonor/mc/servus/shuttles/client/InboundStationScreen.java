/*
 * Draws the inbound station's container screen: a 176×140 textured panel, a side-configuration
 * panel placed beside it, and one red status line at y=40. The status line is read from
 * ClientStationState, which is cleared when the screen is built and again when it is removed. The
 * offline reason takes precedence over the blocked reason. After the vanilla slots are drawn,
 * LockOverlay washes the locked slots, and its lock tooltip replaces the normal slot tooltip
 * whenever the hovered slot has locks. Mouse clicks reach the side panel first and fall through to
 * the container only when the panel does not take them.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.foundation.client.SideConfigPanel;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.shuttles.menu.InboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.station.StationStatePayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Inbound terminal. The status line shows why the import has stopped — offline, or blocked,
 * naming the item and the zone.
 */
public class InboundStationScreen extends AbstractContainerScreen<InboundStationMenu> {

	private static final Identifier TEXTURE =
			Identifier.fromNamespaceAndPath("servus_shuttles", "textures/gui/inbound_station.png");

	/**
	 * Opaque red (ARGB), used for both the offline line and the blocked line.
	 */
	private static final int COLOUR_ALERT = 0xFFB03030;

	/** Only the front has a setting; the other five sides are inoperable and shown as such. */
	private final SideConfigPanel panel = new SideConfigPanel(
			menu::sideMode,
			side -> side == RelativeSide.FRONT,
			side -> MenuButtons.press(minecraft, menu, SideConfigMenus.buttonOf(side)));

	public InboundStationScreen(InboundStationMenu menu, Inventory playerInventory, Component title) {
		// The panel is 176 wide and 140 tall, shorter than the vanilla 166, so init moves the
		// inventory label to match.
		super(menu, playerInventory, title, 176, 140);
		ClientStationState.clear();
	}

	@Override
	protected void init() {
		super.init();
		// The status line at y=40 is drawn seven pixels above this label.
		inventoryLabelY = 47;
		// leftPos and topPos are only computed by super.init(), so the panel is placed after that
		// call.
		panel.placeBeside(leftPos, topPos);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// Drawn after the whole screen so the side panel's tooltip lies on top of everything else.
		panel.renderTooltip(graphics, font, mouseX, mouseY);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		// Copies the 176×140 region at the top-left of a 256×256 texture sheet.
		graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0, 0,
				imageWidth, imageHeight, 256, 256);
		panel.render(graphics, font, mouseX, mouseY);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractLabels(graphics, mouseX, mouseY);

		StationStatePayload state = ClientStationState.state();
		// The offline case returns early, so a blocked reason left over in the state is never
		// drawn over it. The key is built from state.reason(); for example, a reason "r" reads
		// "gui.servus_shuttles.terminal.r".
		if (!state.online()) {
			var reason = Component.translatable("gui.servus_shuttles.terminal." + state.reason());
			graphics.text(font, reason, 8, 40,
					COLOUR_ALERT, false);
			return;
		}
		// An empty blockedReason means the import is running, and no line is drawn.
		if (!state.blockedReason().isEmpty()) {
			graphics.text(font, status(state), 8, 40,
					COLOUR_ALERT, false);
		}
	}

	/**
	 * Builds the key from the lower-cased reason. For example, "NO_ROOM" with an empty zone gives
	 * "...blocked.no_room_general" with only the item name. Any other reason gives
	 * "...blocked.<reason>" with the item name and the zone as arguments.
	 */
	private Component status(StationStatePayload state) {
		String item = state.blockedStack().getHoverName().getString();
		String reason = state.blockedReason().toLowerCase(Locale.ROOT);
		// NO_ROOM with an empty zone is the machine-wide refusal — say that instead of naming
		// a zone that does not exist.
		if (reason.equals("no_room") && state.blockedZone().isEmpty()) {
			return Component.translatable("gui.servus_shuttles.station.blocked.no_room_general", item);
		}
		return Component.translatable(
				"gui.servus_shuttles.station.blocked." + reason, item, state.blockedZone());
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The side panel gets the click first; true means it consumed the click.
		if (panel.mouseClicked(event.x(), event.y())) {
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public void removed() {
		super.removed();
		// A stale status from another machine must not flash on the next one opened.
		ClientStationState.clear();
	}

	@Override
	protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractSlots(graphics, mouseX, mouseY);
		// Drawn after the slots, so the wash covers the items.
		LockOverlay.draw(graphics, menu, menu.locks());
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// The vanilla item tooltip is drawn only when LockOverlay set no tooltip for the hovered
		// slot.
		if (!LockOverlay.tooltip(graphics, font, hoveredSlot, menu.locks(), mouseX, mouseY)) {
			super.extractTooltip(graphics, mouseX, mouseY);
		}
	}
}
