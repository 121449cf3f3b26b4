/*
 * Draws the outbound station's 176×166 textured screen, with labels for the keep row at y=8 and
 * the buffer at y=34, and a red status line at y=66. The keep slots are the first menu.keepSlots()
 * slots. Hovering one shows a keep tooltip in place of the side panel's tooltip. Scrolling over a
 * filled one sends the server a KeepSlotPayload with the new keep amount; the screen does not edit
 * the slot itself. The station status comes from ClientStationState, which is cleared on
 * construction and on removal. LockOverlay washes locked slots and supplies their tooltips ahead
 * of vanilla's.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.foundation.client.SideConfigPanel;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.shuttles.menu.OutboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.outbound.KeepSlotPayload;
import io.github.velvonor.mc.servus.shuttles.station.StationStatePayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Outbound terminal panel, laid out top-down: the keep row, the buffer, then a status line that
 * says why the station is offline or short.
 */
public class OutboundStationScreen extends AbstractContainerScreen<OutboundStationMenu> {

	private static final Identifier TEXTURE =
			Identifier.fromNamespaceAndPath("servus_shuttles", "textures/gui/outbound_station.png");

	/**
	 * Dark grey for the fixed row labels.
	 */
	private static final int COLOUR_TEXT = 0xFF404040;
	private static final int COLOUR_ALERT = 0xFFB03030;

	/** Only the front has a setting; the other five sides are inoperable and shown as such. */
	private final SideConfigPanel panel = new SideConfigPanel(
			menu::sideMode,
			side -> side == RelativeSide.FRONT,
			side -> MenuButtons.press(minecraft, menu, SideConfigMenus.buttonOf(side)));

	public OutboundStationScreen(OutboundStationMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title, 176, 166);
		ClientStationState.clear();
	}

	@Override
	protected void init() {
		super.init();
		// Places the inventory label under the status line at y=66, for the standard 166-pixel
		// height.
		inventoryLabelY = 73;
		panel.placeBeside(leftPos, topPos);
	}

	/** The keep slots come first in the menu. */
	private boolean isKeepSlot(Slot slot) {
		// Null-safe, so hoveredSlot can be passed directly. For example, with keepSlots() = 9,
		// index 8 is a keep slot and index 9 is not.
		return slot != null && slot.index < menu.keepSlots();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// The return below skips panel.renderTooltip, so only one tooltip is set for the frame.
		if (isKeepSlot(hoveredSlot)) {
			// Over a keep slot the keep hint replaces the side panel's tooltip.
			ItemStack keep = hoveredSlot.getItem();
			// An empty keep slot gets a single hint line. A filled one gets its count and name
			// plus a line explaining how to adjust it.
			List<Component> lines = keep.isEmpty()
					? List.of(Component.translatable("gui.servus_shuttles.outbound.keep_hint"))
					: List.of(
							Component.translatable("gui.servus_shuttles.outbound.keep_line",
									keep.getCount(), keep.getHoverName()),
							Component.translatable("gui.servus_shuttles.outbound.keep_adjust"));
			graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
			return;
		}
		panel.renderTooltip(graphics, font, mouseX, mouseY);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0, 0,
				imageWidth, imageHeight, 256, 256);
		panel.render(graphics, font, mouseX, mouseY);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractLabels(graphics, mouseX, mouseY);
		graphics.text(font, Component.translatable("gui.servus_shuttles.outbound.keep"),
				8, 8, COLOUR_TEXT, false);
		graphics.text(font, Component.translatable("gui.servus_shuttles.outbound.buffer"),
				8, 34, COLOUR_TEXT, false);

		StationStatePayload state = ClientStationState.state();
		// Offline wins and returns early, so the shortage line cannot overwrite it.
		if (!state.online()) {
			var reason = Component.translatable("gui.servus_shuttles.terminal." + state.reason());
			graphics.text(font, reason, 8, 66,
					COLOUR_ALERT, false);
			return;
		}
		if (!state.blockedReason().isEmpty()) {
			// The shortage key uses blockedReason exactly as sent, e.g.
			// "...outbound.short.<reason>", with the blocked item's name as its argument.
			graphics.text(font,
					Component.translatable("gui.servus_shuttles.outbound.short." + state.blockedReason(),
							state.blockedStack().getHoverName()),
					8, 66, COLOUR_ALERT, false);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (panel.mouseClicked(event.x(), event.y())) {
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	/**
	 * Scrolling over a filled keep slot raises or lowers its keep amount: one per step, a full
	 * stack with shift, never below one.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Held in a local so the null check and the later uses see the same slot.
		Slot slot = hoveredSlot;
		if (isKeepSlot(slot) && !slot.getItem().isEmpty()) {
			ItemStack keep = slot.getItem();
			// With shift the step is a full stack, for example 64 for most items; otherwise it is
			// one.
			int step = Minecraft.getInstance().hasShiftDown() ? keep.getMaxStackSize() : 1;
			// A positive scrollY raises the amount; any other value lowers it. For example, count
			// 10 scrolled up without shift gives 11. Count 10 scrolled down with a 64 step gives
			// -54, which is clamped to 1.
			int amount = Math.max(1, keep.getCount() + (scrollY > 0 ? step : -step));
			// Sends the slot index, a one-item copy identifying the item, and the absolute new
			// amount, not the delta.
			ClientPacketDistributor.sendToServer(new KeepSlotPayload(slot.index, keep.copyWithCount(1), amount));
			// Returning true consumes the scroll, so nothing else handles it.
			return true;
		}
		// Empty keep slots and all other slots get vanilla scroll handling.
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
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
		LockOverlay.draw(graphics, menu, menu.locks());
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (!LockOverlay.tooltip(graphics, font, hoveredSlot, menu.locks(), mouseX, mouseY)) {
			super.extractTooltip(graphics, mouseX, mouseY);
		}
	}
}
