/*
 * Hosts a modal channel picker for one duct line, centred in a screen area given by setArea. open
 * resets the toggle and scroll and builds a fresh search box. render and every input method first
 * route to the nested ChannelForm while it is open, and otherwise work on the channel list. The
 * shown rows are recomputed from the client channel list and the cable snapshot on each render,
 * click and scroll, so scroll is clamped against whatever is currently listed. Clicks become
 * payloads sent to the server; setting a side's channel or creating one also closes the popup. The
 * search box is null while closed, so each public method checks open before touching it.
 */
package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.PopupPanel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelList;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.menu.CableChannelsPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.ClientCableChannels;
import io.github.velvonor.mc.servus.foundation.logistics.menu.CreateChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.DeleteChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.EditChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.SetSideChannelPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.UtilityDuctMenu;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The &#x2018;change channel&#x2019; popup for one line: lists the team&#x2019;s channels
 * (a row carries the channel&#x2019;s swatch, an optional icon item and its name; the
 * current channel is highlighted), narrowed by a search and a
 * &#x2018;this cable / all&#x2019; toggle. + Channel swaps in the creation form in place;
 * custom channels carry edit and delete buttons, and clicking a row sets the
 * side&#x2019;s channel. Drawn on the shared {@link PopupPanel} and
 * {@link PopupButtons}.
 */
public final class ChannelPopup {

	private static final int WIDTH = 164;
	private static final int PAD = 6;
	private static final int ROW = 18;
	private static final int ROWS = 6;
	private static final int BAR_GAP = 3;
	private static final int BAR_WIDTH = 6;
	/**
	 * Frame width left after both paddings, the scrollbar gap and the bar: 164 - 12 - 3 - 6 = 143
	 * pixels.
	 */
	private static final int LIST_WIDTH = WIDTH - 2 * PAD - BAR_GAP - BAR_WIDTH;
	/**
	 * The list ends at 52 + 6 rows of 18 = 160, and one more PAD gives 166.
	 */
	private static final int HEIGHT = 166;

	/**
	 * The vertical offsets below are relative to the popup origin y.
	 */
	private static final int SEARCH_Y = 18;
	private static final int TOGGLE_Y = 34;
	private static final int TOGGLE_HEIGHT = 14;
	private static final int TOGGLE_WIDTH = 80;
	private static final int NEW_WIDTH = 50;
	private static final int LIST_Y = 52;

	private static final int ICON_BOX = 10;
	private static final int SELECTED = 0xFF8FC08F; // highlight of the current channel
	private static final int HOVERED = 0x60FFFFFF;  // hover highlight, white at ~38%
	private static final int SLOT = 0xFF8B8B8B;     // list frame colour

	private final UtilityDuctMenu menu;
	private final ChannelForm form = new ChannelForm();

	private Line line;
	private boolean open;
	/** {@code true} lists every channel; {@code false} only the channels on this cable (default). */
	private boolean allChannels;
	private EditBox search;
	/**
	 * Index of the first visible row in the filtered list; render clamps it to maxScroll.
	 */
	private int scroll;
	private int areaLeft, areaTop, areaWidth, areaHeight;
	private int x, y;

	public ChannelPopup(UtilityDuctMenu menu) {
		this.menu = menu;
	}

	public void setArea(int left, int top, int width, int height) {
		this.areaLeft = left;
		this.areaTop = top;
		this.areaWidth = width;
		this.areaHeight = height;
		// Integer centring, e.g. an area 176 wide gives x = left + 6; an area narrower than the
		// popup gives a negative offset.
		this.x = left + (width - WIDTH) / 2;
		this.y = top + (height - HEIGHT) / 2;
		// An existing search box is moved along with the new origin; before open there is none.
		if (search != null) search.setPosition(x + PAD, y + SEARCH_Y);
		form.setArea(x, y, WIDTH, HEIGHT, left, top, width, height);
	}

	public boolean isOpen() {
		return open;
	}

	/** The line this popup retunes, or {@code null} when closed. */
	public Line line() {
		return open ? line : null;
	}

	public void open(Line line) {
		this.line = line;
		this.open = true;
		this.allChannels = false;
		this.scroll = 0;
		// A new box on each open drops any earlier search text.
		this.search = new EditBox(net.minecraft.client.Minecraft.getInstance().font, x + PAD, y + SEARCH_Y,
				WIDTH - 2 * PAD, 12, Component.translatable("gui.servus_foundation.picker.search"));
		search.setHint(Component.translatable("gui.servus_foundation.picker.search"));
		search.setMaxLength(24);
		// Any edit to the search resets scrolling, so a narrowed list starts at its top.
		search.setResponder(value -> scroll = 0);
		search.setFocused(true);
	}

