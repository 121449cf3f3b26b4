/*
 * Client screen for a production terminal. It shows a tabbed, scrollable list of crafting jobs,
 * stored patterns, machines, crafting cpus and warehouse storage. While the menu is in an editing
 * mode, a recipe editor popup replaces the list. Each tab's builder turns the rows held by
 * ClientProduction into Line records, each with a height, a painter and an optional tooltip, click
 * or position-based Hit, and rebuildLines caches the selected tab's rows in lines. extractLabels
 * paints those rows from LIST_Y minus the tab's scroll, and lineAt and lineTop repeat that same
 * walk, so tooltips and clicks find the row that was painted. Clicks become menu button presses or
 * payloads sent to the server; init opens ClientProduction for the terminal's block position and
 * removed closes it.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.foundation.client.RecipeEditorPopup;
import io.github.velvonor.mc.servus.foundation.picker.PickerStock;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.pattern.CraftingGrid;
import io.github.velvonor.mc.servus.shuttles.production.CancelProductionOrderPayload;
import io.github.velvonor.mc.servus.shuttles.production.EditPatternPayload;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout.Production;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * A fixed 240 by 222 panel whose list geometry comes from TerminalLayout.Production rects, used
 * either in panel-relative or in row-local coordinates as noted where each is used.
 */
public class ProductionTerminalScreen extends AbstractContainerScreen<ProductionTerminalMenu> {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 222;
    /**
     * The list's left edge doubles as the horizontal margin: rows span from MARGIN to WIDTH -
     * MARGIN, so the right margin has the same width.
     */
    private static final int MARGIN = Production.LIST.x();

    /**
     * Vertical span of the tab strip; a click with a panel-relative y in [TAB_Y, TAB_Y +
     * TAB_HEIGHT) is tested against the tabs.
     */
    private static final int TAB_Y = Production.TABS.y();
    private static final int TAB_HEIGHT = Production.TABS.h();
    /**
     * The visible list window, panel-relative; rows wholly outside [LIST_Y, LIST_BOTTOM) are not
     * painted, and its height LIST_BOTTOM - LIST_Y is what maxScroll subtracts.
     */
    private static final int LIST_Y = Production.LIST.y();
    private static final int LIST_BOTTOM = Production.LIST.bottom();
    /**
     * Height of a pattern row, enough for a 16-pixel item icon drawn one pixel below the row top.
     */
    private static final int PATTERN_ROW = 18;
    /** Height of a single text line. */
    private static final int ROW = 10;
    /**
     * Width of the pattern storage's capacity bar, which is drawn right-aligned two pixels in from
     * the list's right edge.
     */
    private static final int CAPACITY_BAR_WIDTH = 80;

    /** Ticks a finished job takes to fade out before it disappears. */
    private static final int FADE_TICKS = 100;

    /**
     * Colours are ARGB with full alpha; alpha() replaces the top byte when a finished job fades.
     */
    private static final int COLOUR_TEXT = 0xFF404040;
    private static final int COLOUR_DIM = 0xFF707070;
    private static final int COLOUR_ALERT = 0xFFB03030;
    private static final int COLOUR_GOOD = 0xFF2E7D32;
    private static final int COLOUR_HEAD = 0xFF1F4E5A;
    private static final int COLOUR_BUFFER = 0xFF8A5A00;
    private static final int COLOUR_TEAL = 0xFF2E8B7A;
    private static final int COLOUR_AMBER = 0xFFE0A030;
    private static final int COLOUR_FLUID = 0xFF3A6EC0;
    /**
     * Translucent black that shade() lays over a hovered row.
     */
    private static final int HOVER_SHADE = 0x20000000;
    /** Pattern rows shade darker than other rows. */
    private static final int PATTERN_HOVER_SHADE = 0x30000000;

    /**
     * Each row builder supplies its painter as a lambda that captures that row's data, so painting
     * needs only the graphics, the row top and the hover flag.
     */
    @FunctionalInterface
    private interface Painter {
        /** Paints a row whose top is at {@code y}, in panel coordinates. */
        void paint(GuiGraphicsExtractor graphics, int y, boolean hovered);
    }

    /** Tooltip and click handling by position inside a row, in row-local coordinates. */
    private interface Hit {
        /** A row can carry one tooltip per element, shown where that element is. */
        List<Component> tooltip(int localX, int localY);

        /**
         * Returns true when the click landed on an active element; false lets mouseClicked pass
         * the event to the base screen rather than to the row's plain click action.
         */
        boolean click(int localX, int localY);
    }

    /** A drawable row with an optional tooltip and click action, or a {@link Hit} that handles both by position. */
    private record Line(int height, Painter painter, Supplier<List<Component>> tooltip, Runnable click, Hit hit) {
        /**
         * Rows without position-dependent behaviour use this form with hit null.
         * extractRenderState and mouseClicked then use the tooltip and click fields; when hit is
         * set, those fields are ignored.
         */
        Line(int height, Painter painter, Supplier<List<Component>> tooltip, Runnable click) {
            this(height, painter, tooltip, click, null);
        }
    }

    /**
     * The key is the translation key suffix for the label and, when it is crafting, makes
     * rebuildLines rebuild every frame; lines builds the tab's rows on demand.
     */
    private record Tab(String key, Supplier<List<Line>> lines) {
    }

    /**
     * The order here fixes each tab's index, which selected, scrolls and the rectangles from
     * tabRects all share.
     */
    private final List<Tab> tabs = List.of(
            new Tab("crafting", this::craftingLines),
            new Tab("patterns", this::patternLines),
            new Tab("machines", this::machineLines),
            new Tab("cpus", this::cpuLines),
            new Tab("storage", this::storageLines));
    /** Scroll is remembered per tab, so switching back lands where you left off. */
    private final int[] scrolls = new int[tabs.size()];
    /**
     * Rows of the selected tab as rebuildLines last built them; painting, hover lookup and click
     * lookup all walk this same list.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * One popup, placed at the menu's popup offsets and sized to the whole panel, draws the editor
     * and reports which of its buttons the mouse is over.
     */
    private final RecipeEditorPopup popup = new RecipeEditorPopup(
            ProductionTerminalMenu.POPUP_X, ProductionTerminalMenu.POPUP_Y, WIDTH, HEIGHT);
    /**
     * Index into tabs; it starts at 0, the crafting tab, and changes only when a tab is clicked.
     */
    private int selected;
    /**
     * The data version and tab that the cached lines were built for. linesTab starts at -1, which
     * no tab index equals, so the first rebuildLines always builds.
     */
    private int linesVersion = -1;
    private int linesTab = -1;

