/*
 * Client screen for the storage terminal menu. It draws the scrollable stock grid from ClientStock
 * through a TerminalCells cache, filtered by the search box and ordered by the side-button
 * settings held in ClientTerminalSettings. A single `dialog` value selects the state: no dialog,
 * the request prompt, the rule prompt, the craft amount panel, or the order grid popup.
 * applyDialog turns that value into widget visibility, and the input handlers route clicks, drags,
 * scrolls and keys to the open dialog first. Craft previews are asked with payloads; askedAmount
 * and askedGrid record what was asked, and currentPreview only accepts an answer from ClientStock
 * that still matches them.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.ItemListView;
import io.github.velvonor.mc.servus.foundation.client.NumberStepper;
import io.github.velvonor.mc.servus.foundation.client.PopupPanel;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.ui.AmountSteps;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.pattern.CraftingGrid;
import io.github.velvonor.mc.servus.shuttles.site.RemoteSite;
import io.github.velvonor.mc.servus.shuttles.terminal.CancelRequestPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewRequestPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftStartPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.GridFillPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.OrderSavePayload;
import io.github.velvonor.mc.servus.shuttles.terminal.OrderStartPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.PushCarriedPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestItemPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestSplit;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;
import io.github.velvonor.mc.servus.shuttles.terminal.SelectSitePayload;
import io.github.velvonor.mc.servus.shuttles.terminal.SetStockRulePayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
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
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The storage terminal screen: the stock grid with its side setting buttons,
 * the request / rule dialog, and the order grid and craft popups. All geometry
 * comes from {@link TerminalLayout}.
 */
public class StorageTerminalScreen extends AbstractContainerScreen<StorageTerminalMenu> {

    /**
     * Width of the stock grid in cells. The index maths in cellAt, renderGrid and maxScrollRow all
     * depend on this value.
     */
    private static final int COLUMNS = 9;
    /**
     * Pixel pitch of one grid cell. Items are 16 pixels wide, so each cell has a 2-pixel gap.
     */
    private static final int CELL = 18;
    private static final int COLOUR_TEXT = 0xFF404040;
    private static final int COLOUR_DIM = 0xFF707070;
    private static final int COLOUR_ALERT = 0xFFB03030;
    private static final int COLOUR_GOOD = 0xFF2E7D32;
    /**
     * How many entries each preview column shows in the request prompt. Any further entries
     * collapse into a single "more" line.
     */
    private static final int SHORT_PREVIEW_ROWS = 2;

    /** ItemListView titles in column order. */
    private static final String[] CRAFT_LISTS = {"craft_from_stock", "craft_to_craft", "craft_missing"};

    /** Tooltip keys of the side buttons, in button order. */
    private static final String[] SETTING_KINDS = {"sort", "direction", "view", "search", "height"};

    /** Amount-prompt steps; -2 and 2 stand for minus and plus one stack. */
    private static final int[] STEP_KINDS = {-2, -10, -1, 1, 10, 2};

    /** Craft-panel amount steppers. */
    private static final int[] CRAFT_STEPS = {1, 10, Integer.MAX_VALUE};

    /** Set when the order grid is requested while this screen is not open yet. */
    private static boolean orderRequested;

    /**
     * If this screen is already showing, the order grid opens at once. Otherwise the static flag
     * is set, and the next init consumes it.
     */
    public static void requestOrderGrid() {
        if (Minecraft.getInstance().screen instanceof StorageTerminalScreen screen) {
            screen.openOrder();
        } else {
            orderRequested = true;
        }
    }

    /** Which dialog or popup is open. */
    private enum Dialog { NONE, REQUEST, RULE, CRAFT, ORDER }

    /**
     * Placeholder layout with four rows. init replaces it with one sized from the height setting
     * and the window height.
     */
    private TerminalLayout.Storage.Layout layout = TerminalLayout.Storage.layout(4);
    private EditBox search;
    private String searchText = "";
    /**
     * Last text passed to or from the search bridge, in either direction. Comparing against it
     * stops a value read from the bridge from being written straight back. It is null before the
     * first exchange.
     */
    private String lastSynced = null;
    /**
     * Cache of the filtered and sorted cells. cells() refreshes it with the current query and
     * settings.
     */
    private final TerminalCells cells = new TerminalCells();
    /**
     * Index of the first visible grid row. cells() and mouseScrolled clamp it to the range 0 to
     * maxScrollRow().
     */
    private int scrollRow;
    private final List<IconButton> sideButtons = new ArrayList<>();

    /**
     * Drives every visibility decision in applyDialog and every routing decision in the input
     * handlers.
     */
    private Dialog dialog = Dialog.NONE;
    private IconButton craftButton;

    /**
     * One-item copy of the item under the request, rule or direct craft dialog. It is EMPTY for
     * the order flow and when no dialog is open.
     */
    private ItemStack subject = ItemStack.EMPTY;
    /**
     * Stored count of the subject, taken from the clicked cell. A requested amount above it needs
     * a craft preview.
     */
    private long subjectCount;
    private boolean subjectCraftable;
    private EditBox amount;
    private EditBox maximum;
    /**
     * Amount of the last preview ask. The value -1 means nothing has been asked, so any real
     * amount differs from it and triggers a new ask.
     */
    private int askedAmount = -1;
    /**
     * Copies of the order grid cells at the time of the last order ask. Used to detect that the
     * grid changed since then.
     */
    private List<ItemStack> askedGrid = List.of();
    /**
     * Copy of the order grid's matched result. followResult updates it only while the grid itself
     * is shown, so the amount panel keeps the item that was chosen at Next.
     */
    private ItemStack lastResult = ItemStack.EMPTY;
    /** The craft panel was reached from the order grid, so Back reopens the grid. */
    private boolean fromOrder;
    private NumberStepper craftAmount;
    private final List<ItemListView> craftLists = new ArrayList<>();
    private IconButton saveButton;
    private Button backButton;
    private Button clearButton;
    private Button nextButton;
    private Button startButton;
    /** Order-grid cells already clicked during a drag, so a sweep touches each once. */
    private final Set<Integer> draggedCells = new HashSet<>();
    /** Swallows the release of a press the screen handled itself, so the menu never sees it. */
    private boolean swallowRelease;
    /** Reason key currently shown on the Next button's tooltip ({@code null} when it works). */
    private String nextReason;
    /**
     * Reason key currently shown on the Start button's tooltip, handled the same way as
     * nextReason.
     */
    private String startReason;
    private final List<Button> stepButtons = new ArrayList<>();
    private Button confirmButton;
    private Button ruleButton;
    private Button removeRuleButton;
    private Button cancelButton;