	public void close() {
		open = false;
		// The creation form is closed too, so a reopened popup shows the list and not a stale
		// form.
		form.close();
		search = null;
	}

	// ----- state -----

	private Direction side() {
		return menu.side();
	}

	private UUID team() {
		CableChannelsPayload cable = ClientCableChannels.get();
		// The cable snapshot's team wins; the local player's UUID is the fallback.
		if (cable != null) return cable.team();
		Player player = Minecraft.getInstance().player;
		return player == null ? new UUID(0L, 0L) : player.getUUID();
	}

	/** The team&#x2019;s channels the search and the cable / all toggle allow. */
	private List<Channel> rows() {
		ChannelList list = ClientChannels.list();
		Set<Integer> inUse = null;
		// In all-channels mode inUse stays null; otherwise it holds the ids the snapshot reports
		// on this cable's line, or an empty set without a snapshot.
		if (!allChannels) {
			CableChannelsPayload cable = ClientCableChannels.get();
			inUse = cable == null ? Set.of() : cable.onCable(line);
		}
		return ChannelList.matching(list.forTeam(team()), search.getValue(), inUse);
	}

	private int current() {
		return menu.duct().channel(line, side());
	}

	/** The loaded uses of {@code id}, per the cable snapshot ({@code 0} without one). */
	private int uses(int id) {
		CableChannelsPayload cable = ClientCableChannels.get();
		return cable == null ? 0 : cable.loadedUses(id);
	}

	/** Whether {@code id} may be deleted, counting this open side as one of its uses. */
	private boolean deletable(int id) {
		// This side counts as one extra use only when it is set to id, the duct has an arm for the
		// line on this side and the side is an endpoint.
		boolean openSide = current() == id && menu.duct().hasArm(line, side()) && menu.duct().isEndpoint(side());
		return ChannelList.deletable(id, uses(id), openSide ? 1 : 0);
	}

	// ----- geometry -----

	private int listX() { return x + PAD; }
	private int listY() { return y + LIST_Y; }

	/**
	 * E.g. 10 rows give a max scroll of 4; six or fewer give 0.
	 */
	private int maxScroll(int rows) {
		return Math.max(0, rows - ROWS);
	}

	/** x of the edit (pencil) button on a row; the trash sits right of it. */
	private int pencilX() { return listX() + LIST_WIDTH - 28; }
	private int trashX() { return listX() + LIST_WIDTH - 14; }

	private int newX() { return x + WIDTH - PAD - NEW_WIDTH; }

	/** Which listed row the cursor is over, or {@code -1}. */
	private int rowAt(List<Channel> shown, double mx, double my) {
		if (!PopupButtons.over(mx, my, listX(), listY(), LIST_WIDTH, ROWS * ROW)) return -1;
		// Converts the cursor height to a list index, e.g. 40 px below the list top with scroll 2
		// gives 2 + 40/18 = 4; an index past the shown rows yields -1.
		int index = scroll + (int) ((my - listY()) / ROW);
		return index < shown.size() ? index : -1;
	}

	private boolean overPencil(int row, double mx, double my) {
		// A 12 by 12 hit box starting one pixel left of the icon and 3 pixels below the row top;
		// overTrash uses the same box at trashX.
		return PopupButtons.over(mx, my, pencilX() - 1, listY() + row * ROW + 3, 12, 12);
	}

	private boolean overTrash(int row, double mx, double my) {
		return PopupButtons.over(mx, my, trashX() - 1, listY() + row * ROW + 3, 12, 12);
	}

