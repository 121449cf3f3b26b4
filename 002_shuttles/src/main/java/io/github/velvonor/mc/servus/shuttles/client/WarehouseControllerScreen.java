/*
 * Controller screen for a warehouse site. It shows an editable site name, upgrade and wireless
 * slots, a chunk map, a status column, storage bars, and a sites panel hanging right of the
 * machine body. Drawing and hovers read the latest status from ClientSiteStatus, which the
 * constructor clears; while it is EMPTY the status column and sites panel are skipped. The name
 * box sends a rename on focus loss, Enter, Escape and removal, but only when its cleaned form
 * differs from what was last sent. The label pass records where the online and energy lines
 * landed, and the hover pass reads those positions back.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.picker.PickerStock;
import io.github.velvonor.mc.servus.shuttles.controller.ControllerEnergy;
import io.github.velvonor.mc.servus.shuttles.controller.RenameSitePayload;
import io.github.velvonor.mc.servus.shuttles.controller.SiteStatusPayload;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.site.ChunkMapLayout;
import io.github.velvonor.mc.servus.shuttles.site.SiteCapacity;
import io.github.velvonor.mc.servus.shuttles.site.SiteName;
import io.github.velvonor.mc.servus.shuttles.terminal.SiteRow;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class WarehouseControllerScreen extends AbstractContainerScreen<WarehouseControllerMenu> {
    /**
     * ARGB colours, all fully opaque; CELL, CELL_OVER and CELL_HOME tint the chunk map, BAR_ITEMS
     * and BAR_FLUIDS the storage bars.
     */
    private static final int COLOUR_TEXT = 0xFF404040;
    private static final int COLOUR_NO_TRADE = 0xFFD07020;
    private static final int COLOUR_GOOD = 0xFF2E7D32;
    private static final int COLOUR_BAD = 0xFFB71C1C;
    private static final int COLOUR_DIM = 0xFF707070;
    private static final int CELL = 0xFF4E8A5A;
    private static final int CELL_OVER = 0xFFC0392B;
    private static final int CELL_HOME = 0xFFE0B040;
    private static final int MAP_BACKGROUND = 0xFF2A2D33;
    private static final int BAR_ITEMS = 0xFF2E8B7A;
    private static final int BAR_FLUIDS = 0xFF3A6EC0;

    /** How wide the storage panel's stock bars run. */
    private static final int STORAGE_WIDTH = 160;

    /** How wide the stats column runs. */
    private static final int STATUS_WIDTH = 96;
    /** Where the upgrade row's caption sits, above its slots. */
    private static final int UPGRADES_LABEL_Y = 130;
    /** Gap from the machine's right edge to the sites panel. */
    private static final int SITES_GAP = 2;

    /**
     * Sites panel width, row height, and the most rows listed; further sites are neither drawn nor
     * hoverable.
     */
    private static final int SITES_WIDTH = 120;
    private static final int SITE_ROW = 11;
    private static final int SITES_MAX = 16;
    /**
     * The name box, its focus on the last tick for spotting focus loss, and the raw text last sent
     * (the menu's name at init).
     */
    private EditBox name;
    private boolean nameWasFocused;
    private String sentName;
    /** The y of the online line and the energy line, for the hovers. */
    private int onlineLineY = -1;
    private int energyLineY = -1;

    public WarehouseControllerScreen(WarehouseControllerMenu menu, Inventory playerInventory, Component title) {
        // 176 by 256 is the machine body; the sites panel is drawn outside it.
        super(menu, playerInventory, title, 176, 256);
        ClientSiteStatus.clear();
    }

    @Override
    protected void init() {
        super.init();
        // The inventory caption sits at y 163, below the storage rows and above the player
        // inventory drawn from y 174.
        this.inventoryLabelY = 163;
        // The box takes the title's place, inset by titleLabelX on both sides; extractLabels draws
        // no title text.
        this.name = new EditBox(this.font, this.leftPos + this.titleLabelX, this.topPos + this.titleLabelY,
                this.imageWidth - 2 * this.titleLabelX, 10,
                Component.translatable("gui.servus_shuttles.controller.name"));
        this.name.setMaxLength(32);
        // The grid name anyway, so an unnamed site shows the coords.
        this.name.setHint(Component.literal(SiteName.display("", this.menu.pos().getX(), this.menu.pos().getZ())));
        this.name.setBordered(false);
        this.name.setTextColor(COLOUR_TEXT);
        this.name.setTextShadow(false);
        this.name.setTooltip(Tooltip.create(Component.translatable("gui.servus_shuttles.controller.name_hint")));
        this.name.setValue(this.menu.name());
        // Starting sentName at the menu's name means opening and closing without edits sends
        // nothing.
        this.sentName = this.menu.name();
        addRenderableWidget(this.name);
    }

    /** Sends the name only when its cleaned form changed. */
    private void sendName() {
        String typed = this.name.getValue();
        // Both sides go through SiteName.clean for the comparison, but the raw typed text is what
        // is stored and sent.
        if (!SiteName.clean(typed).equals(SiteName.clean(this.sentName))) {
            this.sentName = typed;
            ClientPacketDistributor.sendToServer(new RenameSitePayload(typed));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean focused = this.name.isFocused();
        // Sends once, on the tick the box goes from focused to unfocused, such as after a click
        // elsewhere.
        if (this.nameWasFocused && !focused) {
            sendName();
        }
        this.nameWasFocused = focused;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // 256 is the GLFW code for Escape, 257 and 335 Enter and keypad Enter. Escape is checked
        // before focus so it still closes while the box has focus.
        if (keyCode == 256) {
            // Escape saves the name before closing.
            sendName();
            return super.keyPressed(event);
        } else if (this.name.isFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                // Enter commits the name and leaves the box, consuming
                // the key.
                sendName();
                this.name.setFocused(false);
                return true;
            }
            // It is a text box: e/t and every other letter type text.
            if (this.name.keyPressed(event) || this.name.canConsumeInput()) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Closing by any other road still keeps the edit.
        sendName();
        // When Escape already sent, the sendName just above finds the cleaned forms equal and
        // sends nothing again.
        super.removed();
    }

    /** The upgrade row's rectangle in panel coordinates. */
    private TerminalLayout.Rect upgradesRow() {
        // One 18-pixel cell per upgrade slot from the menu's first upgrade x, at y 142, twelve
        // below the caption; zero slots give a zero-width row.
        return new TerminalLayout.Rect(this.menu.upgradeX(0), 142,
                this.menu.upgradeSlots() * 18, 18);
    }

    /** Where the wireless-terminal seat sits. */
    private static TerminalLayout.Rect wirelessSlot() {
        // Its caption is right-aligned to x 169 in extractLabels.
        return new TerminalLayout.Rect(152, 142, 18, 18);
    }

    /** The map's inset on the panel. */
    private static TerminalLayout.Rect map() {
        // A 60-pixel square at (8, 36); the status column starts at x 74 beside it and storage at
        // y 100 below it.
        return new TerminalLayout.Rect(8, 36, 60, 60);
    }

    /** Hovers for the upgrades row, the map, the sites, the storage and the status lines. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Panel-relative mouse position for the area checks; siteUnder takes screen coordinates
        // since the sites panel lies outside the body.
        int x = mouseX - this.leftPos;
        int y = mouseY - this.topPos;
        SiteStatusPayload status = ClientSiteStatus.status();
        TerminalLayout.Rect wireless = wirelessSlot();
        // Starts one pixel left of the slot and at the caption's y, so hovering the right-aligned
        // caption counts too.
        boolean overWireless = x >= wireless.x() - 1 && x < wireless.right()
                && y >= UPGRADES_LABEL_Y && y < wireless.bottom();
        // The slot explanations only show when no item is carried or
        // hovered, so they do not hide item tooltips.
        boolean emptyHand = this.menu.getCarried().isEmpty()
                && (this.hoveredSlot == null || !this.hoveredSlot.hasItem());
        // Only the first matching branch shows a tooltip. The upgrade and wireless hovers come
        // first but need an empty hand, so item tooltips there win.
        SiteRow site = siteUnder(mouseX, mouseY, status);
        if (emptyHand && upgradesRow().coversRow(x, y, UPGRADES_LABEL_Y)) {
            wrappedTooltip(graphics, "gui.servus_shuttles.controller.upgrades.tooltip", mouseX, mouseY);
        } else if (emptyHand && overWireless) {
            wrappedTooltip(graphics, "gui.servus_shuttles.controller.wireless.tooltip", mouseX, mouseY);
        } else if (overStatusLine(this.energyLineY, x, y)) {
            wrappedTooltip(graphics, "gui.servus_shuttles.controller.energy.tooltip", mouseX, mouseY);
        } else if (map().contains(x, y)) {
            wrappedTooltip(graphics, "gui.servus_shuttles.controller.map.tooltip", mouseX, mouseY);
        } else if (site != null) {
            List<Component> lines = List.of(
                    Component.literal(site.name()),
                    Component.translatable("gui.servus_shuttles.site.state."
                            + site.remoteState().name().toLowerCase(Locale.ROOT)));
            graphics.setComponentTooltipForNextFrame(this.font, lines, mouseX, mouseY);
        } else if (!status.storage().equals(ProductionRows.StorageRow.EMPTY) && overStorageLine(0, x, y)) {
            graphics.setComponentTooltipForNextFrame(
                    this.font, itemsTooltip(status.storage()), mouseX, mouseY);
        } else if (!status.storage().equals(ProductionRows.StorageRow.EMPTY) && overStorageLine(1, x, y)) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(Component.translatable(
                    "gui.servus_shuttles.storage.gantries", status.storage().gantries())), mouseX, mouseY);
        } else if (overStatusLine(this.onlineLineY, x, y) && !status.summary().getString().isEmpty()) {
            // A line cut off in the panel hangs in full off the edge.
            graphics.setTooltipForNextFrame(this.font, this.font.split(status.summary(), 200), mouseX, mouseY);
        }
    }

    private void wrappedTooltip(GuiGraphicsExtractor graphics, String key, int mouseX, int mouseY) {
        graphics.setTooltipForNextFrame(
                this.font, this.font.split(Component.translatable(key), 180), mouseX, mouseY);
    }

    /** Storage rows: index 0 is the item bar, 1 the fluid bar. */
    private static boolean overStorageLine(int index, int x, int y) {
        // Rows are 15 pixels tall from y 100: index 0 covers y 100 to 114, index 1 y 115 to 129,
        // matching renderStorage's steps.
        int top = 100 + index * 15;
        return x >= 8 && x < 8 + STORAGE_WIDTH && y >= top && y < top + 15;
    }

    /** The bay count, then any full zones in red. */
    private static List<Component> itemsTooltip(ProductionRows.StorageRow storage) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.servus_shuttles.storage.bays", storage.bays()));
        List<String> full = storage.fullZones();
        if (!full.isEmpty()) {
            lines.add(Component.translatable("gui.servus_shuttles.storage.full_zones",
                            String.join(", ", full))
                    .withStyle(ChatFormatting.RED));
        }
        return lines;
    }

    private static boolean overStatusLine(int lineY, int x, int y) {
        // A negative lineY means the line was not drawn this frame. The hover has no right bound
        // and spans one 9-pixel text row.
        return lineY >= 0 && x >= 74 && y >= lineY && y < lineY + 9;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The body is drawn first, then slots, inventory and map, and the sites panel last, right
        // of the body.
        PanelPainter.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        if (this.menu.upgradeSlots() > 0) {
            PanelPainter.slots(graphics, this.leftPos, this.topPos,
                    upgradesRow(), this.menu.upgradeSlots(), this.menu.upgradeSlots());
        }
        PanelPainter.slots(graphics, this.leftPos, this.topPos, wirelessSlot(), 1, 1);
        PanelPainter.playerInventory(graphics, this.leftPos, this.topPos,
                174, this.menu.hotbarY());
        renderMap(graphics, ClientSiteStatus.status());
        renderSites(graphics, ClientSiteStatus.status());
    }

    /** The sites panel as a neighbouring area (it hangs right of the machine). */
    public List<Rect2i> extraAreas() {
        SiteStatusPayload status = ClientSiteStatus.status();
        // Compared by identity, so only the shared EMPTY instance counts as no status; then no
        // panel area is reported.
        if (status == SiteStatusPayload.EMPTY) {
            return List.of();
        }
        return List.of(new Rect2i(sitesLeft(), this.topPos, SITES_WIDTH, sitesHeight(status)));
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        // Clicks inside the sites panel are not treated as clicks outside the screen.
        boolean onPanel = extraAreas().stream().anyMatch(area -> mouseX >= area.getX()
                && mouseX < area.getX() + area.getWidth()
                && mouseY >= area.getY()
                && mouseY < area.getY() + area.getHeight());
        return !onPanel && super.hasClickedOutside(mouseX, mouseY, left, top);
    }

    /** The explanation shown beside incapable machines. */
    private static Component hint(SiteStatusPayload status) {
        // Hint 2 carries the needed amount as an argument, 1 has none; any other value gives an
        // empty line.
        return switch (status.hint()) {
            case 2 -> Component.translatable("gui.servus_shuttles.controller.sites.no_power", status.needs());
            case 1 -> Component.translatable("gui.servus_shuttles.controller.sites.no_upgrade");
            default -> Component.empty();
        };
    }

    /** Rows in the sites panel: the hint's wrapped lines when incapable, else the listed sites. */
    private int panelRows(SiteStatusPayload status) {
        // Incapable machines size by the hint wrapped at 108 pixels, capable ones by the site
        // count capped at 16. Both give at least one row, so an empty list still fits the none
        // line.
        if (!status.capable()) {
            // No more than the sites panel's width, or the hint runs
            // out beside it.
            return Math.max(1, this.font.split(hint(status), SITES_WIDTH - 12).size());
        }
        return Math.max(1, Math.min(SITES_MAX, status.sites().size()));
    }

    /** The panel's height: header, rows, slack. */
    private int sitesHeight(SiteStatusPayload status) {
        // Example: four sites give 18 + 4 * 11 + 4 = 66 pixels; the 18 holds the heading drawn at
        // y 6.
        return 18 + panelRows(status) * SITE_ROW + 4;
    }

    /** Beside the machine, right of its body. */
    private int sitesLeft() {
        return this.leftPos + this.imageWidth + SITES_GAP;
    }

    private void renderSites(GuiGraphicsExtractor graphics, SiteStatusPayload status) {
        if (status == SiteStatusPayload.EMPTY) {
            return;
        }
        int rows = panelRows(status);
        int left = sitesLeft();
        PanelPainter.panel(graphics, left, this.topPos, SITES_WIDTH, sitesHeight(status));
        graphics.text(this.font,
                Component.translatable("gui.servus_shuttles.controller.sites"),
                left + 6, this.topPos + 6, COLOUR_TEXT, false);
        // The hint wraps at the same width panelRows counted, so the panel height fits its lines.
        if (!status.capable()) {
            int y = this.topPos + 19;
            for (FormattedCharSequence line : this.font.split(hint(status), SITES_WIDTH - 12)) {
                graphics.text(this.font, line, left + 6, y, COLOUR_NO_TRADE, false);
                y += SITE_ROW;
            }
            return;
        }
        if (status.sites().isEmpty()) {
            graphics.text(this.font,
                    Component.translatable("gui.servus_shuttles.controller.sites.none"),
                    left + 6, this.topPos + 19, COLOUR_DIM, false);
            return;
        }
        // rows is between 1 and the list size here, since the list is non-empty, so get(i) stays
        // in range.
        for (int i = 0; i < rows; i++) {
            SiteRow site = status.sites().get(i);
            int y = this.topPos + 18 + i * SITE_ROW;
            // One marker colour per remote state; sleeping reuses CELL_HOME.
            int mark = switch (site.remoteState()) {
                case ONLINE -> 0xFF40B040;
                case SLEEPING -> CELL_HOME;
                case UNREACHABLE -> 0xFFC03030;
            };
            graphics.fill(left + 6, y + 1, left + 12, y + 7, mark);
            // Names are cut to 99 pixels: text starts at left + 15 after the 6-pixel marker,
            // leaving 6 pixels on the right.
            String siteName = this.font.plainSubstrByWidth(site.name(), SITES_WIDTH - 21);
            // Sites without trade share COLOUR_NO_TRADE with the incapable hint.
            graphics.text(this.font, siteName, left + 15, y,
                    site.trade() ? COLOUR_TEXT : COLOUR_NO_TRADE, false);
        }
    }

    /** The sites panel row under the cursor, or null. */
    private SiteRow siteUnder(int mouseX, int mouseY, SiteStatusPayload status) {
        // y counts from the first row; below the listed rows the index runs past the list and null
        // is returned. Example: 40 pixels below topPos gives y 22, row 2.
        int x = mouseX - sitesLeft();
        int y = mouseY - this.topPos - 18;
        if (x < 0 || x >= SITES_WIDTH || y < 0) {
            return null;
        }
        int row = y / SITE_ROW;
        return row < Math.min(SITES_MAX, status.sites().size()) ? status.sites().get(row) : null;
    }

    /** The site's chunks on a grid, home marked, tinted when over capacity. */
    private void renderMap(GuiGraphicsExtractor graphics, SiteStatusPayload status) {
        var map = map();
        PanelPainter.inset(graphics, this.leftPos, this.topPos, map);
        int left = this.leftPos + map.x();
        int top = this.topPos + map.y();
        graphics.fill(left, top, left + map.w(), top + map.h(), MAP_BACKGROUND);
        if (status == SiteStatusPayload.EMPTY) {
            return;
        }
        boolean over = status.capacityState() == SiteCapacity.State.OVER;
        // The layout takes the map's width and returns a cell size and per-cell offsets from the
        // map's corner.
        ChunkMapLayout.Layout layout = ChunkMapLayout.layout(status.chunks(), status.home(), map.w());
        int cell = layout.cell();
        // Cells of 4 pixels or more lose a pixel on the right and bottom to leave a gap; smaller
        // cells touch.
        int gap = cell >= 4 ? 1 : 0;
        for (ChunkMapLayout.Cell c : layout.cells()) {
            // The home chunk keeps CELL_HOME even when the site is over capacity.
            int colour = c.home() ? CELL_HOME : over ? CELL_OVER : CELL;
            graphics.fill(left + c.x(), top + c.y(),
                    left + c.x() + cell - gap, top + c.y() + cell - gap, colour);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        SiteStatusPayload status = ClientSiteStatus.status();
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, COLOUR_TEXT, false);
        Component upgrades = Component.translatable("gui.servus_shuttles.controller.upgrades");
        graphics.text(this.font, upgrades, this.menu.upgradeX(0) - 1, UPGRADES_LABEL_Y + 1, COLOUR_TEXT, false);
        Component wireless = Component.translatable("gui.servus_shuttles.controller.wireless");
        graphics.text(this.font, wireless, 169 - this.font.width(wireless), UPGRADES_LABEL_Y + 1, COLOUR_TEXT, false);
        // Reset each label pass, so the status hovers stay off when their lines were not drawn.
        this.onlineLineY = -1;
        this.energyLineY = -1;
        if (status != SiteStatusPayload.EMPTY) {
            renderStatus(graphics, status);
        }
        if (!status.storage().equals(ProductionRows.StorageRow.EMPTY)) {
            renderStorage(graphics, status.storage());
        }
    }

    private void renderStorage(GuiGraphicsExtractor graphics, ProductionRows.StorageRow storage) {
        // Items on the y 100 row, fluids on y 115; each is a caption plus a 4-pixel bar at y + 10.
        int y = 100;
        // A zero total draws no bar, only the dimmed no-racks text.
        if (storage.total() > 0) {
            storageLine(graphics, Component.translatable("gui.servus_shuttles.storage.items",
                    PickerStock.shortCount(storage.used()), PickerStock.shortCount(storage.total())),
                    y, storage.used(), storage.total(),
                    storage.full() ? COLOUR_BAD : BAR_ITEMS);
        } else {
            graphics.text(this.font,
                    Component.translatable("gui.servus_shuttles.storage.no_racks"),
                    8, y, COLOUR_DIM, false);
        }
        y += 15;
        if (storage.fluidCapacity() > 0) {
            storageLine(graphics, Component.translatable("gui.servus_shuttles.storage.fluids",
                    PickerStock.shortCount(storage.fluid()), PickerStock.shortCount(storage.fluidCapacity())),
                    y, storage.fluid(), storage.fluidCapacity(),
                    storage.fluidFull() ? COLOUR_BAD : BAR_FLUIDS);
        } else {
            graphics.text(this.font,
                    Component.translatable("gui.servus_shuttles.storage.no_gantry"),
                    8, y, COLOUR_DIM, false);
        }
    }

    private void storageLine(GuiGraphicsExtractor graphics, Component text, int y, long value, long max, int colour) {
        // The caption is cut to the bar's 160-pixel width.
        graphics.text(this.font, this.font.plainSubstrByWidth(text.getString(), STORAGE_WIDTH), 8, y, COLOUR_TEXT, false);
        PanelPainter.bar(graphics, 8, y + 10, STORAGE_WIDTH, 4, value, max, colour, 0xFF373737);
    }

    /** The status column beside the map. */
    private void renderStatus(GuiGraphicsExtractor graphics, SiteStatusPayload status) {
        // Starts level with the map's top; each lines call returns the next y after a one-pixel
        // gap.
        int y = 36;
        // Online code 0 is drawn in COLOUR_GOOD; 2 and every other value use two different offline
        // texts, both in COLOUR_BAD.
        Component online = switch (status.online()) {
            case 0 -> Component.translatable("gui.servus_shuttles.controller.online");
            case 2 -> Component.translatable("gui.servus_shuttles.controller.offline_multiple");
            default -> Component.translatable("gui.servus_shuttles.controller.offline_none");
        };
        this.onlineLineY = y;
        y = lines(graphics, online, y, status.online() == 0 ? COLOUR_GOOD : COLOUR_BAD);
        y = lines(graphics, Component.translatable("gui.servus_shuttles.controller.chunks", status.chunks().size()),
                y, COLOUR_TEXT);
        // Only COVERED and OVER add a line; other states leave y unchanged.
        y = switch (status.capacityState()) {
            case COVERED -> lines(graphics,
                    Component.translatable("gui.servus_shuttles.controller.covered", status.chunks().size(), status.capacity()),
                    y, COLOUR_GOOD);
            case OVER -> lines(graphics,
                    Component.translatable("gui.servus_shuttles.controller.over", status.chunks().size(), status.capacity()),
                    y, COLOUR_BAD);
            default -> y;
        };
        // Recorded before drawing, so the hover finds the energy line wherever the earlier lines
        // left it.
        this.energyLineY = y;
        // Red when out of power, or when the sites hint reports too
        // little power.
        boolean energyOk = !status.noPower() && (status.capable() || status.hint() != 2);
        y = lines(graphics, Component.translatable("gui.servus_shuttles.controller.energy_use",
                ControllerEnergy.format(status.energy()),
                ControllerEnergy.format(status.energyCapacity()),
                ControllerEnergy.format(status.used())), y, energyOk ? COLOUR_TEXT : COLOUR_BAD);
        if (status.noPower()) {
            y = lines(graphics, Component.translatable("gui.servus_shuttles.controller.no_power"), y, COLOUR_BAD);
        }
        // The returned y is unused because the wake line is last.
        if (!status.wake().getString().isEmpty()) {
            lines(graphics, status.wake(), y, status.wakeAlert() ? COLOUR_BAD : COLOUR_TEXT);
        }
    }

    /** Draws wrapped lines from y, stopping past y 90; returns the next y. */
    private int lines(GuiGraphicsExtractor graphics, Component text, int y, int colour) {
        // The y check runs before each line. Example: three lines from y 72 draw at 72, 81 and 90,
        // and the method returns 100.
        for (FormattedCharSequence line : this.font.split(text, STATUS_WIDTH)) {
            if (y > 90) {
                break;
            }
            graphics.text(this.font, line, 74, y, colour, false);
            y += 9;
        }
        return y + 1;
    }
}
