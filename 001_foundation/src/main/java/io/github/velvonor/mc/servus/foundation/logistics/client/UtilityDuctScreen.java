package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;
import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.menu.ClientCableChannels;
import io.github.velvonor.mc.servus.foundation.logistics.menu.SetDuctFilterPayload;
import io.github.velvonor.mc.servus.foundation.logistics.menu.UtilityDuctMenu;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The duct's screen, one page for the currently selected line, picked from the tab row left of the panel.
 * Each page has a mode button, a channel button (except for data) and an {@code x} that removes the shown line.
 * The item page also shows nine filter ghost slots and a priority label with +/- buttons.
 * Clicking a filter slot opens an item picker filled from {@link FilterPickerEntries}.
 */
public class UtilityDuctScreen extends AbstractContainerScreen<UtilityDuctMenu> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("servus_foundation", "textures/gui/utility_duct.png");

	private static final int MARGIN = 8;
	private static final int MODE_Y = 18, MODE_HEIGHT = 20, CHANNEL_Y = 42, FILTER_LABEL_Y = 62, PRIORITY_Y = 94;
	private static final int REMOVE_WIDTH = 16;
	private static final int TAB_WIDTH = 28, TAB_HEIGHT = 26, TAB_TOP = 10, TAB_STRIDE = 28;
	private static final int TEXT = 0xFF404040;
	private static final int PANEL = 0xFFC6C6C6, PANEL_DARK = 0xFF373737, PANEL_LIGHT = 0xFFFFFFFF;

	private Button modeButton;
	private Line shownPage;
	/**
	 * Starts at -1 and is set by the first rebuild.
	 */
	private int linesSeen = -1;
	/**
	 * The callback reads pickerSlot when an item is picked, so openFilterPicker must set it before
	 * opening the picker.
	 */
	private final ItemPicker filterPicker = new ItemPicker(Component.translatable("gui.servus_foundation.filter_picker"), entry -> sendFilter(this.pickerSlot, entry.itemId()));
	private final ChannelPopup channelPopup;
	/** The picker entries are filled only once per screen. */
	private boolean filterPickerFilled;
	private int pickerSlot;

	public UtilityDuctScreen(UtilityDuctMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title, 176, 204);
		this.channelPopup = new ChannelPopup(menu);
		// Start each open without cached channel names.
		ClientCableChannels.clear();
	}

	@Override
	protected void init() {
		super.init();
		this.inventoryLabelX = MARGIN;
		this.inventoryLabelY = 111;
		// init runs again on every resize, so the overlay areas follow the panel.
		filterPicker.setArea(leftPos, topPos, imageWidth, imageHeight);
		channelPopup.setArea(leftPos, topPos, imageWidth, imageHeight);
		rebuildButtons();
	}

	/** Sends a filter slot change to the server. */
	public void sendFilter(int slot, Optional<Identifier> item) {
		ClientPacketDistributor.sendToServer(new SetDuctFilterPayload(slot, item));
	}

	/** Whether ghost filter slots show for the line being worked on. Only the item page has them. */
	public boolean showsFilter() {
		return shownPage == Line.ITEM;
	}

	/** Whether an overlay owns the screen. */
	public boolean isPickerOpen() {
		return filterPicker.isOpen() || channelPopup.isOpen();
	}

	/** Screen-space rect of a filter ghost slot. */
	public Rect2i filterSlotArea(int slot) {
		// Slot n starts at x MARGIN + 18n, so slot 8 spans 152 to 168, inside the 176-wide panel.
		// The background wells are drawn one pixel around this area.
		return new Rect2i(leftPos + MARGIN + slot * 18, topPos + 72, 16, 16);
	}

	private void openFilterPicker(int slot) {
		if (!filterPickerFilled) {
			filterPicker.setEntries(FilterPickerEntries.get());
			filterPickerFilled = true;
		}
		pickerSlot = slot;
		filterPicker.open(ItemPicker.Entry.idOf(menu.getSlot(slot).getItem()));
	}

	/** A filter slot is not a real slot: a plain click opens the picker and touches nothing else. */
	@Override
	protected void slotClicked(Slot slot, int slotId, int buttonNum, ContainerInput containerInput) {
		// Plain click only with an empty hand: shift/quick-move and clicks that would drop the carried stack
		// behave like any other unhandled slot instead of doing nothing.
		if (slot != null && slot.index < 9 && shownPage == Line.ITEM
				&& containerInput == ContainerInput.PICKUP && buttonNum == 0 && menu.getCarried().isEmpty()) {
			openFilterPicker(slot.index);
			return;
		}
		super.slotClicked(slot, slotId, buttonNum, containerInput);
	}

	/** Lines this duct has, in menu tab order. */
	private List<Line> tabs() {
		List<Line> lines = new ArrayList<>();
		for (Line line : Line.VALUES)
			if (menu.duct().has(line))
				lines.add(line);
		return lines;
	}

	/** Rebuild when the page or the duct's lines change: on init, on a tab click, or when lines change. */
	private void rebuildButtons() {
		// This drops every widget, the channel button included. A null modeButton tells the render
		// pass that there is no page to label.
		clearWidgets();
		modeButton = null;

		linesSeen = menu.duct().linesMask();
		List<Line> tabs = tabs();
		// Keep the page while its line exists, else fall back to the first tab.
		if (!tabs.contains(menu.page()))
			menu.setPage(tabs.isEmpty() ? null : tabs.get(0));
		shownPage = menu.page();
		Line line = shownPage;
		if (line == null)
			return;

		// Button ids encode the action and the line: 10 + ordinal for mode, 20 + ordinal for
		// remove, 30 and 31 for priority. A line with ordinal 2 gives 12 and 22.
		modeButton = Button.builder(Component.empty(), button -> press(10 + line.ordinal())).bounds(leftPos + MARGIN, topPos + MODE_Y, imageWidth - MARGIN * 2, MODE_HEIGHT).build();
		addRenderableWidget(modeButton);
		// Data lines get no channel button.
		if (line != Line.DATA)
			addRenderableWidget(new ChannelButton(leftPos + MARGIN, topPos + CHANNEL_Y, imageWidth - MARGIN * 2, () -> menu.duct().channel(line, menu.side()), () -> channelPopup.open(line)));

		// The remove button takes a row no other widget uses. On the item page that is the
		// priority row, on data pages the empty channel row, and otherwise 68, below the channel
		// button.
		int removeY = line == Line.ITEM ? PRIORITY_Y : (line == Line.DATA ? CHANNEL_Y : 68);
		Button remove = Button.builder(Component.literal("x"), button -> press(20 + line.ordinal())).bounds(leftPos + imageWidth - MARGIN - REMOVE_WIDTH, topPos + removeY, REMOVE_WIDTH, 16).build();
		remove.setTooltip(Tooltip.create(Component.translatable("gui.servus_foundation.remove." + line.id())));
		addRenderableWidget(remove);

		if (line == Line.ITEM) {
			addRenderableWidget(Button.builder(Component.literal("-"), button -> press(30)).bounds(leftPos + MARGIN, topPos + PRIORITY_Y, 16, 16).build());
			addRenderableWidget(Button.builder(Component.literal("+"), button -> press(31)).bounds(leftPos + MARGIN + 76, topPos + PRIORITY_Y, 16, 16).build());
		}
	}

	/** Presses a menu button, also applying it to the client menu when {@link MenuButtons} accepts it. */
	private void press(int id) {
		if (MenuButtons.press(minecraft, menu, id))
			menu.clickMenuButton(minecraft.player, id);
	}

	// Tab strip, left of the panel: a line the duct no longer has gets no tab.

	private int tabX() {
		// Tabs lie left of leftPos, outside the panel, so mouseClicked must test them before super
		// handles the click.
		return leftPos - TAB_WIDTH;
	}

	private int tabY(int index) {
		// Tab i sits at topPos + 10 + 28i, so the third tab is at 66. A stride of 28 over a height
		// of 26 leaves a 2-pixel gap.
		return topPos + TAB_TOP + index * TAB_STRIDE;
	}

	private Line tabAt(double mouseX, double mouseY) {
		List<Line> tabs = tabs();
		for (int i = 0; i < tabs.size(); i++) {
			int x = tabX(), y = tabY(i);
			if (mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= y && mouseY < y + TAB_HEIGHT)
				return tabs.get(i);
		}
		return null;
	}

	/** 3D tabs: grey plate, light top edge, dark border, the line's item as its badge, pulled out when selected. */
	private void renderTabs(GuiGraphicsExtractor graphics) {
		List<Line> tabs = tabs();
		for (int i = 0; i < tabs.size(); i++) {
			Line line = tabs.get(i);
			boolean selected = line == shownPage;
			// The selected tab is 2 pixels wider and reaches into the panel. Tabs are drawn before
			// the panel texture, which is blitted over that overlap.
			int x = tabX(), y = tabY(i), width = selected ? 30 : TAB_WIDTH;
			graphics.fill(x, y, x + width, y + TAB_HEIGHT, PANEL_DARK);
			graphics.fill(x + 1, y + 1, x + width, y + TAB_HEIGHT - 1, selected ? PANEL : 0xFF9A9A9A);
			graphics.fill(x + 1, y + 1, x + width, y + 2, PANEL_LIGHT);
			graphics.fakeItem(new ItemStack(menu.duct().lineItem(line)), x + 6, y + 5);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Lines or a page changing after open change the tab set.
		if (linesSeen != menu.duct().linesMask() || shownPage != menu.page())
			rebuildButtons();

		if (modeButton != null && shownPage != null) {
			SideMode mode = menu.duct().mode(shownPage, menu.side());
			// Data shows on/off instead of a mode.
			String key = shownPage == Line.DATA ? (mode == SideMode.DISABLED ? "gui.servus_foundation.data.off" : "gui.servus_foundation.data.on") : ("gui.servus_foundation.mode." + mode.name().toLowerCase(Locale.ROOT));
			modeButton.setMessage(Component.translatable(key));
		}
		// Overlays close when the page they belong to is no longer shown.
		if (filterPicker.isOpen() && shownPage != Line.ITEM)
			filterPicker.close();
		if (channelPopup.isOpen() && channelPopup.line() != shownPage)
			channelPopup.close();

		// Pickers steal the cursor: the panel underneath stays put, hover highlights and tooltips are suppressed.
		if (channelPopup.isOpen()) {
			// Passing -1, -1 keeps hover off the panel under the overlay.
			super.extractRenderState(guiGraphics, -1, -1, partialTick);
			channelPopup.render(guiGraphics, this.font, mouseX, mouseY, partialTick);
			return;
		}
		if (filterPicker.isOpen()) {
			super.extractRenderState(guiGraphics, -1, -1, partialTick);
			filterPicker.renderPopup(guiGraphics, this.font, mouseX, mouseY, partialTick);
			filterPicker.renderTooltip(guiGraphics, this.font, mouseX, mouseY);
			return;
		}

		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		Line hovered = tabAt(mouseX, mouseY);
		if (hovered != null)
			guiGraphics.setTooltipForNextFrame(this.font, Component.translatable("gui.servus_foundation.line." + hovered.id()), mouseX, mouseY);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
		renderTabs(guiGraphics);
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);

		// Ghost slots behind the item stacks: dark well, shadow top/left, highlight bottom/right.
		if (shownPage == Line.ITEM) for (int i = 0; i < 9; i++) {
			int x = leftPos + MARGIN + i * 18 - 1, y = topPos + 72 - 1;
			guiGraphics.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
			guiGraphics.fill(x, y, x + 18, y + 1, PANEL_DARK);
			guiGraphics.fill(x, y, x + 1, y + 18, PANEL_DARK);
			guiGraphics.fill(x, y + 17, x + 18, y + 18, PANEL_LIGHT);
			guiGraphics.fill(x + 17, y, x + 18, y + 18, PANEL_LIGHT);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		super.extractLabels(guiGraphics, mouseX, mouseY);
		if (shownPage == Line.ITEM) {
			guiGraphics.text(this.font, Component.translatable("gui.servus_foundation.filter"), MARGIN, FILTER_LABEL_Y, TEXT, false);
			// The label at x 28 sits between the minus button (8 to 24) and the plus button (84 to
			// 100).
			guiGraphics.text(this.font, Component.translatable("gui.servus_foundation.priority", menu.priority()), 28, PRIORITY_Y + 4, TEXT, false);
		}
		if (shownPage == null)
			guiGraphics.text(this.font, Component.translatable("gui.servus_foundation.no_lines"), MARGIN, MODE_Y + 5, TEXT, false);
	}

	// Input: the overlays eat everything while open; otherwise only the tab row is ours.

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The channel popup is checked before the filter picker, the same order used by every
		// other input handler below.
		if (channelPopup.isOpen())
			return channelPopup.mouseClicked(event, doubleClick);
		if (filterPicker.isOpen())
			return filterPicker.mouseClicked(event, doubleClick);
		Line tab = tabAt(event.x(), event.y());
		if (tab != null) {
			menu.setPage(tab);
			rebuildButtons();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Short-circuit order: the first handler that consumes the event stops the rest, and the
		// screen itself comes last.
		return channelPopup.mouseDragged(event) || filterPicker.mouseDragged(event.x(), event.y()) || super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		return channelPopup.mouseReleased() || filterPicker.mouseReleased() || super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return channelPopup.mouseScrolled(scrollY) || filterPicker.mouseScrolled(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		return channelPopup.keyPressed(event) || filterPicker.keyPressed(event) || super.keyPressed(event);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		return channelPopup.charTyped(event) || filterPicker.charTyped(event) || super.charTyped(event);
	}
}