	/** Draws the popup (or its creation sub-panel). */
	public void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float partialTick) {
		if (!open) return;
		// The panel is drawn before the branch, so the form shares the same frame and dimmed area.
		PopupPanel.draw(graphics, areaLeft, areaTop, areaWidth, areaHeight, x, y, WIDTH, HEIGHT);
		if (form.isOpen()) {
			form.render(graphics, font, mouseX, mouseY, partialTick);
			return;
		}
		graphics.text(font, Component.translatable("gui.servus_foundation.channel.popup",
				Component.translatable("gui.servus_foundation.line." + line.id())),
				x + PAD, y + 5, 0xFF404040, false);
		search.extractRenderState(graphics, mouseX, mouseY, partialTick);

		Component toggle = Component.translatable(allChannels
				? "gui.servus_foundation.channel.all"
				: "gui.servus_foundation.channel.this_cable");
		PopupButtons.button(graphics, font, x + PAD, y + TOGGLE_Y, TOGGLE_WIDTH, TOGGLE_HEIGHT, toggle,
				PopupButtons.over(mouseX, mouseY, x + PAD, y + TOGGLE_Y, TOGGLE_WIDTH, TOGGLE_HEIGHT), true);
		PopupButtons.button(graphics, font, newX(), y + TOGGLE_Y, NEW_WIDTH, TOGGLE_HEIGHT,
				Component.translatable("gui.servus_foundation.channel.add"),
				PopupButtons.over(mouseX, mouseY, newX(), y + TOGGLE_Y, NEW_WIDTH, TOGGLE_HEIGHT), true);

		List<Channel> shown = rows();
		// The list can shrink between frames through search, toggle or snapshot changes, so scroll
		// is pulled back into range before drawing.
		scroll = Math.min(scroll, maxScroll(shown.size()));

		int lx = listX(), ly = listY();
		PopupPanel.bordered(graphics, lx, ly, LIST_WIDTH, ROWS * ROW, 0xFF373737, SLOT);
		// The row under the cursor, resolved once for the whole list.
		int hovered = rowAt(shown, mouseX, mouseY);
		int current = current();
		Component tip = null;
		for (int row = 0; row < ROWS && scroll + row < shown.size(); row++) {
			Channel channel = shown.get(scroll + row);
			int rowY = ly + row * ROW;
			if (channel.id() == current) {
				graphics.fill(lx, rowY, lx + LIST_WIDTH, rowY + ROW, SELECTED);
			}
			ChannelDisplay.swatch(graphics, lx + 3, rowY + 4, ICON_BOX, channel.argb());
			int textX = lx + 3 + ICON_BOX + 4;
			net.minecraft.world.item.ItemStack icon = ChannelDisplay.icon(channel);
			if (!icon.isEmpty()) {
				graphics.item(icon, textX, rowY + 1);
				// An item icon pushes the name 18 pixels right.
				textX += 18;
			}
			// Default channels have no buttons and use the full row width; custom names stop 3
			// pixels short of the pencil, and longer names are cut to fit.
			int nameRight = channel.isDefault() ? lx + LIST_WIDTH - 3 : pencilX() - 3;
			String name = font.plainSubstrByWidth(ChannelDisplay.name(channel).getString(), nameRight - textX);
			graphics.text(font, name, textX, rowY + 5, 0xFF202020, false);
			if (!channel.isDefault()) {
				boolean deletable = deletable(channel.id());
				PopupButtons.pencil(graphics, pencilX(), rowY + 4, overPencil(row, mouseX, mouseY) ? 0xFFFFFFFF : 0xFF202020);
				PopupButtons.trash(graphics, trashX(), rowY + 4,
						!deletable ? 0xFF8A8A8A : overTrash(row, mouseX, mouseY) ? 0xFFFFFFFF : 0xFF202020);
				if (overPencil(row, mouseX, mouseY)) {
					tip = Component.translatable("gui.servus_foundation.channel.edit");
				} else if (overTrash(row, mouseX, mouseY)) {
					tip = deletable
							? Component.translatable("gui.servus_foundation.channel.delete")
							: Component.translatable("gui.servus_foundation.channel.in_use", uses(channel.id()));
				}
			}
			// Drawn after the row's contents, so the translucent white lies over them.
			if (scroll + row == hovered) {
				graphics.fill(lx, rowY, lx + LIST_WIDTH, rowY + ROW, HOVERED);
			}
		}

		// Scrollbar, right of the list frame.
		int max = maxScroll(shown.size());
		if (max > 0) {
			int sx = lx + LIST_WIDTH + BAR_GAP;
			graphics.fill(sx, ly, sx + BAR_WIDTH, ly + ROWS * ROW, 0xFF373737);
			// Knob length is proportional to the visible share, at least 8: with 12 rows it is
			// 108*6/12 = 54, and at scroll 3 of max 6 it sits (108-54)*3/6 = 27 below the top.
			int knob = Math.max(8, ROWS * ROW * ROWS / shown.size());
			int knobY = ly + (ROWS * ROW - knob) * scroll / max;
			graphics.fill(sx + 1, knobY + 1, sx + BAR_WIDTH - 1, knobY + knob - 1, 0xFFDDDDDD);
		}
		// Only the last button the cursor was over sets the tooltip, drawn after everything else.
		if (tip != null) graphics.setTooltipForNextFrame(font, tip, mouseX, mouseY);
	}

	// ----- input -----

	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (!open) return false;
		// While the form is open it receives every click and its answer is returned.
		if (form.isOpen()) return form.mouseClicked(event, doubleClick);
		double mx = event.x(), my = event.y();
		// A click in the search box focuses it and ends handling there.
		if (search.mouseClicked(event, doubleClick)) {
			search.setFocused(true);
			return true;
		}
		if (PopupButtons.over(mx, my, x + PAD, y + TOGGLE_Y, TOGGLE_WIDTH, TOGGLE_HEIGHT)) {
			allChannels = !allChannels;
			scroll = 0;
			return true;
		}
		if (PopupButtons.over(mx, my, newX(), y + TOGGLE_Y, NEW_WIDTH, TOGGLE_HEIGHT)) {
			// The line is captured here so the create callback sends the line the form was opened
			// for; cancelling does nothing.
			Line target = line;
			form.openNew(team(),
					(name, argb, icon) -> {
						// A missing icon is sent as an empty string.
						send(new CreateChannelPayload(target.ordinal(), name, argb, icon == null ? "" : icon));
						close();
					},
					() -> {});
			return true;
		}

		List<Channel> shown = rows();
		int row = rowAt(shown, mx, my);
		if (row >= 0) {
			// row - scroll turns the list index into the visible slot the button hit tests expect.
			clickRow(shown.get(row), row - scroll, mx, my);
			return true;
		}
		// A click outside the panel closes it; every click is consumed while open, whether it hit
		// anything or not.
		if (!PopupButtons.over(mx, my, x, y, WIDTH, HEIGHT)) close();
		return true;
	}

	/** A row click: the edit/delete buttons (custom channels) or select-and-close. */
	private void clickRow(Channel channel, int row, double mx, double my) {
		if (!channel.isDefault() && overPencil(row, mx, my)) {
			// Saving an edit sends the payload but leaves the popup open, unlike creation.
			form.openEdit(channel,
					(name, argb, icon) -> send(new EditChannelPayload(channel.id(), name, argb, icon == null ? "" : icon)),
					() -> {});
			return;
		}
		if (!channel.isDefault() && overTrash(row, mx, my)) {
			// A trash click on a channel still in use does nothing, but it also does not fall
			// through to selecting the row.
			if (deletable(channel.id())) send(new DeleteChannelPayload(line.ordinal(), channel.id()));
			return;
		}
		// A click elsewhere on the row sets this side's channel and closes the popup.
		send(new SetSideChannelPayload(line.ordinal(), channel.id()));
		close();
	}

	private static void send(CustomPacketPayload payload) {
		ClientPacketDistributor.sendToServer(payload);
	}

	public boolean mouseDragged(MouseButtonEvent event) {
		if (!open) return false;
		// Drags and releases are consumed while open and forwarded only to the form.
		if (form.isOpen()) form.mouseDragged(event);
		return true;
	}

	public boolean mouseReleased() {
		if (!open) return false;
		if (form.isOpen()) form.mouseReleased();
		return true;
	}

	public boolean mouseScrolled(double scrollY) {
		if (!open) return false;
		if (form.isOpen()) {
			form.mouseScrolled(scrollY);
			return true;
		}
		// Each wheel event moves one row whatever its magnitude: a positive scrollY moves up, and
		// the result is clamped to 0..maxScroll.
		scroll = Math.max(0, Math.min(maxScroll(rows().size()), scroll - (int) Math.signum(scrollY)));
		return true;
	}

	/** Consumes every key while open; Escape closes the popup. */
	public boolean keyPressed(KeyEvent event) {
		if (!open) return false;
		// With the form open, Escape and every other key go to the form, not this popup.
		if (form.isOpen()) return form.keyPressed(event);
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			close();
			return true;
		}
		// Keys other than Escape go to the search box and are consumed either way.
		search.keyPressed(event);
		return true;
	}

	public boolean charTyped(CharacterEvent event) {
		if (!open) return false;
		if (form.isOpen()) return form.charTyped(event);
		// Typed characters always land in the search box, which keeps focus from open.
		search.charTyped(event);
		return true;
	}
}