    /**
     * The panel is 190 by 242 pixels. The 242 appears again in hasClickedOutside.
     */
    public StorageTerminalScreen(StorageTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 190, 242);
    }

    /**
     * Read fresh on every call, so a setting changed elsewhere is never shadowed by a stale local
     * copy.
     */
    private TerminalSettings settings() {
        return ClientTerminalSettings.get();
    }

    /** Stores a changed setting and refreshes the side button tooltips. */
    private void update(TerminalSettings changed) {
        ClientTerminalSettings.set(changed);
        refreshSideButtons();
    }

    private TerminalLayout.Rect dialogRect() {
        return layout.dialog();
    }

    /**
     * Absolute screen x of the dialog rectangle. Widgets are placed with it in init, so leftPos
     * and layout must already be set when it is called.
     */
    private int dx() {
        return leftPos + dialogRect().x();
    }

    private int dy() {
        return topPos + dialogRect().y();
    }

    /**
     * Every area drawn outside the plain panel: the side buttons, the craft
     * button and the part reaching above the panel.
     */
    public List<Rect2i> extraAreas() {
        // The list holds the 22-pixel side button strip, the craft button, and the band above
        // topPos when the layout reaches above it.
        List<Rect2i> areas = new ArrayList<>();
        int top = topPos + layout.top();
        areas.add(new Rect2i(leftPos - 22, top, 22, layout.height()));
        TerminalLayout.Rect craft = layout.craft();
        areas.add(new Rect2i(leftPos + craft.x(), topPos + craft.y(), craft.w(), craft.h()));
        // A negative top means the panel starts above topPos. For example, top = -20 adds a
        // 20-pixel band across the panel width.
        if (layout.top() < 0) {
            areas.add(new Rect2i(leftPos, top, imageWidth, -layout.top()));
        }
        return areas;
    }

    @Override
    protected void init() {
        // The layout must be chosen before super.init, because every widget placed later reads its
        // rectangles. The row count comes from the height setting and the window height.
        layout = TerminalLayout.Storage.layout(TerminalLayout.Storage.rowsFor(settings().height(), height));
        super.init();
        // Centre vertically on the layout's own height.
        topPos = (height - layout.height()) / 2 - layout.top();
        // Runs on every init, including a rebuild. removed() closes the stock view again when the
        // menu goes away.
        ClientStock.open(menu.terminal().getBlockPos());
        titleLabelX = layout.title().x();
        titleLabelY = layout.title().y();
        inventoryLabelX = TerminalLayout.Storage.INVENTORY_LABEL.x();
        inventoryLabelY = TerminalLayout.Storage.INVENTORY_LABEL.y();
        // Order matters here. applyDialog touches the search box, the side buttons, the craft
        // button and every dialog widget, so all of them must exist before it runs.
        initSearch();
        initSideButtons();
        initCraftButton();
        initDialog();
        applyDialog();
        // Consumes an order grid request made before this screen was open.
        if (orderRequested) {
            orderRequested = false;
            openOrder();
        }
    }

    private void initSearch() {
        TerminalLayout.Rect searchRect = layout.search();
        search = new EditBox(font, leftPos + searchRect.x(), topPos + searchRect.y(), searchRect.w(), searchRect.h(),
                Component.translatable("gui.servus_shuttles.search"));
        search.setMaxLength(50);
        search.setHint(Component.translatable("gui.servus_shuttles.search"));
        search.setValue(searchText);
        // The old text is restored before the responder is attached. Restoring it therefore does
        // not run searchChanged, which would reset the scroll and write to the bridge.
        search.setResponder(this::searchChanged);
        addRenderableWidget(search);
        setInitialFocus(search);
    }

    private void initSideButtons() {
        // Cleared because rebuildWidgets runs init again, and the old buttons would otherwise pile
        // up.
        sideButtons.clear();
        List<TerminalLayout.Rect> side = layout.side();
        // Each icon supplier reads the current setting at draw time, so a button's face follows
        // its setting without a rebuild. The icon name is the prefix plus the lowercased constant
        // name.
        sideButtons.add(sideButton(side.get(0), () -> icon("sort_", settings().sort()),
                button -> update(settings().withSort(TerminalSettings.next(settings().sort())))));
        sideButtons.add(sideButton(side.get(1), () -> icon("dir_", settings().direction()),
                button -> update(settings().withDirection(TerminalSettings.next(settings().direction())))));
        sideButtons.add(sideButton(side.get(2), () -> icon("view_", settings().view()),
                button -> {
                    update(settings().withView(TerminalSettings.next(settings().view())));
                    // A different view gives a different cell list, so scrolling restarts at the
                    // top.
                    scrollRow = 0;
                }));
        // The face uses searchMode(), so it shows NORMAL whenever the bridge is unavailable.
        sideButtons.add(sideButton(side.get(3), () -> icon("search_", searchMode()),
                button -> update(settings().withSearch(nextSearchMode()))));
        sideButtons.add(sideButton(side.get(4), () -> icon("height_", settings().height()),
                button -> {
                    update(settings().withHeight(TerminalSettings.next(settings().height())));
                    // The height step rebuilds the screen; keep what was typed.
                    searchText = search.getValue();
                    // rebuildWidgets runs init again, which derives a new row count from the
                    // changed height setting.
                    rebuildWidgets();
                }));
        // The side buttons are added in the same order as SETTING_KINDS and the values array in
        // refreshSideButtons. The two must stay aligned.
        refreshSideButtons();
    }

    private void initCraftButton() {
        TerminalLayout.Rect craftRect = layout.craft();
        // Created through sideButton so it is registered as a widget. containerTick and
        // applyDialog control its visibility.
        craftButton = sideButton(craftRect, () -> "craft", button -> openOrder());
        craftButton.setTooltip(Tooltip.create(Component.translatable("gui.servus_shuttles.terminal.craft_button_hint")));
    }

    private void initDialog() {
        // The amount field sits 40 pixels into the dialog. Every edit runs amountChanged, which
        // may cap the value and ask for a preview.
        amount = numberField(40, "gui.servus_shuttles.terminal.amount");
        amount.setResponder(text -> amountChanged());
        maximum = numberField(120, "gui.servus_shuttles.terminal.rule_max");
        stepButtons.clear();
        // Six buttons of 26 pixels placed 28 pixels apart on the row 36 pixels down. Each one
        // calls step with its STEP_KINDS entry, and applyDialog writes their labels.
        for (int i = 0; i < STEP_KINDS.length; i++) {
            int kind = STEP_KINDS[i];
            stepButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> step(kind))
                    .bounds(dx() + 4 + i * 28, dy() + 36, 26, 14).build()));
        }
        // The bottom button row is 17 pixels above the dialog's lower edge, and its buttons are 14
        // pixels high.
        int bottom = dy() + dialogRect().h() - 17;
        removeRuleButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.terminal.rule_remove"),
                        button -> removeRule())
                .bounds(dx() + 4, bottom, 46, 14).build());
        ruleButton = addRenderableWidget(Button.builder(Component.empty(), button -> toggleRule())
                .bounds(dx() + 52, bottom, 38, 14).build());
        confirmButton = addRenderableWidget(Button.builder(Component.empty(), button -> confirm())
                .bounds(dx() + 92, bottom, 40, 14).build());
        cancelButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.terminal.cancel"),
                        button -> closeDialog())
                .bounds(dx() + 134, bottom, 36, 14).build());
        // The craft panel widgets are built here, so they exist before init calls applyDialog.
        initCraftPanel();
    }

    /** Panel widgets and their fixed labels; visibility is set in {@link #applyDialog}. */
    private void initCraftPanel() {
        TerminalLayout.Rect save = TerminalLayout.Storage.ORDER_SAVE;
        saveButton = addRenderableWidget(new IconButton(leftPos + save.x(), topPos + save.y(), save.w(), save.h(),
                () -> "save_pattern", button -> savePattern()));
        saveButton.setTooltip(Tooltip.create(Component.translatable("gui.servus_shuttles.terminal.order_save")));
        TerminalLayout.Rect order = TerminalLayout.Storage.ORDER_BUTTONS;
        TerminalLayout.Rect row = TerminalLayout.Storage.CRAFT_BUTTONS;
        // The back button starts with an empty label. applyDialog sets its text and moves it
        // between the order row and the craft row.
        backButton = addRenderableWidget(Button.builder(Component.empty(), button -> back())
                .bounds(leftPos + row.x(), topPos + row.y(), 50, row.h()).build());
        // Centred on the order row: a 50-pixel button offset by (w - 50) / 2.
        clearButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.terminal.order_clear"), button -> clearGrid())
                .bounds(leftPos + order.x() + (order.w() - 50) / 2, topPos + order.y(), 50, order.h()).build());
        // Right-aligned on the order row, 60 pixels wide.
        nextButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.terminal.order_next"), button -> openOrderAmount())
                .bounds(leftPos + order.right() - 60, topPos + order.y(), 60, order.h()).build());
        startButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.terminal.craft_start"), button -> start())
                .bounds(leftPos + row.right() - 60, topPos + row.y(), 60, row.h()).build());
        // The rebuilt buttons carry no tooltip, so the stored reasons restart at null to match.
        // greyOut compares against these values.
        nextReason = null;
        startReason = null;
        // The old stepper value survives a rebuild, such as the height button. On the very first
        // init there is no stepper, so it starts at 1.
        int kept = craftAmount == null ? 1 : craftAmount.value();
        // The amount range is 1 to 99999. The stack-size supplier uses the crafted item's maximum
        // stack, or 64 when there is none. Every change asks for a preview.
        craftAmount = new NumberStepper(font, Component.translatable("gui.servus_shuttles.terminal.amount"),
                1, 99999, () -> craftItem().isEmpty() ? 64 : craftItem().getMaxStackSize(),
                value -> askPreview(), CRAFT_STEPS);
        craftAmount.widgets().forEach(this::addRenderableWidget);
        craftAmount.place(leftPos + TerminalLayout.Storage.CRAFT_STEPPER.x(),
                topPos + TerminalLayout.Storage.CRAFT_STEPPER.y());
        craftAmount.setValue(kept);
        craftLists.clear();
        TerminalLayout.Rect lists = TerminalLayout.Storage.CRAFT_LISTS;
        // One ItemListView per CRAFT_LISTS title. Each is 72 pixels wide, with its x taken from
        // craftListX(i).
        for (int i = 0; i < CRAFT_LISTS.length; i++) {
            ItemListView list = new ItemListView(
                    Component.translatable("gui.servus_shuttles.terminal." + CRAFT_LISTS[i]));
            list.setArea(leftPos + TerminalLayout.Storage.craftListX(i), topPos + lists.y(), 72, lists.h());
            craftLists.add(list);
        }
    }

    /**
     * A 50 by 12 field on the dialog's row 20 pixels down. It takes up to five digits, so a
     * non-empty value always parses within 0 to 99999.
     */
    private EditBox numberField(int x, String key) {
        EditBox field = new EditBox(font, dx() + x, dy() + 20, 50, 12, Component.translatable(key));
        field.setMaxLength(5);
        // An empty text is allowed. parsed then falls back to the caller's default.
        field.setFilter(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        return addRenderableWidget(field);
    }

    // ------------------------------------------------------- order grid

    /** Opens the order grid popup when the terminal offers one. */
    public void openOrder() {
        // Does nothing when ClientStock reports that this terminal has no order grid.
        if (!ClientStock.orderGrid()) {
            return;
        }
        // The subject is cleared so step labels and craftItem do not carry over from an earlier
        // dialog. lastResult is emptied so that followResult picks up the grid's result on the
        // next tick.
        subject = ItemStack.EMPTY;
        dialog = Dialog.ORDER;
        fromOrder = false;
        lastResult = ItemStack.EMPTY;
        showOrderGrid();
    }

    private void showOrderGrid() {
        // Resetting both ask markers guarantees that the askPreview below sends a fresh ORDER ask.
        ClientStock.clearPreview();
        askedAmount = -1;
        askedGrid = List.of();
        applyDialog();
        askPreview();
    }

    /** Moves from the order grid to the amount panel for the grid's result. */
    private void openOrderAmount() {
        // Next does nothing unless the grid currently matches a recipe.
        if (dialog != Dialog.ORDER || lastResult.isEmpty()) {
            return;
        }
        dialog = Dialog.CRAFT;
        fromOrder = true;
        showAmountPanel();
    }

    /**
     * Back returns to the grid only from a panel that was reached through the grid. In every other
     * case it acts as cancel.
     */
    private void back() {
        if (dialog == Dialog.CRAFT && fromOrder) {
            dialog = Dialog.ORDER;
            fromOrder = false;
            showOrderGrid();
        } else {
            cancel();
        }
    }

    private void cancel() {
        // Leaving the order flow also empties the grid, by sending GridFillPayload.CLEAR to the
        // server.
        if (orderFlow()) {
            clearGrid();
        }
        closeDialog();
    }

    private boolean orderFlow() {
        // The && binds tighter than ||, so this reads: the order grid is open, or the craft panel
        // is open and was reached from it.
        return dialog == Dialog.ORDER || dialog == Dialog.CRAFT && fromOrder;
    }

    private boolean popupOpen() {
        return dialog == Dialog.ORDER || dialog == Dialog.CRAFT;
    }

    private TerminalLayout.Rect popupRect() {
        return dialog == Dialog.ORDER ? TerminalLayout.Storage.ORDER_POPUP : TerminalLayout.Storage.CRAFT_POPUP;
    }

    private void clearGrid() {
        ClientPacketDistributor.sendToServer(GridFillPayload.CLEAR);
    }

    /** Shows the craft amount panel and asks for a fresh preview. */
    private void showAmountPanel() {
        // Starts the panel from one item, with both lists scrolled to the top and the stepper
        // field focused. The ask markers are reset so a preview for the new item is sent.
        ClientStock.clearPreview();
        askedAmount = -1;
        askedGrid = List.of();
        craftAmount.setValue(1);
        craftLists.forEach(ItemListView::scrollToTop);
        applyDialog();
        focus(craftAmount.field());
        askPreview();
    }

    /** The item the amount panel crafts: the order grid's result or the clicked item. */
    private ItemStack craftItem() {
        return fromOrder ? lastResult : subject;
    }

    private void savePattern() {
        // Forgetting the asked grid makes askOrderPreview send again, unless the grid is empty,
        // because an empty list only equals an empty grid.
        ClientPacketDistributor.sendToServer(OrderSavePayload.INSTANCE);
        // Forget the asked grid so a fresh preview is requested.
        askedGrid = List.of();
        askPreview();
    }

    /** The grid's crafting result, matched locally. */
    private ItemStack orderResult() {
        // Before init, minecraft is null. Without a level no recipe can be matched, so the result
        // is EMPTY.
        Level level = minecraft == null ? null : minecraft.level;
        if (level == null) {
            return ItemStack.EMPTY;
        }
        // Matches the grid cells against recipes on the client, and turns the matched recipe into
        // its display result.
        return CraftingGrid.match(level, menu.gridCells())
                .map(holder -> ServusRecipes.displayResult(level, holder.value()))
                .orElse(ItemStack.EMPTY);
    }

    // --------------------------------------------------------- buttons

    private IconButton sideButton(TerminalLayout.Rect rect, Supplier<String> icon, Button.OnPress press) {
        // Layout rectangles are relative to the panel, so they are shifted by leftPos and topPos
        // into screen coordinates.
        return addRenderableWidget(new IconButton(leftPos + rect.x(), topPos + rect.y(), rect.w(), rect.h(), icon, press));
    }

    private static String icon(String prefix, Enum<?> value) {
        return prefix + value.name().toLowerCase(Locale.ROOT);
    }

    /** The next search mode; without JEI it stays NORMAL. */
    private TerminalSettings.SearchMode nextSearchMode() {
        // The mode only advances when JeiSearchBridge is available. Otherwise cycling keeps it at
        // NORMAL.
        if (!JeiSearchBridge.available()) {
            return TerminalSettings.SearchMode.NORMAL;
        }
        return TerminalSettings.next(settings().search());
    }

    private TerminalSettings.SearchMode searchMode() {
        return JeiSearchBridge.available() ? settings().search() : TerminalSettings.SearchMode.NORMAL;
    }

    private void refreshSideButtons() {
        // Index i here must be the setting shown by sideButtons.get(i) and named by
        // SETTING_KINDS[i].
        Enum<?>[] values = {settings().sort(), settings().direction(), settings().view(),
                searchMode(), settings().height()};
        for (int i = 0; i < sideButtons.size(); i++) {
            // The setting key gets the lowercased constant appended to form the value key. That
            // value is then passed as the argument of the outer setting tooltip.
            String key = "gui.servus_shuttles.terminal.setting." + SETTING_KINDS[i];
            Component value = Component.translatable(key + "." + values[i].name().toLowerCase(Locale.ROOT));
            sideButtons.get(i).setTooltip(Tooltip.create(Component.translatable(key, value)));
        }
    }

    // ------------------------------------------------------ search / JEI

    private void searchChanged(String text) {
        // Every edit returns to the first row. Text is pushed to the bridge only in a bridge mode,
        // and only when it is not the value just exchanged, so a value read from the bridge is not
        // echoed back.
        scrollRow = 0;
        searchText = text;
        if (searchMode() != TerminalSettings.SearchMode.NORMAL && !text.equals(lastSynced)) {
            lastSynced = text;
            JeiSearchBridge.write(text);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // In two-way mode the bridge text is polled each tick. Null, already-synced or identical
        // text is ignored.
        if (searchMode() == TerminalSettings.SearchMode.JEI_TWO_WAY && search != null) {
            String jei = JeiSearchBridge.read();
            if (jei != null && !jei.equals(lastSynced) && !jei.equals(search.getValue())) {
                lastSynced = jei;
                // setValue runs searchChanged, but lastSynced already equals this text, so it is
                // not written back.
                search.setValue(jei);
            }
        }
        // Same condition as orderFlow(). The grid flow is re-checked every tick.
        if (dialog == Dialog.ORDER || dialog == Dialog.CRAFT && fromOrder) {
            // If the terminal stops offering an order grid, the grid or panel closes.
            if (!ClientStock.orderGrid()) {
                closeDialog();
            } else {
                // Asked every tick. askOrderPreview only sends when the amount or the cells differ
                // from the last ask.
                followResult();
                askPreview();
            }
        }
        if (craftAmount != null) {
            craftAmount.tick();
        }
        if (craftButton != null) {
            // Refreshed each tick because order grid availability can change while no dialog event
            // runs.
            craftButton.visible = !dialogOpen() && ClientStock.orderGrid();
        }
    }

    /** Tracks the order grid's result and refreshes the dialog when it changes. */
    private void followResult() {
        ItemStack result = orderResult();
        // Only while the grid itself is shown. In the panel, lastResult stays fixed at the item
        // chosen with Next.
        if (dialog == Dialog.ORDER && !ItemStack.matches(result, lastResult)) {
            // A copy is kept so that later changes to the matched result cannot alter the stored
            // one.
            lastResult = result.copy();
            applyDialog();
        }
    }

    private boolean dialogOpen() {
        return dialog != Dialog.NONE;
    }

    private boolean insideDialog(double mouseX, double mouseY) {
        // Converts to panel-relative coordinates before testing the dialog rectangle.
        return dialogOpen() && dialogRect().contains((int) mouseX - leftPos, (int) mouseY - topPos);
    }

    // ----------------------------------------------------- request/rule

    private void openRequest(TerminalCells.Cell cell) {
        // The dialog is set to REQUEST before the amount is filled in. Otherwise amountChanged,
        // triggered by setValue, would not apply the request cap or ask for a preview.
        subject = cell.stack().copyWithCount(1);
        subjectCount = cell.count();
        subjectCraftable = cell.craftable();
        dialog = Dialog.REQUEST;
        ClientStock.clearPreview();
        askedAmount = -1;
        // RequestSplit decides the pre-filled amount from the stack size, the stored count and
        // craftability. setValue then runs amountChanged for it.
        amount.setValue(Integer.toString(RequestSplit.prefill(subject.getMaxStackSize(), subjectCount,
                subjectCraftable)));
        applyDialog();
        focusAmount();
    }

    private void openCraft(ItemStack stack) {
        subject = stack.copyWithCount(1);
        dialog = Dialog.CRAFT;
        fromOrder = false;
        showAmountPanel();
    }

    /** Focus helpers: the given field takes keyboard focus from the search box. */
    private void focusAmount() {
        focus(amount);
    }

    private void focus(EditBox field) {
        // The screen's focus, the field's own flag, and the search box's flag are all set, so
        // keystrokes go to this field alone.
        setFocused(field);
        field.setFocused(true);
        search.setFocused(false);
    }

    private void toggleRule() {
        // Switching back to a request refills the amount with the request default. Switching to a
        // rule loads the existing rule, or defaults to a minimum of 0 and a maximum of one stack.
        if (dialog == Dialog.RULE) {
            dialog = Dialog.REQUEST;
            amount.setValue(Integer.toString(RequestSplit.prefill(subject.getMaxStackSize(), subjectCount, subjectCraftable)));
        } else {
            dialog = Dialog.RULE;
            RuleRow rule = ClientStock.ruleFor(subject);
            // In RULE, amountChanged only calls askPreview, and its switch has no RULE case, so no
            // preview is sent.
            amount.setValue(rule == null ? "0" : Integer.toString(rule.min()));
            maximum.setValue(rule == null ? Integer.toString(subject.getMaxStackSize()) : Integer.toString(rule.max()));
        }
        applyDialog();
    }

    /**
     * The one place that maps the dialog state to widget visibility, labels and button rows. It
     * must run after every change to dialog, subject or fromOrder.
     */
    private void applyDialog() {
        boolean open = dialogOpen();
        boolean order = dialog == Dialog.ORDER;
        boolean panel = dialog == Dialog.CRAFT;
        boolean prompt = dialog == Dialog.REQUEST || dialog == Dialog.RULE;
        // menu.setOrderOpen is told whether the order grid is the open dialog.
        menu.setOrderOpen(order);
        craftButton.visible = !open && ClientStock.orderGrid();
        search.visible = !open;
        sideButtons.forEach(side -> side.visible = !open);
        amount.visible = prompt;
        maximum.visible = dialog == Dialog.RULE;
        // The outer steps move by one stack of the subject.
        int stack = subject.isEmpty() ? 64 : subject.getMaxStackSize();
        // For example, a subject with a stack size of 16 labels the outer buttons "-16" and "+16".
        String[] labels = {"-" + stack, "-10", "-1", "+1", "+10", "+" + stack};
        for (int i = 0; i < stepButtons.size(); i++) {
            Button button = stepButtons.get(i);
            button.visible = dialog == Dialog.REQUEST;
            button.setMessage(Component.literal(labels[i]));
        }
        confirmButton.visible = prompt;
        // Re-enabled here. renderRequestSplit then sets it each frame while a request is open.
        confirmButton.active = true;
        confirmButton.setMessage(Component.translatable(dialog == Dialog.RULE
                ? "gui.servus_shuttles.terminal.rule_save"
                : "gui.servus_shuttles.terminal.request"));
        ruleButton.visible = prompt;
        ruleButton.setMessage(Component.translatable(dialog == Dialog.RULE
                ? "gui.servus_shuttles.terminal.request"
                : "gui.servus_shuttles.terminal.rule"));
        removeRuleButton.visible = dialog == Dialog.RULE;
        cancelButton.visible = prompt;
        craftAmount.setVisible(panel);
        saveButton.visible = false;   // refreshed per frame where the result is known
        backButton.visible = order || panel;
        // The grid and the panel place their Back or Cancel button on different rows, so it is
        // repositioned each time.
        TerminalLayout.Rect backRow = order ? TerminalLayout.Storage.ORDER_BUTTONS
                : TerminalLayout.Storage.CRAFT_BUTTONS;
        backButton.setPosition(leftPos + backRow.x(), topPos + backRow.y());
        clearButton.visible = order;
        // The label reads Back only in a panel that was reached from the grid, where back()
        // returns to it. Elsewhere it reads Cancel.
        backButton.setMessage(Component.translatable(panel && fromOrder
                ? "gui.servus_shuttles.terminal.back" : "gui.servus_shuttles.terminal.cancel"));
        nextButton.visible = order;
        startButton.visible = panel;
    }

    /** Every dialog widget, for click routing and rendering. */
    private List<AbstractWidget> dialogWidgets() {
        // The list order is the click priority: mouseClicked gives each click to the first visible
        // widget that accepts it.
        List<AbstractWidget> widgets = new ArrayList<>(List.of(amount, maximum, removeRuleButton, ruleButton,
                confirmButton, cancelButton, saveButton, backButton, clearButton, nextButton, startButton));
        widgets.addAll(stepButtons);
        widgets.addAll(craftAmount.widgets());
        return widgets;
    }

    private void closeDialog() {
        // The dialog fields lose focus so keys stop reaching them. The preview is cleared, and
        // applyDialog brings back the grid widgets.
        dialog = Dialog.NONE;
        fromOrder = false;
        subject = ItemStack.EMPTY;
        amount.setFocused(false);
        maximum.setFocused(false);
        craftAmount.field().setFocused(false);
        ClientStock.clearPreview();
        applyDialog();
    }

    /**
     * Returns the fallback for empty or unparsable text. With the digit-only field of at most five
     * characters, only empty text reaches it.
     */
    private static int parsed(EditBox field, int fallback) {
        try {
            return Integer.parseInt(field.getValue().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The typed amount; empty or unreadable text reads as zero. */
    private int enteredAmount() {
        return Math.max(0, parsed(amount, 0));
    }

    /**
     * Kinds -2 and 2 move by one stack through AmountSteps. Every other kind is added as a plain
     * number. setValue then runs amountChanged, which applies the request cap.
     */
    private void step(int kind) {
        int stack = subject.isEmpty() ? 64 : subject.getMaxStackSize();
        int next = switch (kind) {
            case -2 -> AmountSteps.minusStack(enteredAmount(), stack);
            case 2 -> AmountSteps.plusStack(enteredAmount(), stack);
            default -> AmountSteps.add(enteredAmount(), kind);
        };
        amount.setValue(Integer.toString(next));
    }

    /** Keeps the amount at the request-split cap and asks the server for a fresh craft split. */
    private void amountChanged() {
        // Setting the capped value runs this method again. That second pass is within the cap and
        // asks for the preview, so the return here avoids a second ask. For example, with a cap of
        // 100, typing 150 sets "100", which then asks for 100.
        if (dialog == Dialog.REQUEST) {
            int cap = RequestSplit.cap(subjectCount, subjectCraftable);
            if (enteredAmount() > cap) {
                amount.setValue(Integer.toString(cap));
                return;
            }
        }
        askPreview();
    }

    /** Asks the server for a preview when the amount or the grid changed since the last ask. */
    private void askPreview() {
        switch (dialog) {
            case REQUEST -> {
                int wanted = enteredAmount();
                // A request is asked about only when it goes beyond the stock, since below that
                // nothing needs crafting, and only when the amount differs from the last ask.
                if (!subject.isEmpty() && wanted > subjectCount && wanted != askedAmount) {
                    askedAmount = wanted;
                    ClientPacketDistributor.sendToServer(new CraftPreviewRequestPayload(
                            subject, wanted, CraftPreviewRequestPayload.Mode.REQUEST));
                }
            }
            case CRAFT -> {
                int wanted = craftAmount.value();
                // A panel reached from the grid asks with the grid contents rather than with a
                // subject.
                if (fromOrder) {
                    askOrderPreview(wanted);
                } else if (!subject.isEmpty() && wanted != askedAmount) {
                    askedAmount = wanted;
                    ClientPacketDistributor.sendToServer(new CraftPreviewRequestPayload(
                            subject, wanted, CraftPreviewRequestPayload.Mode.CRAFT));
                }
            }
            // In the grid, the preview covers one craft of the matched result.
            case ORDER -> askOrderPreview(previewAmount());
            case NONE -> {
            }
        }
    }

    /** Asks for an order preview when the amount or the grid cells changed. */
    private void askOrderPreview(int wanted) {
        // An ask is skipped when both the amount and each cell's item and components equal the
        // last ask. Otherwise copies of the cells are stored and an ORDER ask is sent with an
        // empty item.
        List<ItemStack> cells = menu.gridCells();
        if (wanted == askedAmount && sameCells(cells, askedGrid)) {
            return;
        }
        askedAmount = wanted;
        askedGrid = cells.stream().map(ItemStack::copy).toList();
        ClientPacketDistributor.sendToServer(new CraftPreviewRequestPayload(
                ItemStack.EMPTY, wanted, CraftPreviewRequestPayload.Mode.ORDER));
    }

    /**
     * Must return the same amount that askPreview asked for, because currentPreview compares
     * against it. In ORDER, a recipe result of 4 asks for 4, and no result asks for 1.
     */
    private int previewAmount() {
        return switch (dialog) {
            case CRAFT -> craftAmount.value();
            case ORDER -> lastResult.isEmpty() ? 1 : lastResult.getCount();
            default -> enteredAmount();
        };
    }

    /**
     * Compares item and components cell by cell and ignores counts. Changing a stack's size alone
     * therefore does not count as a change.
     */
    private static boolean sameCells(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!ItemStack.isSameItemSameComponents(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The freshest preview answering the current dialog, or {@code null} while it is in flight. */
    private CraftPreviewPayload currentPreview() {
        // An answer is treated as stale when its amount, its item, or (in the order flow) the grid
        // differs from what is shown now. Callers then wait, which keeps Confirm and Start from
        // acting on an outdated split.
        CraftPreviewPayload preview = ClientStock.preview();
        boolean order = dialog == Dialog.ORDER || dialog == Dialog.CRAFT && fromOrder;
        ItemStack item = order ? lastResult : subject;
        if (preview == null || preview.amount() != previewAmount()
                || !ItemStack.isSameItemSameComponents(preview.item(), item)
                || order && !sameCells(menu.gridCells(), askedGrid)) {
            return null;
        }
        return preview;
    }

    /**
     * Reached from the Confirm button and from Enter. The CRAFT and ORDER cases return early, so
     * their dialogs stay open unless start or openOrderAmount changes them.
     */
    private void confirm() {
        int wanted = enteredAmount();
        switch (dialog) {
            case REQUEST -> {
                // Beyond the stock, only request when the preview says the rest can be crafted.
                if (wanted > subjectCount) {
                    CraftPreviewPayload preview = currentPreview();
                    if (preview == null || !preview.requestable()) {
                        return;
                    }
                }
                // An amount of zero closes the prompt without sending anything.
                if (wanted > 0) {
                    ClientPacketDistributor.sendToServer(new RequestItemPayload(subject, wanted));
                }
            }
            // The maximum is at least the minimum, and an empty maximum field falls back to it.
            // For example, a minimum of 64 with a maximum of 10 saves 64/64.
            case RULE -> ClientPacketDistributor.sendToServer(
                    new SetStockRulePayload(subject, wanted, Math.max(wanted, parsed(maximum, wanted))));
            case CRAFT -> {
                // start closes the dialog itself, and only on success. A refused start therefore
                // leaves the panel open.
                start();
                return;
            }
            case ORDER -> {
                openOrderAmount();
                return;
            }
            case NONE -> {
            }
        }
        closeDialog();
    }

    private void start() {
        // Requires a fresh preview that reports startable. The payload chosen depends on whether
        // the panel came from the grid.
        CraftPreviewPayload preview = currentPreview();
        if (preview == null || !preview.startable()) {
            return;
        }
        int wanted = craftAmount.value();
        if (fromOrder) {
            ClientPacketDistributor.sendToServer(new OrderStartPayload(wanted));
        } else {
            ClientPacketDistributor.sendToServer(new CraftStartPayload(subject, wanted));
        }
        closeDialog();
    }

    private void removeRule() {
        if (!subject.isEmpty()) {
            // Sends -1 for both bounds for the subject, then closes either way.
            ClientPacketDistributor.sendToServer(new SetStockRulePayload(subject, -1, -1));
        }
        closeDialog();
    }

    // ---------------------------------------------------------- scrolling

    private List<TerminalCells.Cell> cells() {
        // The query is lowercased and trimmed. When refresh reports a change, the scroll is
        // clamped so a shorter list cannot leave blank pages.
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        if (cells.refresh(query, settings())) {
            scrollRow = Math.min(scrollRow, maxScrollRow());
        }
        return cells.list();
    }

    private int maxScrollRow() {
        // The number of rows needed minus the number of visible rows. For example, 40 cells in 4
        // rows needs ceil(40/9) = 5 rows, so the maximum scroll row is 1.
        return Math.max(0, (cells.list().size() + COLUMNS - 1) / COLUMNS - layout.rows());
    }

    /**
     * Returns -1 outside the grid or while a dialog is open. The index can go past the list end,
     * and callers check it. For example, offsets x = 40 and y = 20 with scrollRow 3 give (1 + 3) *
     * 9 + 2 = 38.
     */
    private int cellAt(double mouseX, double mouseY) {
        int x = (int) mouseX - leftPos;
        int y = (int) mouseY - topPos;
        TerminalLayout.Rect grid = layout.grid();
        if (!grid.contains(x, y) || dialogOpen()) {
            return -1;
        }
        return ((y - grid.y()) / CELL + scrollRow) * COLUMNS + (x - grid.x()) / CELL;
    }

    private Optional<TerminalCells.Cell> cellUnder(double mouseX, double mouseY) {
        int index = cellAt(mouseX, mouseY);
        List<TerminalCells.Cell> list = cells();
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    // -------------------------------------------------------- rendering

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn from topPos + layout.top(), so a negative top extends it upward.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        PanelPainter.panel(graphics, leftPos, topPos + layout.top(), imageWidth, layout.height());
        PanelPainter.slots(graphics, leftPos, topPos, layout.grid(), COLUMNS, COLUMNS * layout.rows());
        PanelPainter.inset(graphics, leftPos, topPos, layout.scrollbar());

        // The input always has nine slots. The output uses the menu's own slot count.
        PanelPainter.slots(graphics, leftPos, topPos, TerminalLayout.Storage.INPUT,
                COLUMNS, COLUMNS);
        PanelPainter.slots(graphics, leftPos, topPos, TerminalLayout.Storage.OUTPUT, COLUMNS, menu.outputSlots());
        tag(graphics, TerminalLayout.Storage.INPUT_TAG, true,
                menu.inputOpen() ? 0xFF4C9A5A : 0xFF8B8B8B);
        // A closed input is covered with translucent grey. tagTooltip explains why.
        if (!menu.inputOpen()) {
            TerminalLayout.Rect in = TerminalLayout.Storage.INPUT;
            graphics.fill(leftPos + in.x(), topPos + in.y(), leftPos + in.x() + in.w(),
                    topPos + in.y() + in.h(), 0x808B8B8B);
        }
        tag(graphics, TerminalLayout.Storage.OUTPUT_TAG, false, 0xFF4C7FB0);
        PanelPainter.slots(graphics, leftPos, topPos, TerminalLayout.Storage.INVENTORY, COLUMNS, 27);
        PanelPainter.slots(graphics, leftPos, topPos, TerminalLayout.Storage.HOTBAR, COLUMNS, COLUMNS);
        // Drawn after the inset so the thumb sits on top of it.
        renderScrollThumb(graphics);
    }

    private void renderScrollThumb(GuiGraphicsExtractor graphics) {
        int max = maxScrollRow();
        TerminalLayout.Rect bar = layout.scrollbar();
        // The thumb is 15 pixels tall, and the track is the range its top can travel. For example,
        // a bar 72 pixels high gives a track of 57, so scrollRow 1 of 2 puts the thumb 28 pixels
        // down.
        int track = bar.h() - 15;
        // With nothing to scroll, the thumb stays at the top in the darker colour.
        int thumb = topPos + bar.y() + (max == 0 ? 0 : track * scrollRow / max);
        int thumbX = leftPos + bar.x();
        graphics.fill(thumbX, thumb, thumbX + bar.w(), thumb + 15, max == 0 ? 0xFF9A9A9A : 0xFFE0E0E0);
    }

    /** An arrow marking the input (pointing up) or output (pointing down) slots. */
    private void tag(GuiGraphicsExtractor graphics, TerminalLayout.Rect rect, boolean up, int colour) {
        // A 2-pixel-wide shaft 10 pixels tall. The four rows of the head widen from 2 to 8 pixels,
        // at the top for up and at the bottom for down.
        int cx = leftPos + rect.x() + rect.w() / 2;
        int top = topPos + rect.y() + 4;
        graphics.fill(cx - 1, top, cx + 1, top + 10, colour);
        for (int i = 0; i < 4; i++) {
            int y = up ? top + i : top + 9 - i;
            graphics.fill(cx - 1 - i, y, cx + 1 + i, y + 1, colour);
        }
    }

    /**
     * The lock hint shows over the input tag whenever input is closed. Over the input slots it
     * shows only with an empty hand and no item under the cursor, so item tooltips there still
     * win.
     */
    private Component tagTooltip(int x, int y) {
        if (!menu.inputOpen() && (TerminalLayout.Storage.INPUT_TAG.contains(x, y) || TerminalLayout.Storage.INPUT.contains(x, y)
                        && menu.getCarried().isEmpty() && (hoveredSlot == null || !hoveredSlot.hasItem()))) {
            return Component.translatable("gui.servus_shuttles.terminal.input_locked");
        }
        if (TerminalLayout.Storage.INPUT_TAG.contains(x, y)) {
            return Component.translatable("gui.servus_shuttles.terminal.input_tag");
        }
        if (TerminalLayout.Storage.OUTPUT_TAG.contains(x, y)) {
            return Component.translatable("gui.servus_shuttles.terminal.output_tag");
        }
        return null;
    }

    /** A pixel-art right arrow between the order grid and its result. */
    private static void arrow(GuiGraphicsExtractor graphics, int x, int y) {
        // A 10 by 4 shaft, then five one-pixel columns that shrink from 10 to 2 pixels tall to
        // form the head.
        int colour = 0xFF8B8B8B;
        graphics.fill(x, y + 3, x + 10, y + 7, colour);
        for (int i = 0; i < 5; i++) {
            graphics.fill(x + 10 + i, y + i, x + 11 + i, y + 10 - i, colour);
        }
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContents(graphics, mouseX, mouseY, partialTick);
        // Until the stock has loaded and is online, a centred status replaces the grid. Nothing
        // else is drawn and no tooltip is set.
        if (!ClientStock.loaded() || !ClientStock.online()) {
            Component text = !ClientStock.loaded()
                    ? Component.translatable("gui.servus_shuttles.terminal.loading")
                    : Component.translatable("gui.servus_shuttles.terminal." + ClientStock.reason());
            TerminalLayout.Rect grid = layout.grid();
            graphics.centeredText(font, text,
                    leftPos + grid.x() + grid.w() / 2, topPos + grid.y() + grid.h() / 2 - 4, 0xFFFFFFFF);
            return;
        }
        renderMessage(graphics);
        // An open dialog replaces the grid and all of its tooltips.
        if (dialogOpen()) {
            renderDialog(graphics, mouseX, mouseY);
            return;
        }
        renderGrid(graphics, mouseX, mouseY);
        Optional<TerminalCells.Cell> hovered = cellUnder(mouseX, mouseY);
        Component tag = tagTooltip(mouseX - leftPos, mouseY - topPos);
        // Tooltip priority: the site selector, then a hovered stock cell, then an input or output
        // tag.
        if (siteSelector() && overTitle(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font,
                    font.split(Component.translatable("gui.servus_shuttles.terminal.site_tooltip"), 200),
                    mouseX, mouseY);
        } else if (hovered.isPresent()) {
            graphics.setTooltipForNextFrame(font, cellTooltip(hovered.get()), Optional.empty(), mouseX, mouseY);
        } else if (tag != null) {
            graphics.setTooltipForNextFrame(font, tag, mouseX, mouseY);
        }
    }

    private Component stateText(RequestRow row) {
        // MISSING is the one state whose text takes the missing count as an argument. Every other
        // state maps to its lowercased key.
        return row.state().equals("MISSING")
                ? Component.translatable("gui.servus_shuttles.terminal.state.missing", row.missing())
                : Component.translatable("gui.servus_shuttles.terminal.state." + row.state().toLowerCase(Locale.ROOT));
    }

    private List<Component> requestTooltip(RequestRow row) {
        return List.of(
                row.stack().getHoverName(),
                Component.translatable("gui.servus_shuttles.terminal.request_line", row.delivered(), row.requested()),
                stateText(row),
                Component.translatable("gui.servus_shuttles.terminal.cancel_hint"));
    }

    private List<Component> cellTooltip(TerminalCells.Cell cell) {
        // The item's own tooltip lines come first. Stocked cells add the stored count, any rule,
        // and click hints. Craft-only cells add the craft hint.
        List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), cell.stack()));
        if (cell.stocked()) {
            lines.add(Component.translatable("gui.servus_shuttles.stored", cell.count()));
            RuleRow rule = ClientStock.ruleFor(cell.stack());
            if (rule != null) {
                lines.add(Component.translatable("gui.servus_shuttles.terminal.rule_line",
                        rule.min(), rule.max(),
                        Component.translatable("gui.servus_shuttles.terminal.rule_state." + rule.state())));
            }
            lines.add(Component.translatable("gui.servus_shuttles.terminal.click_hint"));
            if (cell.craftable()) {
                lines.add(Component.translatable("gui.servus_shuttles.terminal.craftable_hint"));
            }
        } else {
            lines.add(Component.translatable("gui.servus_shuttles.terminal.craft_hint"));
        }
        return lines;
    }

    private static int stateColour(String state) {
        // States not listed here fall back to near-white.
        return switch (state) {
            case "SENDING" -> 0xFF40DCC8;
            case "WAITING_ROOM" -> 0xFFFFD040;
            case "PRODUCING" -> 0xFF50D050;
            case "MISSING" -> 0xFFFF5050;
            default -> 0xFFF0F0F0;
        };
    }

    private void renderGrid(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<TerminalCells.Cell> list = cells();
        TerminalLayout.Rect grid = layout.grid();
        // The first list index shown and how many fit. The loop also stops at the end of the list.
        int first = scrollRow * COLUMNS;
        int visible = COLUMNS * layout.rows();
        boolean greyed = greyed();
        for (int i = 0; i < visible && first + i < list.size(); i++) {
            int x = leftPos + grid.x() + i % COLUMNS * CELL;
            int y = topPos + grid.y() + i / COLUMNS * CELL;
            renderCell(graphics, list.get(first + i), x, y, greyed);
        }
        // The highlight covers any visible grid position, including empty slots past the end of
        // the list.
        int hovered = cellAt(mouseX, mouseY);
        if (hovered >= first && hovered < first + visible) {
            int x = leftPos + grid.x() + (hovered - first) % COLUMNS * CELL;
            int y = topPos + grid.y() + (hovered - first) / COLUMNS * CELL;
            graphics.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
        }
    }

    /** Item, grey-out, count or craft label, then the rule and craftable pips. */
    private void renderCell(GuiGraphicsExtractor graphics, TerminalCells.Cell cell, int x, int y, boolean greyed) {
        graphics.item(cell.stack(), x, y);
        if (greyed) {
            graphics.fill(x, y, x + 16, y + 16, 0xA0707070);
        }
        if (cell.stocked()) {
            // Vanilla-style stack count.
            graphics.itemDecorations(font, cell.stack(), x, y, abbreviate(cell.count()));
        } else {
            // Craftable-only cell: no stock counter, a yellow "craft" call-out in
            // the same corner the amount normally occupies.
            smallText(graphics, Component.translatable("gui.servus_shuttles.terminal.craft_cell"),
                    x + 16, y + 11, 0xFFFFE080);
        }
        // A blue pip in the top-left corner marks a stock rule, and an orange pip in the
        // bottom-left marks stock that can also be crafted.
        if (ClientStock.ruleFor(cell.stack()) != null) {
            graphics.fill(x, y, x + 3, y + 3, 0xFF40A0FF);   // a rule is set for this item
        }
        if (cell.stocked() && cell.craftable()) {
            graphics.fill(x, y + 13, x + 3, y + 16, 0xFFFFB040);  // stock + craftable
        }
    }

    /**
     * Only output slots are looked up, as menu indices 0 to outputSlots() - 1, the same range
     * extractSlots uses. Returns null when no pending request targets the slot.
     */
    private RequestRow requestAt(Slot slot) {
        if (slot == null || slot.index >= menu.outputSlots()) {
            return null;
        }
        for (RequestRow row : ClientStock.requests()) {
            if (row.slot() == slot.index) {
                return row;
            }
        }
        return null;
    }

    @Override
    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractSlots(graphics, mouseX, mouseY);
        // Pending requests over their output slot: count, a state square and a progress bar.
        for (RequestRow row : ClientStock.requests()) {
            // Rows whose slot lies outside the output range are skipped.
            if (row.slot() < 0 || row.slot() >= menu.outputSlots()) {
                continue;
            }
            Slot slot = menu.slots.get(row.slot());
            int x = slot.x;
            int y = slot.y;
            // An empty slot shows the requested item as a greyed ghost. A filled slot keeps its
            // real item.
            if (!slot.hasItem()) {
                graphics.fakeItem(row.stack(), x, y);
                graphics.fill(x, y, x + 16, y + 16, 0x908B8B8B); // Slightly transparent fill to indicate it's requested
            }
            smallText(graphics, Component.literal(row.delivered() + "/" + row.requested()), x + 16, y + 1, -1);
            graphics.fill(x, y, x + 4, y + 4, 0xFF202020);
            graphics.fill(x + 1, y + 1, x + 3, y + 3, stateColour(row.state()));
            // A 16-pixel bar scaled by delivered over requested and capped at full. For example, 3
            // of 8 fills 16 * 3 / 8 = 6 pixels. A request of zero leaves the bar empty.
            int filled = row.requested() <= 0 ? 0 : 16 * Math.min(row.delivered(), row.requested()) / row.requested();
            graphics.fill(x, y + 16, x + 16, y + 17, 0xFF202020);
            graphics.fill(x, y + 16, x + filled, y + 17, stateColour(row.state()));
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // While a popup is open, slots above the inventory label sit under the dim, so their
        // tooltips are dropped. Grid slots and the player inventory keep theirs.
        if (popupOpen() && hoveredSlot != null && hoveredSlot.y < TerminalLayout.Storage.INVENTORY_LABEL.y()
                && !menu.isGridSlot(hoveredSlot.index)) {
            return;   // slots behind the popup show no tooltip; the inventory keeps its item tips
        }
        // The request tooltip appears only with an empty hand. While carrying, the normal slot
        // tooltip runs.
        RequestRow row = menu.getCarried().isEmpty() ? requestAt(hoveredSlot) : null;
        if (row != null) {
            graphics.setComponentTooltipForNextFrame(font, requestTooltip(row), mouseX, mouseY);
            return;
        }
        super.extractTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Draws at half scale, so moving left by half the full-scale width makes the text end at
     * `right`. For example, text 20 pixels wide at full scale starts 10 pixels left of it.
     */
    private void smallText(GuiGraphicsExtractor graphics, Component text, int right, int y, int colour) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(right - font.width(text) * 0.5f, y);
        graphics.pose().scale(0.5f, 0.5f);
        graphics.text(font, text, 0, 0, colour, true);
        graphics.pose().popMatrix();
    }

    /** Cells are greyed while the viewed site is not online. */
    private static boolean greyed() {
        // A null state means no remote site is viewed, so the cells stay normal.
        RemoteSite.State state = ClientStock.viewState();
        return state != null && state != RemoteSite.State.ONLINE;
    }

    private void renderMessage(GuiGraphicsExtractor graphics) {
        RemoteSite.State state = ClientStock.viewState();
        // With no server message and a remote view, the view line is shown. It reads no_power when
        // a listed site with the viewed key has trade() false, and in alert colour when unpowered
        // or unreachable.
        if (ClientStock.message().isEmpty() && state != null) {
            boolean unpowered = ClientStock.sites().stream()
                    .anyMatch(row -> row.key().equals(ClientStock.view()) && !row.trade());
            String line = unpowered ? "no_power" : state.name().toLowerCase(Locale.ROOT);
            Component text = Component.translatable("gui.servus_shuttles.terminal.view." + line, ClientStock.viewName());
            messageLine(graphics, text, unpowered || state == RemoteSite.State.UNREACHABLE
                    ? COLOUR_ALERT : COLOUR_TEXT);
            return;
        }
        if (!ClientStock.message().isEmpty()) {
            messageLine(graphics, Component.translatable("gui.servus_shuttles.terminal.message."
                    + ClientStock.message()), COLOUR_ALERT);
        } else if (ClientStock.noPower() && ClientStock.online()) {
            messageLine(graphics, Component.translatable("gui.servus_shuttles.terminal.no_power"), COLOUR_ALERT);
        }
    }

    private void messageLine(GuiGraphicsExtractor graphics, Component text, int colour) {
        // Text is cut to the message area's width instead of wrapping.
        graphics.text(font, font.plainSubstrByWidth(text.getString(),
                        TerminalLayout.Storage.MESSAGE.w()), leftPos + TerminalLayout.Storage.MESSAGE.x(),
                topPos + TerminalLayout.Storage.MESSAGE.y() + 1, colour, false);
    }

    private void renderDialog(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The dim covers the side strip and the panel down to just above the inventory label. The
        // player inventory stays visible and clickable below it.
        if (popupOpen()) {
            TerminalLayout.Rect popup = popupRect();
            int dimTop = topPos + layout.top();
            PopupPanel.draw(graphics, leftPos - 22, dimTop,
                    imageWidth + 22,
                    topPos + TerminalLayout.Storage.INVENTORY_LABEL.y() - 1 - dimTop,
                    leftPos + popup.x(), topPos + popup.y(), popup.w(), popup.h());
            if (dialog == Dialog.ORDER) {
                renderOrder(graphics, mouseX, mouseY);
            } else {
                renderCraftPanel(graphics, mouseX, mouseY);
            }
            return;
        }
        TerminalLayout.Rect area = dialogRect();
        int x = dx();
        int y = dy();
        PanelPainter.bordered(graphics, x, y, area.w(), area.h(), 0xFF373737, 0xFFC6C6C6);
        // The subject's icon and name head the prompt, with the name cut to leave room for the
        // icon.
        graphics.item(subject, x + 4, y + 2);
        graphics.text(font, font.plainSubstrByWidth(subject.getHoverName().getString(), area.w() - 28),
                x + 24, y + 6, COLOUR_TEXT, false);
        graphics.text(font, Component.translatable(dialog == Dialog.RULE
                        ? "gui.servus_shuttles.terminal.rule_min" : "gui.servus_shuttles.terminal.amount"),
                x + 4, y + 22, COLOUR_TEXT, false);
        if (dialog == Dialog.RULE) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.terminal.rule_max"),
                    x + 96, y + 22, COLOUR_TEXT, false);
        }
        for (AbstractWidget widget : dialogWidgets()) {
            if (widget.visible) {
                widget.extractRenderState(graphics, mouseX, mouseY, 0.0f);
            }
        }
        if (dialog == Dialog.REQUEST) {
            renderRequestSplit(graphics, x, y);
        }
    }

    /**
     * Also sets Confirm's enabled state each frame. Within the stock a positive amount is enough.
     * Beyond the stock Confirm needs a fresh, requestable preview. For example, 40 stored and 100
     * typed shows a split of inStock and 100 - inStock.
     */
    private void renderRequestSplit(GuiGraphicsExtractor graphics, int x, int y) {
        int wanted = enteredAmount();
        if (wanted <= subjectCount) {
            // Plain request that fits the stock: nothing more to confirm.
            confirmButton.active = wanted > 0;
            return;
        }
        CraftPreviewPayload preview = currentPreview();
        confirmButton.active = preview != null && preview.requestable();
        if (preview == null) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.terminal.craft_wait"),
                    x + 4, y + 96, COLOUR_DIM, false);
            return;
        }
        Component split = Component.translatable("gui.servus_shuttles.terminal.request_split",
                preview.inStock(), wanted - preview.inStock());
        graphics.text(font, font.plainSubstrByWidth(split.getString(), dialogRect().w() - 8),
                x + 4, y + 54, COLOUR_TEXT, false);
        previewColumns(graphics, x + 4, y + 66, preview, SHORT_PREVIEW_ROWS);
        statusLine(graphics, preview, x + 4, y + 96, dialogRect().w() - 8);
    }

    /** The order grid popup: its cells, the arrow and the matched result. */
    private void renderOrder(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // A 3-column, 9-slot background. The grid's items come from menu.gridCells at the orderX
        // and orderY positions, with a hover highlight.
        PanelPainter.slots(graphics, leftPos, topPos, TerminalLayout.Storage.ORDER_GRID, 3, 9);
        List<ItemStack> cells = menu.gridCells();
        for (int cell = 0; cell < cells.size(); cell++) {
            int cx = leftPos + TerminalLayout.Storage.orderX(cell);
            int cy = topPos + TerminalLayout.Storage.orderY(cell);
            graphics.item(cells.get(cell), cx, cy);
            if (mouseX >= cx && mouseX < cx + 16 && mouseY >= cy && mouseY < cy + 16) {
                graphics.fill(cx, cy, cx + 16, cy + 16, 0x80FFFFFF);
            }
        }
        arrow(graphics, leftPos + TerminalLayout.Storage.ORDER_ARROW.x(),
                topPos + TerminalLayout.Storage.ORDER_ARROW.y());
        TerminalLayout.Rect result = TerminalLayout.Storage.ORDER_RESULT;
        CraftPreviewPayload preview = currentPreview();
        // Save appears only when there is a result and a fresh preview without refusal, and the
        // pattern is not yet saved. It is updated here each frame.
        saveButton.visible = !lastResult.isEmpty() && preview != null && preview.refusal().isEmpty()
                && !preview.patternSaved();
        // Next is disabled with a no-match tooltip while the grid matches nothing.
        nextReason = greyOut(nextButton, nextReason,
                lastResult.isEmpty() ? "gui.servus_shuttles.terminal.message.no_match" : null);
        renderDialogWidgets(graphics, mouseX, mouseY);
        // Over everything, like a crafting grid's result slot.
        if (!lastResult.isEmpty()) {
            // Drawn after the widgets so nothing covers the result.
            renderItem(graphics, lastResult, result.x(), result.y(), mouseX, mouseY);
        }
    }

    /** The craft panel: title, Start with its reason as tooltip, the preview lists and the crafted item. */
    private void renderCraftPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ItemStack item = craftItem();
        CraftPreviewPayload preview = currentPreview();
        TerminalLayout.Rect title = TerminalLayout.Storage.CRAFT_TITLE;
        Component head = Component.translatable("gui.servus_shuttles.terminal.craft_title", item.getHoverName());
        graphics.text(font, font.plainSubstrByWidth(head.getString(), title.w()),
                leftPos + title.x(), topPos + title.y(), COLOUR_TEXT, false);
        // Start is enabled or refused every frame from the current preview.
        startReason = greyOut(startButton, startReason, startRefusal(preview));
        renderDialogWidgets(graphics, mouseX, mouseY);
        // While waiting for an answer, three empty lists are shown so the old preview's rows do
        // not linger.
        List<List<StockEntry>> rows = preview == null ? List.<List<StockEntry>>of(List.of(), List.of(), List.of())
                : List.of(preview.fromStock(), preview.toCraft(), preview.missing());
        for (int i = 0; i < craftLists.size(); i++) {
            ItemListView list = craftLists.get(i);
            // Rows are replaced every frame from the preview's three lists, in CRAFT_LISTS order.
            list.setRows(rows.get(i).stream()
                    .map(entry -> new ItemListView.Row(entry.stack(), entry.count())).toList());
            list.render(graphics, font, COLOUR_TEXT, mouseX, mouseY);
        }
        if (!item.isEmpty()) {
            TerminalLayout.Rect at = TerminalLayout.Storage.CRAFT_ITEM;
            // The displayed stack count comes from craftedCount, not from the stepper alone.
            renderItem(graphics, item.copyWithCount(craftedCount(preview, item)), at.x(), at.y(), mouseX, mouseY);
        }
    }

    private void renderDialogWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (AbstractWidget widget : dialogWidgets()) {
            if (widget.visible) {
                widget.extractRenderState(graphics, mouseX, mouseY, 0.0f);
            }
        }
    }

    private void renderItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y,
            int mouseX, int mouseY) {
        int itemX = leftPos + x;
        int itemY = topPos + y;
        graphics.item(stack, itemX, itemY);
        graphics.itemDecorations(font, stack, itemX, itemY);
        if (mouseX >= itemX && mouseX < itemX + 16 && mouseY >= itemY && mouseY < itemY + 16) {
            graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
        }
    }

    /** How many of the item this craft makes: the preview's product list when present, else the typed amount. */
    private int craftedCount(CraftPreviewPayload preview, ItemStack item) {
        // The preview's toCraft entry for this item wins when present, clamped into int range.
        // Otherwise the stepper value is used.
        if (preview != null) {
            for (StockEntry entry : preview.toCraft()) {
                if (ItemStack.isSameItemSameComponents(entry.stack(), item)) {
                    return (int) Math.min(Integer.MAX_VALUE, entry.count());
                }
            }
        }
        return craftAmount.value();
    }

    /** The reason key the Start button is refused with, or {@code null} when startable. */
    private static String startRefusal(CraftPreviewPayload preview) {
        // Checked in order: no preview, a server refusal, missing ingredients, and finally the
        // startable flag.
        if (preview == null) {
            return "gui.servus_shuttles.terminal.craft_wait";
        }
        if (!preview.refusal().isEmpty()) {
            return "gui.servus_shuttles.terminal.message." + preview.refusal();
        }
        if (!preview.missing().isEmpty()) {
            return "gui.servus_shuttles.terminal.message.missing";
        }
        return preview.startable() ? null : "gui.servus_shuttles.terminal.craft_wait";
    }

    /** Enables a button, or disables it with the reason as its tooltip. */
    private static String greyOut(Button button, String shown, String reason) {
        // Called every frame, so the tooltip is only rebuilt when the reason changes. The caller
        // stores the returned reason to compare next time.
        button.active = reason == null;
        if (!Objects.equals(shown, reason)) {
            button.setTooltip(reason == null ? null : Tooltip.create(Component.translatable(reason)));
        }
        return reason;
    }

    /** The status line: the worst condition wins and drives the colour; green only when everything fits. */
    private void statusLine(GuiGraphicsExtractor graphics, CraftPreviewPayload preview, int x, int y, int width) {
        Component status;
        int colour;
        // The caller passes a non-null preview. A refusal outranks missing items, and both outrank
        // ready.
        if (!preview.refusal().isEmpty()) {
            status = Component.translatable("gui.servus_shuttles.terminal.message." + preview.refusal());
            colour = COLOUR_ALERT;
        } else if (!preview.missing().isEmpty()) {
            status = Component.translatable("gui.servus_shuttles.terminal.message.missing");
            colour = COLOUR_ALERT;
        } else {
            status = Component.translatable("gui.servus_shuttles.terminal.craft_ready");
            colour = COLOUR_GOOD;
        }
        graphics.text(font, font.plainSubstrByWidth(status.getString(), width), x, y, colour, false);
    }

    /** Three preview columns side by side, with half-scale item icons and truncated lines. */
    private void previewColumns(GuiGraphicsExtractor graphics, int x, int y, CraftPreviewPayload preview, int rows) {
        // Columns are 56 pixels apart, with headings cut to 54 pixels.
        previewColumn(graphics, x, y, "gui.servus_shuttles.terminal.craft_from_stock",
                preview.fromStock(), COLOUR_TEXT, rows);
        previewColumn(graphics, x + 56, y, "gui.servus_shuttles.terminal.craft_to_craft",
                preview.toCraft(), COLOUR_GOOD, rows);
        previewColumn(graphics, x + 112, y, "gui.servus_shuttles.terminal.craft_missing",
                preview.missing(), COLOUR_ALERT, rows);
    }

    private void previewColumn(GuiGraphicsExtractor graphics, int x, int y, String heading,
            List<StockEntry> rows, int colour, int shown) {
        graphics.text(font, font.plainSubstrByWidth(Component.translatable(heading).getString(), 54),
                x, y, colour, false);
        // Each row is 9 pixels tall: a half-scale 8-pixel icon, then the count and name cut to 44
        // pixels starting 10 pixels in.
        for (int i = 0; i < Math.min(shown, rows.size()); i++) {
            StockEntry row = rows.get(i);
            int rowY = y + 10 + i * 9;
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, rowY);
            graphics.pose().scale(0.5f, 0.5f);
            graphics.item(row.stack(), 0, 0);
            graphics.pose().popMatrix();
            String text = row.count() + " " + row.stack().getHoverName().getString();
            graphics.text(font, font.plainSubstrByWidth(text, 44), x + 10, rowY, COLOUR_TEXT, false);
        }
        // Entries beyond the shown rows are counted on a small dimmed line under the column.
        if (rows.size() > shown) {
            smallText(graphics, Component.translatable("gui.servus_shuttles.terminal.craft_more", rows.size() - shown),
                    x + 54, y + 10 + shown * 9, COLOUR_DIM);
        }
    }

    /** Compact stack totals: plain below a thousand, then k and M suffixes. */
    static String abbreviate(long count) {
        // Examples: 999 gives "999", 1_500 gives "1.5k", 25_000 gives "25k", and 2_500_000 gives
        // "2.5M". Rounding at one decimal turns 9_999 into "10.0k".
        if (count < 1_000) {
            return Long.toString(count);
        }
        if (count < 10_000) {
            return String.format(Locale.ROOT, "%.1fk", count / 1_000.0);
        }
        if (count < 1_000_000) {
            return count / 1_000 + "k";
        }
        return String.format(Locale.ROOT, "%.1fM", count / 1_000_000.0);
    }

    // ---------------------------------------------------------- clicking

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        // The panel from its top down to the 242-pixel image height, the side strip, the craft
        // button and an open popup all count as inside. Clicks there are not handled as clicks
        // outside the container.
        int x = (int) mouseX - left;
        int y = (int) mouseY - top;
        boolean panel = x >= 0 && x < imageWidth && y >= layout.top() && y < 242;
        boolean side = x >= -22 && x < 0 && y >= layout.top() && y < 242
                || layout.craft().contains(x, y);
        boolean popup = popupOpen() && popupRect().contains(x, y);
        return !panel && !side && !popup;
    }

    private boolean siteSelector() {
        // The selector appears only once stock has loaded and at least one site is listed.
        return ClientStock.loaded() && !ClientStock.sites().isEmpty();
    }

    private boolean overTitle(double mouseX, double mouseY) {
        TerminalLayout.Rect title = layout.title();
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        // Two pixels of slack above and below the title make the selector easier to hit.
        return x >= title.x() && x < title.right() && y >= title.y() - 2 && y < title.bottom() + 2;
    }

    /**
     * The list begins with an empty key for this terminal's own site, followed by each listed
     * site. An unknown view counts as index 0, and floorMod wraps both ways. For example, with
     * ["", a, b] at 0, a step of -1 selects b.
     */
    private String nextSite(int step) {
        List<String> keys = new ArrayList<>();
        keys.add("");
        ClientStock.sites().forEach(row -> keys.add(row.key()));
        int at = Math.max(0, keys.indexOf(ClientStock.view()));
        return keys.get(Math.floorMod(at + step, keys.size()));
    }

    /** With sites known the title is drawn as a clickable
        {@code < site >} selector; the cycling happens in mouseClicked. */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Without sites, the vanilla labels are drawn.
        if (!siteSelector()) {
            super.extractLabels(graphics, mouseX, mouseY);
            return;
        }
        String name = ClientStock.view().isEmpty()
                ? Component.translatable("gui.servus_shuttles.terminal.this_site").getString()
                : ClientStock.viewName();
        // Budget the suffix in, or plainSubstrByWidth cuts straight through the
        // closing " >" and the selector stops looking clickable.
        String text = font.plainSubstrByWidth("< " + name, layout.title().w() - font.width(" >")) + " >";
        // The selector turns blue while hovered.
        int colour = overTitle(mouseX, mouseY) ? 0xFF2050A0 : COLOUR_TEXT;
        graphics.text(font, text, titleLabelX, titleLabelY, colour, false);
        // super is skipped in this branch, so the inventory label is drawn here.
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, COLOUR_TEXT, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Over the selector, a left click moves to the next site and a right click to the previous
        // one. The scroll resets for the new stock.
        if (!dialogOpen() && siteSelector() && overTitle(mouseX, mouseY) && (button == 0 || button == 1)) {
            ClientPacketDistributor.sendToServer(new SelectSitePayload(nextSite(button == 0 ? 1 : -1)));
            scrollRow = 0;
            return true;
        }
        // A right click on the visible search box clears it and focuses it.
        if (button == 1 && search != null && search.visible && search.isMouseOver(mouseX, mouseY)) {
            search.setValue("");
            scrollRow = 0;
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        if (dialogOpen()) {
            // Dialog widgets are routed first, so their clicks never reach the menu.
            for (AbstractWidget widget : dialogWidgets()) {
                if (widget.visible && widget.mouseClicked(event, doubleClick)) {
                    setFocused(widget);
                    swallowRelease = true;
                    return true;
                }
            }
            int cell = ghostCellAt(mouseX, mouseY);
            // Each press starts a new drag sweep. The pressed cell is recorded so dragging back
            // over it does not click it again.
            draggedCells.clear();
            if (cell >= 0) {
                draggedCells.add(cell);
                if (menu.getCarried().isEmpty()) {
                    // With an empty hand the menu handles the click itself.
                    return super.mouseClicked(event, doubleClick);
                }
                // With a carried item the cell is clicked through clickGhostCell, and the release
                // is swallowed.
                clickGhostCell(cell, button);
                swallowRelease = true;
                return true;
            }
            // Other clicks on the popup or its dim, or inside a prompt, are consumed. Clicks
            // elsewhere, such as on the player inventory, reach the menu.
            if (popupOpen() ? overDimmed(mouseX, mouseY) : insideDialog(mouseX, mouseY)) {
                swallowRelease = true;
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }
        // Grid clicks only count while the stock is online. A position past the list end still
        // pushes a carried item, but otherwise falls through.
        if (ClientStock.online() && cellAt(mouseX, mouseY) >= 0 && clickGrid(cellUnder(mouseX, mouseY), button)) {
            return true;
        }
        RequestRow request = requestAt(hoveredSlot);
        // Cancellation: a middle-click or ctrl-left-click on the pending slot.
        boolean cancelClick = button == 2 || button == 0 && Minecraft.getInstance().hasControlDown();
        if (request != null && cancelClick) {
            ClientPacketDistributor.sendToServer(new CancelRequestPayload(request.id()));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** A carried item is pushed into storage; otherwise the cell is requested or crafted. */
    private boolean clickGrid(Optional<TerminalCells.Cell> cell, int button) {
        // A carried item is pushed into storage wherever it is dropped in the grid area.
        if (!menu.getCarried().isEmpty()) {
            ClientPacketDistributor.sendToServer(PushCarriedPayload.INSTANCE);
            return true;
        }
        if (cell.isEmpty()) {
            return false;
        }
        TerminalCells.Cell found = cell.get();
        // A middle click or a held control key asks to craft.
        boolean craftClick = button == 2 || Minecraft.getInstance().hasControlDown();
        // A stocked cell is requested unless it is also craftable and the click asks to craft.
        // Craft-only cells open the craft panel.
        if (found.stocked() && (!found.craftable() || !craftClick)) {
            // Request from stock: shift takes a full stack, a plain click one item.
            if (Minecraft.getInstance().hasShiftDown()) {
                // Shift takes at most one stack. For example, a stack size of 64 with 20 stored
                // requests 20.
                int count = (int) Math.min(found.stack().getMaxStackSize(), found.count());
                ClientPacketDistributor.sendToServer(new RequestItemPayload(found.stack(), count));
            } else if (button == 1) {
                // A right-click opens the amount prompt.
                openRequest(found);
            } else {
                ClientPacketDistributor.sendToServer(new RequestItemPayload(found.stack(), 1));
            }
        } else {
            openCraft(found.stack());
        }
        return true;
    }

    /** The ghost-grid cell under the cursor, or -1 while the order grid is not open. */
    private int ghostCellAt(double mouseX, double mouseY) {
        // Works like cellAt, with 3 columns and no scroll, and only while the grid popup is open.
        int x = (int) mouseX - leftPos;
        int y = (int) mouseY - topPos;
        TerminalLayout.Rect grid = TerminalLayout.Storage.ORDER_GRID;
        if (dialog != Dialog.ORDER || !grid.contains(x, y)) {
            return -1;
        }
        return ((y - grid.y()) / CELL) * 3 + (x - grid.x()) / CELL;
    }

    /** Whether the cursor is over the popup or the dimmed area behind it. */
    private boolean overDimmed(double mouseX, double mouseY) {
        // Covers the popup itself and the dimmed band from the side strip to just above the
        // inventory label.
        int x = (int) mouseX - leftPos;
        int y = (int) mouseY - topPos;
        return popupRect().contains(x, y)
                || x >= -22 && x < imageWidth && y >= layout.top()
                        && y < TerminalLayout.Storage.INVENTORY_LABEL.y();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While carrying, each grid cell newly entered during the drag gets one click.
        // draggedCells.add returns false for a cell already visited.
        int cell = ghostCellAt(event.x(), event.y());
        if (cell >= 0 && !menu.getCarried().isEmpty()) {
            if (draggedCells.add(cell)) {
                clickGhostCell(cell, event.button());
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /** One ghost-cell click, sent through the menu like any slot click. */
    private void clickGhostCell(int cell, int button) {
        // Grid slots follow menu.gridStart(). slotClicked sends the click the same way as any slot
        // click.
        Slot slot = menu.slots.get(menu.gridStart() + cell);
        slotClicked(slot, slot.index, button, ContainerInput.PICKUP);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The release goes to the menu only when the matching press reached the menu.
        if (!swallowRelease) {
            return super.mouseReleased(event);
        }
        // Our press never reached the menu, so the release must not either.
        swallowRelease = false;
        // Ends any drag, and passes the release to the focused widget so a widget press completes.
        setDragging(false);
        if (getFocused() != null) {
            getFocused().mouseReleased(event);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // In the craft panel the stepper takes the scroll first, then the lists. Other dialogs
        // ignore scrolling. With no dialog, the grid moves one row per notch, clamped. Every case
        // reports the scroll as handled.
        if (dialog == Dialog.CRAFT) {
            if (craftAmount.mouseScrolled(mouseX, mouseY, scrollY)) {
                return true;
            }
            craftLists.forEach(list -> list.mouseScrolled(mouseX, mouseY, scrollY));
        } else if (!dialogOpen()) {
            // Refreshes the cell list first, so maxScrollRow uses the current size.
            cells();
            scrollRow = Math.max(0, Math.min(maxScrollRow(), scrollRow - (int) Math.signum(scrollY)));
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape closes an open dialog through cancel, which also empties the order grid, instead
        // of closing the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (dialogOpen()) {
                cancel();
                return true;
            }
            return super.keyPressed(event);
        }
        // With a dialog open, keys go to its fields.
        if (dialogOpen()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                craftAmount.commit();   // apply pending field text before confirming
                confirm();
                return true;
            }
            // The maximum field takes the key when it is focused and uses it.
            if (maximum.isFocused() && (maximum.keyPressed(event) || maximum.canConsumeInput())) {
                return true;
            }
            (dialog == Dialog.CRAFT ? craftAmount.field() : amount).keyPressed(event);   // digits/backspace/focus nav
            // All other keys are consumed while a dialog is open, so keys such as the inventory
            // key cannot close the screen beneath it.
            return true;
        }
        // A focused search box keeps typed keys, including the inventory key.
        if (search.isFocused() && (search.keyPressed(event) || search.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // The stock view is closed when the player's open menu is no longer this screen's menu.
        super.removed();
        // Close the stock view unless the player's menu is still this one.
        if (minecraft == null || minecraft.player == null || minecraft.player.containerMenu != menu) {
            ClientStock.close();
        }
    }

    /** A button whose face is the given sprite in the {@code gui/terminal} folder. */
    private static final class IconButton extends Button {

        /**
         * Evaluated on every draw, so the face follows the current setting.
         */
        private final Supplier<String> icon;

        IconButton(int x, int y, int w, int h, Supplier<String> icon, OnPress press) {
            super(x, y, w, h, Component.empty(), press, DEFAULT_NARRATION);
            this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // The normal button background is drawn first, then a 16 by 16 sprite centred on it.
            // The craft button, for example, loads textures/gui/terminal/craft.png.
            extractDefaultSprite(graphics);
            Identifier texture = Identifier.fromNamespaceAndPath("servus_shuttles",
                    "textures/gui/terminal/" + icon.get() + ".png");
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX() + (width - 16) / 2, getY() + (height - 16) / 2,
                    0.0f, 0.0f, 16, 16, 16, 16);
        }
    }
}