    /**
     * Passes the fixed panel size as the image width and height, from which the base screen
     * positions leftPos and topPos.
     */
    public ProductionTerminalScreen(ProductionTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, WIDTH, HEIGHT);
    }

    /**
     * Closes the client production view that init opened, after the base screen's own teardown.
     */
    @Override
    public void removed() {
        super.removed();
        ClientProduction.close();
    }

    @Override
    protected void init() {
        super.init();
        // Opens the client production view for this terminal's block position; every tab builder
        // reads its data through ClientProduction.
        ClientProduction.open(menu.terminal().getBlockPos());
        // Moves the inventory label out of sight.
        inventoryLabelY = Integer.MIN_VALUE;
    }

    /**
     * Drawn in screen coordinates through leftPos and topPos; while editing, the recipe editor and
     * the inventory slot frames are drawn over the panel.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        PanelPainter.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // Separates the tab row from the list it switches.
        graphics.fill(leftPos + MARGIN, topPos + LIST_Y - 2, leftPos + WIDTH - MARGIN,
                topPos + LIST_Y - 1, 0xFF8B8B8B);
        if (menu.isEditing()) {
            renderEditor(graphics, mouseX, mouseY);
        }
    }

    /** Draws the pattern editor popup and the frames of the player's inventory slots. */
    private void renderEditor(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only EDIT_EXISTING counts as editing a stored pattern; any other editing mode is titled
        // as a new pattern. mouseClicked passes the same flag to popup.buttonAt, so what is drawn
        // and what is hit agree.
        boolean editing = menu.editing() == ProductionTerminalMenu.EDIT_EXISTING;
        Component title = Component.translatable(editing
                ? "gui.servus_shuttles.production.edit_pattern"
                : "gui.servus_shuttles.production.new_pattern_title");
        // preview() is recomputed every frame from the grid cells, so the result shown follows
        // each change to the grid.
        popup.render(graphics, font, leftPos, topPos, mouseX, mouseY, title, editing, preview(),
                Component.translatable("gui.servus_shuttles.crafting_station.save"),
                Component.translatable("gui.servus_shuttles.crafting_station.delete"),
                Component.translatable("gui.servus_shuttles.crafting_station.cancel"));
        // Slot frames for the three inventory rows and the hotbar.
        for (int row = 0; row < 4; row++) {
            // Rows 0 to 2 step down 18 pixels from INVENTORY_Y, so row 2 sits at INVENTORY_Y + 36;
            // row 3 is the hotbar and uses HOTBAR_Y instead.
            int y = topPos + (row < 3 ? ProductionTerminalMenu.INVENTORY_Y + row * 18
                    : ProductionTerminalMenu.HOTBAR_Y);
            for (int column = 0; column < 9; column++) {
                int x = leftPos + ProductionTerminalMenu.INVENTORY_X + column * 18;
                // 16-pixel frames at an 18-pixel pitch, the same spacing the rows use vertically.
                PanelPainter.bordered(graphics, x, y, 16, 16, 0xFF373737, 0xFF8B8B8B);
            }
        }
    }

    /**
     * Recipe matching needs a level, so without a client or a loaded level the preview is empty.
     */
    private ItemStack preview() {
        Level level = minecraft == null ? null : minecraft.level;
        if (level == null) {
            return ItemStack.EMPTY;
        }
        // A matched recipe becomes its displayed result; no match gives EMPTY, which
        // extractRenderState shows as the no-match tooltip.
        return CraftingGrid.match(level, menu.gridCells())
                .map(holder -> ServusRecipes.displayResult(level, holder.value()))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * While editing, only the preview tooltip is considered and the method returns before the list
     * is hit-tested, so list rows never show tooltips under the popup.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (menu.isEditing()) {
            // Hovering the preview shows the matched result, or that nothing matches.
            if (popup.previewHovered(leftPos, topPos, mouseX, mouseY)) {
                ItemStack preview = preview();
                if (preview.isEmpty()) {
                    graphics.setTooltipForNextFrame(font,
                            Component.translatable("gui.servus_shuttles.crafting_station.no_match"), mouseX, mouseY);
                } else {
                    graphics.setTooltipForNextFrame(font, preview, mouseX, mouseY);
                }
            }
            return;
        }
        // lineAt reads the lines list as rebuildLines last left it, and returns null when offline
        // or when the mouse is outside the list window.
        Line hovered = lineAt(mouseX, mouseY);
        if (hovered != null) {
            // A Hit receives the mouse in row-local coordinates: x relative to MARGIN and y
            // relative to the row's painted top from lineTop. With a row top at 80 and the mouse
            // 85 pixels below topPos, localY is 5.
            List<Component> tooltip = hovered.hit() != null
                    ? hovered.hit().tooltip(mouseX - leftPos - MARGIN, mouseY - topPos - lineTop(hovered))
                    : hovered.tooltip() == null ? List.of() : hovered.tooltip().get();
            // An empty list, whether from a Hit or from a row without a tooltip supplier, shows
            // nothing.
            if (!tooltip.isEmpty()) {
                graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Labels are drawn in panel-relative coordinates, so positions here use MARGIN and LIST_Y
     * without leftPos or topPos. While editing, nothing is drawn here, not even the title or the
     * tabs.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (menu.isEditing()) {
            return;
        }
        graphics.text(font, this.title, Production.TITLE.x(), Production.TITLE.y(), COLOUR_TEXT, false);
        renderTabs(graphics);

        // Until data has loaded, only a loading message shows and rebuildLines is not called.
        if (!ClientProduction.loaded()) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.production.loading"),
                    MARGIN, LIST_Y, COLOUR_DIM, false);
            return;
        }
        if (!ClientProduction.online()) {
            // An empty reason means there is no line.
            String reason = ClientProduction.reason().isEmpty() ? "no_line" : ClientProduction.reason();
            // A non-empty reason is used as it stands as the translation key suffix.
            graphics.text(font, Component.translatable("gui.servus_shuttles.production." + reason),
                    MARGIN, LIST_Y, COLOUR_ALERT, false);
            return;
        }

        // Rebuilding before lineAt means the hovered row comes from the same lines that are
        // painted below.
        rebuildLines();
        Line hovered = lineAt(mouseX, mouseY);

        // Clips painting to the list window, so a row straddling either edge is cut off rather
        // than drawing over the tabs or the frame.
        graphics.enableScissor(MARGIN, LIST_Y, WIDTH - MARGIN, LIST_BOTTOM);
        // Rows start above LIST_Y by the tab's scroll; with a scroll of 30, the first row's top is
        // LIST_Y - 30.
        int y = LIST_Y - scrolls[selected];
        for (Line line : lines) {
            // Skips only rows wholly outside the window. A 22-pixel row with its top at LIST_Y -
            // 10 still overlaps, so it is painted and the scissor trims its top 10 pixels.
            if (y + line.height() > LIST_Y && y < LIST_BOTTOM) {
                line.painter().paint(graphics, y, line == hovered);
            }
            // Every row advances y, painted or not, so the offsets match lineTop and lineAt.
            y += line.height();
        }
        graphics.disableScissor();
    }

    /**
     * The tab key selects the translation, so the label text depends on the current language.
     */
    private static Component tabLabel(Tab tab) {
        return Component.translatable("gui.servus_shuttles.production.tab." + tab.key());
    }

    /** Widths are measured from the translated labels, so the row repacks per language. */
    private List<TerminalLayout.Rect> tabRects() {
        // The layout is recomputed on each call from the current text widths; renderTabs and
        // mouseClicked both call this, so drawn and clickable tab areas match.
        int[] widths = new int[tabs.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = font.width(tabLabel(tabs.get(i)));
        }
        return Production.tabs(widths);
    }

    private void renderTabs(GuiGraphicsExtractor graphics) {
        List<TerminalLayout.Rect> rects = tabRects();
        for (int i = 0; i < tabs.size(); i++) {
            TerminalLayout.Rect tab = rects.get(i);
            // The active tab gets a darker fill and white text.
            boolean active = i == selected;
            graphics.fill(tab.x(), TAB_Y, tab.right(), TAB_Y + TAB_HEIGHT,
                    active ? 0xFF8B8B8B : 0xFFC6C6C6);
            graphics.outline(tab.x(), TAB_Y, tab.w(), TAB_HEIGHT, 0xFF373737);
            // The label is clipped to two pixels less than the tab width and then centred: in a
            // 30-pixel tab, a 20-pixel label starts 5 pixels in.
            String label = font.plainSubstrByWidth(tabLabel(tabs.get(i)).getString(), tab.w() - 2);
            graphics.text(font, label, tab.x() + (tab.w() - font.width(label)) / 2, TAB_Y + 2,
                    active ? 0xFFFFFFFF : COLOUR_TEXT, false);
        }
    }

    /**
     * The crafting tab fades with each job's age, so it rebuilds every frame; other tabs rebuild
     * only when the data version or the tab changes. The scroll is clamped to the new content.
     */
    private void rebuildLines() {
        // The tab is recognised by key, not index. Crafting rows depend on game time, so caching
        // them would freeze the fade.
        boolean timed = tabs.get(selected).key().equals("crafting");
        // Other tabs reuse the cache unless ClientProduction reports a new version or a different
        // tab is selected.
        if (!timed && linesVersion == ClientProduction.version() && linesTab == selected) {
            return;
        }
        linesVersion = ClientProduction.version();
        linesTab = selected;
        lines.clear();
        // The supplier builds a fresh list on each call, and copying it into the field keeps one
        // List object for painting and lookups.
        lines.addAll(tabs.get(selected).lines().get());
        // Clamps after the rebuild so a tab whose content shrank does not stay scrolled past its
        // end; only the selected tab's scroll is clamped.
        scrolls[selected] = Math.min(scrolls[selected], maxScroll());
    }

    private int maxScroll() {
        int total = 0;
        for (Line line : lines) {
            total += line.height();
        }
        // How far the content overflows the window, never negative: 250 pixels of rows in a
        // 180-pixel window give 70, and content shorter than the window gives 0.
        return Math.max(0, total - (LIST_BOTTOM - LIST_Y));
    }

    /**
     * Cuts text at the given pixel width rather than wrapping it, so long names lose their tail.
     */
    private void clipped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int colour) {
        graphics.text(font, font.plainSubstrByWidth(text, width), x, y, colour, false);
    }

    /** Text inside an element of a row, clipped to the element's width; {@code part} is in row-local coordinates. */
    private void clipped(GuiGraphicsExtractor graphics, String text, TerminalLayout.Rect part, int lineY, int colour) {
        // Converts the element's row-local position to panel coordinates by adding MARGIN and the
        // row's top.
        clipped(graphics, text, MARGIN + part.x(), lineY + part.y(), part.w(), colour);
    }

    private static void shade(GuiGraphicsExtractor graphics, int y, int height, boolean hovered) {
        // Draws nothing unless hovered is true; callers pass false to leave a row unshaded.
        if (hovered) {
            graphics.fill(MARGIN, y, WIDTH - MARGIN, y + height, HOVER_SHADE);
        }
    }

    /** A bar filling an element of a row. */
    private static void bar(GuiGraphicsExtractor graphics, TerminalLayout.Rect part, int lineY,
            long value, long max, int colour) {
        // Uses the same row-local to panel conversion as clipped and passes value and max
        // unchanged to PanelPainter.bar.
        PanelPainter.bar(graphics, MARGIN + part.x(), lineY + part.y(), part.w(), part.h(),
                value, max, colour, 0xFF373737);
    }

    /**
     * A plain 10-pixel row with no tooltip or click, used for section headings and empty-state
     * messages.
     */
    private Line text(Component text, int colour) {
        return new Line(ROW, (graphics, y, hovered) ->
                graphics.text(font, text, MARGIN, y + 1, colour, false), null, null);
    }

    /** The items with their counts, joined into one line. */
    private static String itemList(List<ProductionRows.ItemCount> items) {
        StringBuilder text = new StringBuilder();
        for (ProductionRows.ItemCount item : items) {
            // A separator goes before every item except the first, giving for example "3 Iron
            // Ingot, 2 Stick"; an empty list gives an empty string.
            if (!text.isEmpty()) {
                text.append(", ");
            }
            text.append(item.count()).append(' ').append(item.item().getHoverName().getString());
        }
        return text.toString();
    }

    /** A tooltip with a heading and one line per item. */
    private static List<Component> itemTooltip(Component head, List<ProductionRows.ItemCount> items) {
        List<Component> list = new ArrayList<>();
        list.add(head);
        for (ProductionRows.ItemCount item : items) {
            // Each item gets its own line, with the count joined to the item's hover name.
            list.add(Component.literal(item.count() + " ").append(item.item().getHoverName()));
        }
        return list;
    }

    /** Game time in ticks for the fade, or 0 without a level. */
    private long clientTime() {
        // Without a level the time reads as 0, so a finished job's age comes out negative and
        // visibility treats it as fully visible.
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
    }

    private float visibility(ProductionRows.JobRow job) {
        // Open jobs and jobs with a negative doneAt never fade.
        if (job.open() || job.doneAt() < 0) {
            return 1;
        }
        // Age counts from the tick the job finished: done at 1000 and seen at 1050 gives an age of
        // 50 and a visibility of 1 - 50/100 = 0.5.
        long age = clientTime() - job.doneAt();
        if (age >= FADE_TICKS) {
            // At 100 ticks or more, the job is fully faded and craftingLines leaves it out.
            return 0;
        }
        // A negative age counts as 0, so visibility never exceeds 1.
        return 1 - Math.max(0, age) / (float) FADE_TICKS;
    }

    /** The crafting tab: a cpu summary, then each job with its buffer and overflow lines. */
    private List<Line> craftingLines() {
        List<Line> result = new ArrayList<>();
        List<ProductionRows.CpuRow> cpus = ClientProduction.cpus();
        // Without any cpu, the tab shows only this message and lists no jobs, even if some exist.
        if (cpus.isEmpty()) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_cpu"), COLOUR_DIM));
            return result;
        }
        result.add(cpuHeaderLine(cpus));

        // Counts only jobs that survive the fade, so the no-jobs message also appears once every
        // job has faded out.
        int shown = 0;
        for (ProductionRows.JobRow job : ClientProduction.jobs()) {
            if (visibility(job) <= 0) {
                continue;
            }
            result.add(jobLine(job));
            // An open job lists what each machine holds in its buffer.
            if (job.open()) {
                for (ProductionRows.BufferLine line : job.buffer()) {
                    result.add(bufferLine(line));
                }
            }
            // Overflow stays until the job is half faded.
            if (!job.overflow().isEmpty() && visibility(job) >= 0.5f) {
                // The overflow line is tied to visibility, so a finished job loses it after 50
                // ticks while the job row keeps fading.
                result.add(overflowLine(job.overflow()));
            }
            shown++;
        }
        if (shown == 0) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_jobs"), COLOUR_DIM));
        }
        return result;
    }

    /** The summed slots of all cpus; the tooltip lists each cpu. */
    private Line cpuHeaderLine(List<ProductionRows.CpuRow> cpus) {
        // Slot totals are summed across all cpus. A single cpu uses its own key without the cpu
        // count; several cpus pass the count as the first argument.
        int slots = 0;
        int inUse = 0;
        for (ProductionRows.CpuRow cpu : cpus) {
            slots += cpu.slots();
            inUse += cpu.inUse();
        }
        Component head = cpus.size() == 1
                ? Component.translatable("gui.servus_shuttles.production.cpus_header_one",
                        inUse, slots)
                : Component.translatable("gui.servus_shuttles.production.cpus_header",
                        cpus.size(), inUse, slots);
        // The tooltip is built on hover, with one cpuLineText entry per cpu in the order
        // ClientProduction gives them.
        Supplier<List<Component>> tooltip = () -> {
            List<Component> list = new ArrayList<>();
            for (ProductionRows.CpuRow cpu : cpus) {
                list.add(cpuLineText(cpu));
            }
            return list;
        };
        // 12 pixels tall with the text two pixels down; the header has a tooltip but no click.
        return new Line(12, (graphics, y, hovered) ->
                graphics.text(font, head, MARGIN, y + 2, COLOUR_HEAD, false), tooltip, null);
    }

    /**
     * Shared by the header tooltip and cpuTooltip: position, slots in use, total slots and waiting
     * count.
     */
    private static Component cpuLineText(ProductionRows.CpuRow cpu) {
        return Component.translatable("gui.servus_shuttles.production.cpu_line",
                cpu.cpu().toShortString(), cpu.inUse(), cpu.slots(), cpu.waiting());
    }

    private Component status(ProductionRows.JobRow job) {
        List<String> args = job.args();
        // Only a working status with exactly four arguments gets this form; the second argument is
        // a verb that may or may not have a translation.
        if (job.status().equals("working") && args.size() == 4) {
            // The verb is translated when a key exists for it, otherwise shown as sent.
            String verbKey = "gui.servus_shuttles.production.verb." + args.get(1);
            Component verb = I18n.exists(verbKey)
                    ? Component.translatable(verbKey) : Component.literal(args.get(1));
            return Component.translatable("gui.servus_shuttles.production.job.working",
                    args.get(0), verb, args.get(2), args.get(3));
        }
        // Every other status, including working with a different argument count, uses a job. key
        // with its arguments passed through as format values.
        return Component.translatable("gui.servus_shuttles.production.job." + job.status(), args.toArray());
    }

    /** Applies the fade as alpha, never fully transparent. */
    private static int alpha(int rgb, float visibility) {
        // Visibility is floored at 0.1, so 0.5 gives an alpha byte of 127 and 0 still gives 25;
        // any alpha already in the colour is discarded.
        return ((int) (Math.max(0.1f, visibility) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int jobBarColour(ProductionRows.JobRow job) {
        // Returns RGB only; jobLine always passes the result through alpha(), which supplies the
        // top byte.
        return switch (job.state()) {
            case "done" -> 0x2E7D32;
            case "cancelled" -> 0x8B8B8B;
            case "blocked" -> 0xB03030;
            default -> 0x2E8B7A;
        };
    }

    private static int jobStatusColour(ProductionRows.JobRow job) {
        // The state decides first; only for states not listed does the status string pick between
        // the alert colour and plain text.
        return switch (job.state()) {
            case "done" -> COLOUR_GOOD;
            case "blocked" -> COLOUR_ALERT;
            case "cancelled", "waiting" -> COLOUR_DIM;
            default -> job.status().equals("missing") || job.status().equals("out_of_fuel")
                    || job.status().equals("blocked")
                    ? COLOUR_ALERT : COLOUR_TEXT;
        };
    }

    private Line jobLine(ProductionRows.JobRow job) {
        Painter painter = (graphics, y, hovered) -> {
            // Visibility is read at paint time, so the row fades with the clock between frames.
            float visible = visibility(job);
            // Only open jobs shade on hover, because only they have a cancel box to click.
            shade(graphics, y, 22, hovered && job.open());
            // The icon is only drawn in the first half of the fade.
            if (visible >= 0.5f) {
                graphics.item(job.item(), MARGIN + Production.JOB_ICON.x(), y + Production.JOB_ICON.y());
            }
            clipped(graphics, job.amount() + " " + job.item().getHoverName().getString(),
                    Production.JOB_TITLE, y, alpha(COLOUR_TEXT, visible));
            TerminalLayout.Rect barPart = Production.JOB_BAR;
            // The bar shows crafted against amount, and both its fill and its dark background fade
            // with the row.
            PanelPainter.bar(graphics, MARGIN + barPart.x(), y + barPart.y(), barPart.w(), barPart.h(),
                    job.crafted(), job.amount(), alpha(jobBarColour(job), visible), alpha(0xFF373737, visible));
            clipped(graphics, status(job).getString(), Production.JOB_STATUS, y, alpha(jobStatusColour(job), visible));
            // The cancel box is drawn only for open jobs; the Hit checks the same condition and
            // the same JOB_CANCEL rect, so the clickable area is exactly what is drawn.
            if (job.open()) {
                TerminalLayout.Rect cancel = Production.JOB_CANCEL;
                int cx = MARGIN + cancel.x();
                int cy = y + cancel.y();
                // The box is inset one pixel on each side of the rect, and the x is centred
                // horizontally within it.
                PanelPainter.bordered(graphics, cx + 1, cy + 1, cancel.w() - 2, cancel.h() - 2, 0xFF373737, 0xFFB03030);
                graphics.text(font, "x", cx + (cancel.w() - font.width("x")) / 2, cy + 2, 0xFFFFFFFF, false);
            }
        };
        Hit hit = new Hit() {
            @Override
            public List<Component> tooltip(int localX, int localY) {
                // Over the x, the row answers what it does instead of what it holds.
                if (job.open() && Production.JOB_CANCEL.contains(localX, localY)) {
                    return List.of(Component.translatable("gui.servus_shuttles.production.job.cancel"));
                }
                // Elsewhere in the row, the tooltip lists the amount and item, progress as crafted
                // / amount, the status text and where the job came from.
                return List.of(
                        Component.literal(job.amount() + " ").append(job.item().getHoverName()),
                        Component.literal(job.crafted() + " / " + job.amount()),
                        status(job),
                        Component.translatable(origin(job)));
            }

            @Override
            public boolean click(int localX, int localY) {
                if (job.open() && Production.JOB_CANCEL.contains(localX, localY)) {
                    // Asks the server to cancel by cpu and job id; the row is not changed here.
                    ClientPacketDistributor.sendToServer(new CancelProductionOrderPayload(job.cpu(), job.id()));
                    return true;
                }
                // Clicks outside the cancel box, or on a finished job, are declined so the base
                // screen gets the event.
                return false;
            }
        };
        // 22 pixels tall; its tooltip and click come only from the Hit.
        return new Line(22, painter, null, null, hit);
    }

    private Line bufferLine(ProductionRows.BufferLine line) {
        // The visible text joins all items into one string, which subLine clips; the tooltip lists
        // each item on its own line.
        Component text = Component.translatable("gui.servus_shuttles.production.job.buffer",
                line.machine(), itemList(line.items()));
        return subLine(text, COLOUR_BUFFER, () -> itemTooltip(
                Component.translatable("gui.servus_shuttles.production.job.buffer_for", line.machine()),
                line.items()));
    }

    private Line overflowLine(List<ProductionRows.ItemCount> items) {
        // Built from the same itemList and itemTooltip helpers as buffer lines, in the alert
        // colour and with no machine name.
        Component text = Component.translatable("gui.servus_shuttles.production.job.overflow", itemList(items));
        return subLine(text, COLOUR_ALERT, () -> itemTooltip(
                Component.translatable("gui.servus_shuttles.production.job.overflow_head"), items));
    }

    /** A detail line under a job, clipped to width, with the full list in its tooltip. */
    private Line subLine(Component text, int colour, Supplier<List<Component>> tooltip) {
        // BUFFER_LINE is the element rect shared by buffer lines and overflow lines.
        Painter painter = (graphics, y, hovered) ->
                clipped(graphics, text.getString(), Production.BUFFER_LINE, y, colour);
        return new Line(ROW, painter, tooltip, null);
    }

    private static String origin(ProductionRows.JobRow job) {
        // The sign of requestId picks the origin: positive means a request, negative a rule, and 0
        // a manual order.
        if (job.requestId() > 0) {
            return "gui.servus_shuttles.production.origin.request";
        }
        return job.requestId() < 0
                ? "gui.servus_shuttles.production.origin.rule"
                : "gui.servus_shuttles.production.origin.manual";
    }

    /** One row per cpu. */
    private List<Line> cpuLines() {
        List<Line> result = new ArrayList<>();
        List<ProductionRows.CpuRow> cpus = ClientProduction.cpus();
        // The same no-cpu message as the crafting tab; otherwise there is one 30-pixel row per
        // cpu.
        if (cpus.isEmpty()) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_cpu"), COLOUR_DIM));
            return result;
        }
        for (ProductionRows.CpuRow cpu : cpus) {
            result.add(cpuLine(cpu));
        }
        return result;
    }

    /** A cpu in one row: name, icon, slot meter, buffer meter and the buffered items. */
    private Line cpuLine(ProductionRows.CpuRow cpu) {
        // The icon stack is built once per row, not once per frame.
        ItemStack icon = new ItemStack(ServusShuttlesBlocks.CRAFTING_CPU.get());
        Component title = Component.translatable("gui.servus_shuttles.production.cpu.title",
                cpu.cpu().toShortString(), cpu.sizeX(), cpu.sizeY(), cpu.sizeZ());

        Painter painter = (graphics, y, hovered) -> {
            shade(graphics, y, 30, hovered);
            graphics.item(icon, MARGIN + Production.CPU_ICON.x(), y + Production.CPU_ICON.y());
            clipped(graphics, title.getString(), Production.CPU_TITLE, y, COLOUR_TEXT);

            bar(graphics, Production.CPU_SLOT_BAR, y, cpu.inUse(), cpu.slots(), COLOUR_TEAL);
            // The buffer meter appears only when the cpu has buffer room, and it turns
            // alert-coloured once used reaches room, for example 64 of 64.
            if (cpu.room() > 0) {
                bar(graphics, Production.CPU_BUFFER_BAR, y, cpu.used(), cpu.room(),
                        cpu.used() >= cpu.room() ? COLOUR_ALERT : COLOUR_AMBER);
            }

            // Waiting work takes precedence over the slot count in the state text and turns it
            // alert-coloured.
            Component state = cpu.waiting() > 0
                    ? Component.translatable("gui.servus_shuttles.production.cpu.waiting", cpu.waiting())
                    : Component.translatable("gui.servus_shuttles.production.cpu.slots", cpu.inUse(), cpu.slots());
            clipped(graphics, state.getString(), Production.CPU_STATE, y, cpu.waiting() > 0 ? COLOUR_ALERT : COLOUR_DIM);

            paintBufferedItems(graphics, cpu, y);
        };
        // 30 pixels tall, with a tooltip but no click.
        return new Line(30, painter, () -> cpuTooltip(cpu, title), null);
    }

    /** The buffered items as icons with counts, and a +n for those that don't fit. */
    private void paintBufferedItems(GuiGraphicsExtractor graphics, ProductionRows.CpuRow cpu, int y) {
        int itemsX = MARGIN + Production.CPU_ITEMS.x();
        int itemsY = y + Production.CPU_ITEMS.y();
        // A cpu without buffer room shows a message in place of icons.
        if (cpu.room() <= 0) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.production.cpu.no_buffer"),
                    itemsX, itemsY + 4, COLOUR_DIM, false);
            return;
        }
        List<ProductionRows.BufferItem> items = cpu.buffered();
        // The layout decides from the item count how many icons fit; the rest are summed up as +n.
        int shown = Production.cpuItemsShown(items.size());
        for (int i = 0; i < shown; i++) {
            ProductionRows.BufferItem item = items.get(i);
            // Icons sit 18 pixels apart, and each count is drawn as the icon's decoration text.
            int x = itemsX + i * 18;
            graphics.item(item.item(), x, itemsY);
            graphics.itemDecorations(font, item.item(), x, itemsY, String.valueOf(item.count()));
            // Marks items that are leaving the buffer.
            if (item.leaving()) {
                // A two-pixel strip across the bottom of the 16-pixel icon.
                graphics.fill(x, itemsY + 14, x + 16, itemsY + 16, 0xFF8B8B8B);
            }
        }
        if (shown < items.size()) {
            // With 7 items and 4 shown, this draws +3 just right of the fourth icon, at itemsX +
            // 74.
            graphics.text(font, "+" + (items.size() - shown),
                    itemsX + shown * 18 + 2, itemsY + 4, COLOUR_DIM, false);
        }
    }

    /** The cpu's blocks, slots and buffer, with every buffered item and its order. */
    private static List<Component> cpuTooltip(ProductionRows.CpuRow cpu, Component title) {
        // Unlike the row, the tooltip lists every buffered item unclipped, each with its order.
        List<Component> list = new ArrayList<>();
        list.add(title);
        list.add(Component.translatable("gui.servus_shuttles.production.cpu.blocks",
                cpu.cpuBlocks(), cpu.bufferBlocks()));
        list.add(cpuLineText(cpu));
        // A cpu without buffer room ends its tooltip at the no-buffer line.
        if (cpu.room() <= 0) {
            list.add(Component.translatable("gui.servus_shuttles.production.cpu.no_buffer"));
            return list;
        }
        list.add(Component.translatable("gui.servus_shuttles.production.cpu.buffer", cpu.used(), cpu.room()));
        for (ProductionRows.BufferItem item : cpu.buffered()) {
            list.add(Component.translatable(item.leaving()
                    ? "gui.servus_shuttles.production.cpu.item_leaving"
                    : "gui.servus_shuttles.production.cpu.item",
                    item.count(), item.item().getHoverName(), item.order()));
        }
        return list;
    }

    /** Each warehouse with its zones and its fluid storage. */
    private List<Line> storageLines() {
        List<Line> result = new ArrayList<>();
        List<ProductionRows.StorageRow> warehouses = ClientProduction.storage();
        // Without any warehouse, only the message shows.
        if (warehouses.isEmpty()) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_warehouse"), COLOUR_DIM));
            return result;
        }
        for (ProductionRows.StorageRow warehouse : warehouses) {
            // Each warehouse contributes its header first, then the rows it covers.
            result.add(storageHeader(warehouse));
            // A name-only row with a zero total, so storageLine draws no bar for it.
            if (warehouse.total() <= 0) {
                // Shown when the warehouse has no item storage.
                result.add(storageLine(Component.translatable("gui.servus_shuttles.storage.racks_none").getString(),
                        "", 0, 0, COLOUR_DIM, COLOUR_TEAL));
            }
            for (ProductionRows.ZoneRow zone : warehouse.zones()) {
                // Unzoned space gets a translated label, and named zones show their name as it
                // stands.
                String name = zone.unzoned()
                        ? Component.translatable("gui.servus_shuttles.storage.no_zone").getString()
                        : zone.name();
                // A full zone turns both its text and its bar alert-coloured.
                result.add(storageLine(name, slots(zone.used(), zone.total()),
                        zone.used(), zone.total(),
                        zone.full() ? COLOUR_ALERT : COLOUR_TEXT,
                        zone.full() ? COLOUR_ALERT : COLOUR_TEAL));
            }
            // Fluid storage, in mB.
            if (warehouse.fluidCapacity() > 0) {
                // Fluid amounts are shortened through PickerStock.shortCount, like item slot
                // counts.
                result.add(storageLine(Component.translatable("gui.servus_shuttles.storage.fluid_row").getString(),
                        Component.translatable("gui.servus_shuttles.storage.mb",
                                PickerStock.shortCount(warehouse.fluid()),
                                PickerStock.shortCount(warehouse.fluidCapacity())).getString(),
                        warehouse.fluid(), warehouse.fluidCapacity(),
                        warehouse.fluidFull() ? COLOUR_ALERT : COLOUR_TEXT,
                        warehouse.fluidFull() ? COLOUR_ALERT : COLOUR_FLUID));
            }
        }
        return result;
    }

    /**
     * Both counts are shortened through PickerStock.shortCount before formatting.
     */
    private static String slots(long used, long total) {
        return Component.translatable("gui.servus_shuttles.storage.slots",
                PickerStock.shortCount(used), PickerStock.shortCount(total)).getString();
    }

    private Line storageHeader(ProductionRows.StorageRow warehouse) {
        // An empty warehouse name falls back to a translated generic label.
        String name = warehouse.name().isEmpty()
                ? Component.translatable("gui.servus_shuttles.storage.warehouse").getString()
                : warehouse.name();
        // A warehouse without item storage shows no numbers and, in the painter, no bar.
        String numbers = warehouse.total() > 0 ? slots(warehouse.used(), warehouse.total()) : "";
        int colour = warehouse.full() ? COLOUR_ALERT : COLOUR_TEAL;

        Painter painter = (graphics, y, hovered) -> {
            // The row is 14 pixels tall, with its content drawn two pixels down and the hover
            // shade covering the full height.
            shade(graphics, y, 14, hovered);
            clipped(graphics, name, Production.STORAGE_NAME, y + 2, COLOUR_HEAD);
            numbers(graphics, numbers, y + 2, warehouse.full() ? COLOUR_ALERT : COLOUR_HEAD);
            if (warehouse.total() > 0) {
                bar(graphics, Production.STORAGE_BAR, y + 2, warehouse.used(), warehouse.total(), colour);
            }
        };
        // The tooltip lists the warehouse's bays and gantries.
        return new Line(14, painter, () -> List.of(
                Component.literal(name),
                Component.translatable("gui.servus_shuttles.storage.bays", warehouse.bays()),
                Component.translatable("gui.servus_shuttles.storage.gantries", warehouse.gantries())), null);
    }

    private Line storageLine(String name, String numbers, long used, long total, int textColour, int barColour) {
        // Names under a header are indented; the numbers stay where they are.
        TerminalLayout.Rect namePart = new TerminalLayout.Rect(Production.STORAGE_NAME.x() + 8,
                Production.STORAGE_NAME.y(), Production.STORAGE_NAME.w() - 8, Production.STORAGE_NAME.h());
        // Uses the indented name rect but the shared STORAGE_NUMBERS and STORAGE_BAR rects, so
        // numbers and bars line up with the header's.
        Painter painter = (graphics, y, hovered) -> {
            clipped(graphics, name, namePart, y, textColour);
            numbers(graphics, numbers, y, textColour);
            if (total > 0) {
                bar(graphics, Production.STORAGE_BAR, y, used, total, barColour);
            }
        };
        // 11 pixels tall, with no hover shade, tooltip or click.
        return new Line(11, painter, null, null);
    }

    /** Right-aligned in the numbers column. */
    private void numbers(GuiGraphicsExtractor graphics, String numbers, int lineY, int colour) {
        TerminalLayout.Rect part = Production.STORAGE_NUMBERS;
        String shown = font.plainSubstrByWidth(numbers, part.w());
        // Right alignment: x is MARGIN + part.right() minus the clipped text's width, so a
        // 40-pixel string ends exactly at the column's right edge.
        graphics.text(font, shown, MARGIN + part.right() - font.width(shown), lineY + part.y(), colour, false);
    }

    /** The stored patterns, with the pattern storage's capacity and a button to create a new one. */
    private List<Line> patternLines() {
        List<Line> result = new ArrayList<>();
        ProductionRows.PatternsView patterns = ClientProduction.patterns();
        // A total of 0 means there is no pattern storage, and only that message shows, with no
        // new-pattern button.
        if (patterns.total() == 0) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_pattern_storage"), COLOUR_DIM));
            return result;
        }
        Component capacity = Component.translatable("gui.servus_shuttles.production.patterns_capacity",
                patterns.used(), patterns.total());
        result.add(new Line(14, (graphics, y, hovered) -> {
            graphics.text(font, capacity, MARGIN, y + 3, COLOUR_HEAD, false);
            // The capacity bar's left edge is WIDTH - MARGIN - 82, and the bar turns
            // alert-coloured once used reaches total.
            PanelPainter.bar(graphics, WIDTH - MARGIN - CAPACITY_BAR_WIDTH - 2, y + 3,
                    CAPACITY_BAR_WIDTH, 7, patterns.used(), patterns.total(),
                    patterns.used() >= patterns.total() ? COLOUR_ALERT : COLOUR_TEAL, 0xFF373737);
        }, null, null));

        // Menu button 102 starts a new pattern.
        Component add = Component.translatable("gui.servus_shuttles.production.new_pattern");
        // The button is as wide as its label plus 10 pixels, but the whole 16-pixel row is the
        // click target, since lineAt matches full-width rows.
        result.add(new Line(16,
                (graphics, y, hovered) -> RecipeEditorPopup.drawButton(graphics, font,
                        MARGIN, y + 1, font.width(add) + 10, 13, add.getString(), hovered),
                () -> List.of(Component.translatable("gui.servus_shuttles.production.new_pattern_hint")),
                () -> press(102)));

        // The empty message sits below the button, so a new pattern can still be started.
        if (patterns.rows().isEmpty()) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_patterns"), COLOUR_DIM));
        }
        for (ProductionRows.PatternRow row : patterns.rows()) {
            result.add(patternLine(row));
        }
        return result;
    }

    /** Clicking a pattern row asks the server to open it for editing. */
    private Line patternLine(ProductionRows.PatternRow row) {
        // The row text combines the result count, the result name and the inputs from
        // CraftingGrid.stacks.
        Component text = Component.translatable("gui.servus_shuttles.production.pattern_recipe",
                row.result().getCount(), row.result().getHoverName(), CraftingGrid.stacks(row.inputs()));

        Painter painter = (graphics, y, hovered) -> {
            if (hovered) {
                // Pattern rows use their own darker shade and full PATTERN_ROW height rather than
                // shade().
                graphics.fill(MARGIN, y, WIDTH - MARGIN, y + PATTERN_ROW, PATTERN_HOVER_SHADE);
            }
            // The icon sits 4 pixels in and the text 24, leaving room for the 16-pixel icon.
            graphics.item(row.result(), MARGIN + 4, y + 1);
            graphics.text(font, text, MARGIN + 24, y + 5, COLOUR_TEXT, false);
        };
        // The storage slot is shown one-based, so slot 0 reads as 1.
        Supplier<List<Component>> tooltip = () -> List.of(text,
                Component.translatable("gui.servus_shuttles.production.pattern_storage_at",
                        row.storage().toShortString(), row.slot() + 1),
                Component.translatable("gui.servus_shuttles.production.pattern_edit_hint"));
        // The click sends the storage position and slot; nothing changes locally here.
        return new Line(PATTERN_ROW, painter, tooltip,
                () -> ClientPacketDistributor.sendToServer(new EditPatternPayload(row.storage(), row.slot())));
    }

    private void press(int button) {
        // Button ids used by this screen are 102 for a new pattern, 103 save, 104 delete and 105
        // cancel, each handed to MenuButtons.press with the client and the menu.
        MenuButtons.press(minecraft, menu, button);
    }

    private List<Line> machineLines() {
        List<Line> result = new ArrayList<>();
        List<ProductionRows.MachineRow> machines = ClientProduction.machines();
        // Unlike the other tabs, there is no early return, so the data line section below still
        // shows when there are no machines.
        if (machines.isEmpty()) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.no_machines"), COLOUR_DIM));
        }
        for (ProductionRows.MachineRow machine : machines) {
            result.add(machineLine(machine));
        }
        List<ProductionRows.PackingRow> stations = ClientProduction.packing();
        List<ProductionRows.DuctRow> busiest = ClientProduction.busiest();
        // The data line section appears when there are packing stations or at least one duct
        // entry; with stations but no duct entry it shows the idle message.
        if (!stations.isEmpty() || !busiest.isEmpty()) {
            result.add(text(Component.translatable("gui.servus_shuttles.production.data_line"), COLOUR_TEXT));
            // Only the busiest duct is shown.
            if (busiest.isEmpty()) {
                result.add(text(Component.translatable("gui.servus_shuttles.production.line_idle"), COLOUR_DIM));
            } else {
                result.add(ductLine(busiest.get(0)));
            }
            for (ProductionRows.PackingRow station : stations) {
                result.add(packingLine(station));
            }
        }
        return result;
    }

    /** The duct's load against its bandwidth, with its position in the tooltip. */
    private Line ductLine(ProductionRows.DuctRow duct) {
        Component line = Component.translatable("gui.servus_shuttles.production.busiest_duct",
                duct.name(), duct.load(), duct.bandwidth());
        // PackingRow.busy decides the alert colour, the same test that packingUse applies.
        int colour = ProductionRows.PackingRow.busy(duct.load(), duct.bandwidth()) ? COLOUR_ALERT : COLOUR_DIM;
        // Spans the full list width, clipped to WIDTH - 2 * MARGIN.
        Painter painter = (graphics, y, hovered) ->
                clipped(graphics, line.getString(), MARGIN, y + 1, WIDTH - 2 * MARGIN, colour);
        Supplier<List<Component>> tooltip = () -> List.of(line,
                Component.translatable("gui.servus_shuttles.production.machine.at", duct.pos().toShortString()));
        return new Line(ROW, painter, tooltip, null);
    }

    /** The use in one direction, with the _busy key when it is at the rate. */
    private static Component packingUse(String direction, int used, int rate) {
        // For example, to_network while busy gives the key packing.to_network_busy, and otherwise
        // packing.to_network.
        String key = "gui.servus_shuttles.production.packing." + direction
                + (ProductionRows.PackingRow.busy(used, rate) ? "_busy" : "");
        return Component.translatable(key, used, rate);
    }

    private void paintMachineRow(GuiGraphicsExtractor graphics, int y, boolean hovered,
            ItemStack icon, String name, String state, int colour) {
        // The shared 20-pixel machine row: icon, name in the plain text colour, and state in the
        // caller's colour.
        shade(graphics, y, 20, hovered);
        graphics.item(icon, MARGIN + Production.MACHINE_ICON.x(), y + Production.MACHINE_ICON.y());
        clipped(graphics, name, Production.MACHINE_NAME, y, COLOUR_TEXT);
        clipped(graphics, state, Production.MACHINE_STATE, y, colour);
    }

    /** A packing station's use in both directions. */
    private Line packingLine(ProductionRows.PackingRow station) {
        // Packing stations reuse the machine row, with the block's own item as icon and its hover
        // name as the row name.
        ItemStack icon = new ItemStack(ServusShuttlesBlocks.PACKING_STATION.get());
        Component toNetwork = packingUse("to_network", station.toNetwork(), station.rate());
        Component toStorage = packingUse("to_storage", station.toStorage(), station.rate());
        Component state = Component.translatable("gui.servus_shuttles.production.packing.use", toNetwork, toStorage);

        Painter painter = (graphics, y, hovered) -> {
            // Busy in either direction wins over working, and no traffic in either direction dims
            // the row.
            boolean busy = station.busyToNetwork() || station.busyToStorage();
            boolean working = station.toNetwork() > 0 || station.toStorage() > 0;
            int colour = busy ? COLOUR_ALERT : working ? COLOUR_GOOD : COLOUR_DIM;
            paintMachineRow(graphics, y, hovered, icon, icon.getHoverName().getString(), state.getString(), colour);
        };
        Supplier<List<Component>> tooltip = () -> List.of(
                icon.getHoverName(), toNetwork, toStorage,
                Component.translatable("gui.servus_shuttles.production.machine.at", station.pos().toShortString()));
        return new Line(20, painter, tooltip, null);
    }

    private Component machineState(ProductionRows.MachineRow machine) {
        // Crafting with items left shows the count, crafting without shows just the item, blocked
        // adds the reason, and any other state is used as a machine. key suffix.
        return switch (machine.state()) {
            case "crafting" -> machine.left() > 0
                    ? Component.translatable("gui.servus_shuttles.production.machine.crafting_left",
                            machine.item().getHoverName(), machine.left())
                    : Component.translatable("gui.servus_shuttles.production.machine.crafting",
                            machine.item().getHoverName());
            case "blocked" -> Component.translatable("gui.servus_shuttles.production.machine.blocked",
                    machine.reason());
            default -> Component.translatable("gui.servus_shuttles.production.machine." + machine.state());
        };
    }

    private Line machineLine(ProductionRows.MachineRow machine) {
        Painter painter = (graphics, y, hovered) -> {
            // A problem overrides the state colour; otherwise only crafting shows as good.
            int colour = machine.problem() ? COLOUR_ALERT
                    : machine.state().equals("crafting") ? COLOUR_GOOD : COLOUR_DIM;
            paintMachineRow(graphics, y, hovered, machine.icon(), machine.name(), machineState(machine).getString(), colour);
            // The upkeep bar shows count against level, amber while stock remains and
            // alert-coloured at 0; it is hidden when the level is 0 or less.
            if (machine.upkeepLevel() > 0) {
                bar(graphics, Production.MACHINE_BAR, y, machine.upkeepCount(), machine.upkeepLevel(),
                        machine.upkeepCount() > 0 ? COLOUR_AMBER : COLOUR_ALERT);
            }
        };
        return new Line(20, painter, () -> machineTooltip(machine), null);
    }

    private List<Component> machineTooltip(ProductionRows.MachineRow machine) {
        List<Component> list = new ArrayList<>();
        list.add(Component.literal(machine.name()));
        list.add(machineState(machine));
        // makes below 0 means any pattern, above 0 gives a count, and 0 adds no line.
        if (machine.makes() < 0) {
            list.add(Component.translatable("gui.servus_shuttles.production.machine.any_pattern"));
        } else if (machine.makes() > 0) {
            list.add(Component.translatable("gui.servus_shuttles.production.machine.makes", machine.makes()));
        }
        if (machine.upkeepLevel() > 0) {
            list.add(Component.translatable("gui.servus_shuttles.production.upkeep",
                    machine.upkeep().getHoverName(), machine.upkeepCount(), machine.upkeepLevel()));
        }
        list.add(Component.translatable("gui.servus_shuttles.production.machine.at", machine.pos().toShortString()));
        return list;
    }

    /** Where `target` is painted this frame, from the same walk `extractLabels` paints with. */
    private int lineTop(Line target) {
        // Same start and step as the painting loop in extractLabels; if target is not in lines,
        // the offset just past the last row is returned.
        int y = LIST_Y - scrolls[selected];
        for (Line line : lines) {
            if (line == target) {
                return y;
            }
            y += line.height();
        }
        return y;
    }

    private Line lineAt(double mouseX, double mouseY) {
        if (!ClientProduction.online()) {
            return null;
        }
        // Mouse coordinates are made panel-relative by subtracting leftPos and topPos before the
        // list window bounds are checked.
        int x = (int) mouseX - leftPos;
        int y = (int) mouseY - topPos;
        if (x < MARGIN || x >= WIDTH - MARGIN || y < LIST_Y || y >= LIST_BOTTOM) {
            return null;
        }
        // Rows are half-open ranges [top, top + height), so a pointer on a shared edge belongs to
        // the lower row.
        int top = LIST_Y - scrolls[selected];
        for (Line line : lines) {
            if (y >= top && y < top + line.height()) {
                return line;
            }
            top += line.height();
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        if (menu.isEditing()) {
            // While editing, clicks reach only the popup buttons or the base screen; the tabs and
            // the list cannot be clicked.
            switch (popup.buttonAt(leftPos, topPos, mouseX, mouseY, menu.editing() == ProductionTerminalMenu.EDIT_EXISTING)) {
                case SAVE -> {
                    // Save, delete and cancel each become a menu button press, and each one
                    // consumes the click.
                    press(103);
                    return true;
                }
                case DELETE -> {
                    press(104);
                    return true;
                }
                case CANCEL -> {
                    press(105);
                    return true;
                }
                default -> {
                    // A click on no popup button, such as on an inventory slot, goes to the base
                    // screen.
                    return super.mouseClicked(event, doubleClick);
                }
            }
        }

        int x = (int) mouseX - leftPos;
        int y = (int) mouseY - topPos;

        // Tab hits test y against the strip and x against each rect's half-open range; a click in
        // a gap between tabs falls through to the list checks and then to the base screen.
        if (y >= TAB_Y && y < TAB_Y + TAB_HEIGHT) {
            List<TerminalLayout.Rect> rects = tabRects();
            for (int i = 0; i < tabs.size(); i++) {
                if (x >= rects.get(i).x() && x < rects.get(i).right()) {
                    // Switching tabs does not rebuild here; the next extractLabels sees linesTab
                    // differ and rebuilds.
                    selected = i;
                    return true;
                }
            }
        }

        Line line = lineAt(mouseX, mouseY);
        // A Hit takes the click in row-local coordinates; when it declines, the event goes to the
        // base screen, not to line.click.
        if (line != null && line.hit() != null) {
            if (line.hit().click(x - MARGIN, y - lineTop(line))) {
                return true;
            }
        } else if (line != null && line.click() != null) {
            // Plain rows run their click action and consume the event; rows with neither a Hit nor
            // a click fall through.
            line.click().run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is swallowed while editing, so the hidden list keeps its position.
        if (menu.isEditing()) {
            return true;
        }
        // Each wheel step moves 10 pixels, clamped to [0, maxScroll()]: scrollY 1 from a scroll of
        // 25 gives 15, and scrollY -3 from 0 gives 30 if the content allows it.
        scrolls[selected] = Math.max(0, Math.min(maxScroll(), scrolls[selected] - (int) (scrollY * 10)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape while editing cancels the edit through button 105 instead of closing the screen;
        // other keys, and Escape outside editing, go to the base screen.
        if (menu.isEditing() && event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            press(105);
            return true;
        }
        return super.keyPressed(event);
    }
}
