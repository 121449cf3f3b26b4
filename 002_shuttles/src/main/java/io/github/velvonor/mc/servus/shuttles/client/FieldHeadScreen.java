/*
 * Draws and runs the field head's container screen: five pages chosen by tabs that hang off the
 * panel's left edge, each filled with readings taken from the menu on every frame. Before each
 * frame, updateWidgets decides which step buttons, mode buttons and amount boxes the current page
 * shows, and syncPickers copies the menu's selections and stock maps into the three item pickers.
 * Input leaves the screen in three ways. Numbered button presses go through MenuButtons, picker
 * choices and typed amounts go to the server as payloads, and tab clicks set the menu's page
 * directly. While a picker popup is open, it gets first claim on mouse, scroll and key input, and
 * it receives every click.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;
import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.shuttles.field.ChooseAntiCorrosionPayload;
import io.github.velvonor.mc.servus.shuttles.field.ChooseFertilizerPayload;
import io.github.velvonor.mc.servus.shuttles.field.ChooseFieldCropPayload;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeMode;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldAmount;
import io.github.velvonor.mc.servus.shuttles.field.FieldCorrosion;
import io.github.velvonor.mc.servus.shuttles.field.FieldDuration;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldThreshold;
import io.github.velvonor.mc.servus.shuttles.field.FieldWork;
import io.github.velvonor.mc.servus.shuttles.field.SetFieldAmountPayload;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The field head's screen: tabbed pages for the field, water, fertilizer,
 * stock and upgrades.
 */
public class FieldHeadScreen extends AbstractContainerScreen<FieldHeadMenu> {
    /**
     * Page content runs from MARGIN to RIGHT, x 8 to 256 inside the 264-wide panel, so WIDTH (248)
     * is the span used by the water bar, picker buttons and wrapped status text.
     */
    private static final int MARGIN = 8;
    private static final int WIDTH = 248;
    private static final int RIGHT = MARGIN + WIDTH;
    /**
     * Colours are ARGB with full alpha; the warn and due colours are chosen per line from the
     * status being shown.
     */
    private static final int COLOUR_TEXT = 0xFF404040;
    private static final int COLOUR_HINT = 0xFF707070;
    private static final int COLOUR_DUE = 0xFF2E7D32;
    private static final int COLOUR_WARN = 0xFFA04000;
    private static final int COLOUR_WATER = 0xFF3F76E4;
    private static final int COLOUR_DRY = 0xFF9A8F80;
    private static final int COLOUR_RIPE = 0xFFD8B33A;
    private static final int COLOUR_MARK = 0xFF202020;
    private static final int COLOUR_PROBLEM = 0xFFD02020;
    private static final int COLOUR_TAB = 0xFF9A9A9A;

    /**
     * Tabs are 28 wide and spaced 28 apart starting at y 10, so the fifth page's tab spans y 122
     * to 148 from the panel's top.
     */
    private static final int TAB_WIDTH = 28;
    private static final int TAB_HEIGHT = 26;
    private static final int TAB_TOP = 10;
    private static final int TAB_STRIDE = 28;

    /**
     * The down and up step buttons sit at x 226 and 242 and are 14 wide, so the up button ends
     * exactly at RIGHT (256).
     */
    private static final int STEP_W = 14;
    private static final int STEP_DOWN_X = 226;
    private static final int STEP_UP_X = 242;
    private static final int RIPE_Y = 44;
    /**
     * The ripe bar starts 82 pixels into the content, at x 90, and runs to RIGHT, giving a width
     * of 166.
     */
    private static final int RIPE_X = MARGIN + 82;
    private static final int RIPE_W = RIGHT - RIPE_X;
    private static final int RIPE_H = 7;
    private static final int THRESHOLD_Y = 60;
    private static final int WORK_Y = 80;
    private static final int WATER_Y = 44;
    private static final int BAR_Y = 56;
    private static final int BAR_H = 8;
    private static final int WATER_RATE_Y = 70;

    private static final int CORROSION_Y = 84;

    /**
     * The ripe bar's click and tooltip area extends this many pixels above and below the 7-pixel
     * bar, making it 13 pixels tall.
     */
    private static final int SLIDER_GRACE = 3;

    private static final int RADIUS_TEXT_X = 30;
    private static final int SIZE_Y = 44;

    private static final int MODE_Y = 44;
    private static final int MODE_H = 14;
    /**
     * Indexed by FertilizeMode ordinal, so each mode needs an entry in both arrays; the three
     * spans are x 8–58, 60–160 and 162–256.
     */
    private static final int[] MODE_X = {MARGIN, MARGIN + 52, MARGIN + 154};
    private static final int[] MODE_W = {50, 100, 94};
    private static final int FERTILIZE_Y = 64;
    private static final int FERTILIZE_STATUS_Y = 82;

    /**
     * Four stock columns of 43 pixels start at x 84 and end at 84 + 4 × 43 = 256, flush with
     * RIGHT; row labels use the space to the left of TABLE_X.
     */
    private static final int TABLE_X = 84;
    private static final int COLUMN_W = 43;
    private static final int HEADER_Y = 18;
    private static final int WAREHOUSE_Y = 40;
    private static final int HEAD_Y = 54;
    private static final int RULE_Y = 67;
    /**
     * KEEP, HARVEST_LIMIT and FERTILIZE_BELOW are the tops of rows that hold 14-pixel amount
     * boxes, spaced 17 apart.
     */
    private static final int KEEP_Y = 72;
    private static final int HARVEST_LIMIT_Y = 89;
    private static final int FERTILIZE_BELOW_Y = 106;
    private static final int AMOUNT_BOX_W = 38;
    private static final int AMOUNT_BOX_H = 14;
    private static final int ROW_H = 12;
    private static final int COLOUR_RULE = 0xFF8B8B8B;
    /**
     * The most wrapped lines that wrapped() draws, nine pixels apart.
     */
    private static final int ROWS = 3;

    private final ItemPicker cropPicker;
    private final ItemPicker fertilizerPicker;
    private final ItemPicker antiCorrosionPicker;
    /**
     * The map objects last handed to the pickers; syncPickers compares them by reference, so the
     * pickers are re-keyed only when the menu returns a different map.
     */
    private java.util.Map<Identifier, Long> cropPickerStock;
    private java.util.Map<Identifier, Long> supplyPickerStock;
    /**
     * Both lists are cleared and refilled in init, which runs again whenever the screen is
     * rebuilt.
     */
    private final List<Button> modeButtons = new ArrayList<>();
    private final List<AmountField> amountFields = new ArrayList<>();

    private Button harvestDown;
    private Button harvestUp;
    private Button fertilizeDown;
    private Button fertilizeUp;
    /** The slider's drawn spot while a drag is tracking the cursor, 0 when idle. */
    private int sliderPercent;

    public FieldHeadScreen(FieldHeadMenu menu, Inventory playerInventory, Component title) {
        // The panel is 264 by 236, and the page tabs are drawn outside it, to its left.
        super(menu, playerInventory, title, 264, 236);

        // A picker choice goes straight to the server as a payload, not as a menu button id; the
        // crop entries come from CropPickerEntries, and the other two pickers come from item tags
        // with a translated "none" entry.
        this.cropPicker = picker("crop_picker", "crop_no_stock",
                CropPickerEntries.build(), entry ->
                        ClientPacketDistributor.sendToServer(new ChooseFieldCropPayload(entry.itemId())));
        this.fertilizerPicker = picker("fertilizer_picker", "fertilizer_no_stock",
                TagPickerEntries.build(
                        FieldHeadBlockEntity.FERTILIZER,
                        Component.translatable("gui.servus_shuttles.field_head.fertilizer_none")),
                entry -> ClientPacketDistributor.sendToServer(
                        new ChooseFertilizerPayload(entry.itemId())));
        this.antiCorrosionPicker = picker("anti_corrosion_picker", "anti_corrosion_no_stock",
                TagPickerEntries.build(
                        FieldHeadBlockEntity.ANTI_CORROSION,
                        Component.translatable("gui.servus_shuttles.field_head.anti_corrosion_none")),
                entry -> ClientPacketDistributor.sendToServer(
                        new ChooseAntiCorrosionPayload(entry.itemId())));
    }

    /** A picker with the translatable keys the three of them share. */
    private static ItemPicker picker(
            String title, String zeroHint, java.util.List<ItemPicker.Entry> entries,
            java.util.function.Consumer<ItemPicker.Entry> onPick) {
        // Both keys share the field head prefix, so "crop_picker" becomes
        // "gui.servus_shuttles.field_head.crop_picker".
        var picker = new ItemPicker(Component.translatable("gui.servus_shuttles.field_head." + title), onPick);
        picker.setEntries(entries);
        picker.setZeroHint(Component.translatable("gui.servus_shuttles.field_head." + zeroHint));
        return picker;
    }

    /** The picker the current page shows, or null when it has none. */
    private ItemPicker pagePicker() {
        // The water page owns the anti-corrosion picker; the stock and upgrade pages have none, so
        // they get no picker tooltip or picker clicks.
        return switch (menu.page()) {
            case FIELD -> cropPicker;
            case FERTILIZER -> fertilizerPicker;
            case WATER -> antiCorrosionPicker;
            default -> null;
        };
    }

    /**
     * Checks the pickers in the order crop, fertilizer, anti-corrosion and returns the first one
     * open, or null so callers fall back to normal page handling.
     */
    private ItemPicker openPicker() {
        if (cropPicker.isOpen()) {
            return cropPicker;
        }
        if (fertilizerPicker.isOpen()) {
            return fertilizerPicker;
        }
        return antiCorrosionPicker.isOpen() ? antiCorrosionPicker : null;
    }

    private void syncPickers() {
        // In harvest-only mode an empty id is selected, so no crop entry shows as chosen.
        cropPicker.setSelected(menu.harvestOnly() ? "" : ItemPicker.Entry.idOf(menu.crop()));
        // Re-keying happens only when the menu returns a new map object, not on every frame.
        if (menu.stock() != cropPickerStock) {
            cropPickerStock = menu.stock();
            cropPicker.setStock(CropPickerEntries.keyed(cropPickerStock));
        }
        fertilizerPicker.setSelected(ItemPicker.Entry.idOf(menu.fertilizer()));
        antiCorrosionPicker.setSelected(ItemPicker.Entry.idOf(menu.antiCorrosion()));
        if (menu.supplyStock() != supplyPickerStock) {
            supplyPickerStock = menu.supplyStock();
            // The fertilizer and anti-corrosion pickers both read the one supply stock map.
            fertilizerPicker.setStock(CropPickerEntries.keyed(supplyPickerStock));
            antiCorrosionPicker.setStock(CropPickerEntries.keyed(supplyPickerStock));
        }
    }

    @Override
    protected void init() {
        super.init();
        // Keep the row of tabs hung off the left edge on screen.
        leftPos = Math.max(TAB_WIDTH, leftPos);
        topPos = Math.max(0, topPos);
        // Centres the nine 18-pixel inventory columns (162 wide) between MARGIN and RIGHT: 8 +
        // (256 − 8 − 162) / 2 = 51.
        inventoryLabelX = MARGIN + (RIGHT - MARGIN - 18 * 9) / 2;
        inventoryLabelY = 143;
        // The three pickers share one button spot and popup area; only the current page's picker
        // is drawn and receives page clicks, so they do not compete.
        cropPicker.setButton(leftPos + MARGIN, topPos + 17, WIDTH);
        cropPicker.setArea(leftPos, topPos, imageWidth, imageHeight);
        // Button ids sent to the menu: 1 and 2 move the harvest threshold, 3 plus the mode ordinal
        // picks a fertilize mode, 6 and 7 step the fertilize percent, and 8 and up come from the
        // ripe slider.
        harvestDown = stepButton("-", THRESHOLD_Y - 2, STEP_DOWN_X, 1);
        harvestUp = stepButton("+", THRESHOLD_Y - 2, STEP_UP_X, 2);
        fertilizerPicker.setButton(leftPos + MARGIN, topPos + 17, WIDTH);
        fertilizerPicker.setArea(leftPos, topPos, imageWidth, imageHeight);
        antiCorrosionPicker.setButton(leftPos + MARGIN, topPos + 17, WIDTH);
        antiCorrosionPicker.setArea(leftPos, topPos, imageWidth, imageHeight);
        // Cleared before refilling so a rebuilt screen does not keep buttons from the previous
        // layout in the list updateWidgets walks.
        modeButtons.clear();
        for (var mode : FertilizeMode.values()) {
            String key = "gui.servus_shuttles.field_head.fertilize_mode." + mode.name().toLowerCase(java.util.Locale.ROOT);
            int index = mode.ordinal();
            // The index is captured per mode, so the first mode presses id 3, the next 4, and so
            // on; its bounds come from MODE_X and MODE_W at the same index.
            modeButtons.add(addRenderableWidget(Button.builder(
                                    Component.translatable(key),
                                    button -> press(3 + index))
                            .bounds(leftPos + MODE_X[index], topPos + MODE_Y, MODE_W[index], MODE_H)
                            .tooltip(Tooltip.create(Component.translatable(key + ".tooltip")))
                            .build()));
        }
        fertilizeDown = stepButton("-", FERTILIZE_Y - 2, STEP_DOWN_X, 6);
        fertilizeUp = stepButton("+", FERTILIZE_Y - 2, STEP_UP_X, 7);
        amountFields.clear();
        // One box per FieldAmount; the box reads the menu's current value through headAmount, and
        // a commit sends the amount's ordinal, so the payload's index follows FieldAmount's
        // declaration order.
        for (var amount : FieldAmount.values()) {
            var field = new AmountField(
                    font, leftPos + amountX(amount), topPos + amountY(amount),
                    AMOUNT_BOX_W, AMOUNT_BOX_H, amount, Component.translatable(amountKey(amount)),
                    () -> headAmount(amount),
                    value -> ClientPacketDistributor.sendToServer(
                            new SetFieldAmountPayload(menu.headPos(), amount.ordinal(), value)));
            amountFields.add(field);
            addRenderableWidget(field.box());
        }
    }

    /** Stock table columns, each with the supply buffer part it shows, if any. */
    private enum StockColumn {
        /**
         * PRODUCE has no buffer part, so its head cell shows "-" and gets no buffer tooltip.
         */
        PRODUCE(null),
        SEEDS(SupplyBuffer.Part.SEEDS),
        FERTILIZER(SupplyBuffer.Part.FERTILIZER),
        ANTI_CORROSION(SupplyBuffer.Part.ANTI_CORROSION);

        private final SupplyBuffer.Part part;

        StockColumn(SupplyBuffer.Part part) {
            this.part = part;
        }

        private String key() {
            return "gui.servus_shuttles.field_head.stock.column." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Stock table rows, with the y their label is drawn at. */
    private enum StockRow {
        WAREHOUSE(WAREHOUSE_Y),
        HEAD(HEAD_Y),
        /**
         * Rows that hold an amount box draw their label 3 pixels lower, to line up with the text
         * inside the 14-high box.
         */
        KEEP(KEEP_Y + 3),
        HARVEST_LIMIT(HARVEST_LIMIT_Y + 3),
        FERTILIZE_BELOW(FERTILIZE_BELOW_Y + 3);

        private final int textY;

        StockRow(int textY) {
            this.textY = textY;
        }

        private String key() {
            return "gui.servus_shuttles.field_head.stock.row." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private static int columnX(StockColumn column) {
        // For example, FERTILIZER (ordinal 2) starts at 84 + 2 × 43 = 170.
        return TABLE_X + column.ordinal() * COLUMN_W;
    }

    private static StockColumn amountColumn(FieldAmount amount) {
        // Both produce-level amounts share the PRODUCE column and are told apart by row; the two
        // reserves sit in their supplies' columns.
        return switch (amount) {
            case HARVEST_LIMIT, FERTILIZE_BELOW -> StockColumn.PRODUCE;
            case RESERVE -> StockColumn.FERTILIZER;
            case ANTI_CORROSION_RESERVE -> StockColumn.ANTI_CORROSION;
        };
    }

    /** An amount box sits two pixels into its column. */
    private static int amountX(FieldAmount amount) {
        // For example, HARVEST_LIMIT lands at 84 + 2 = 86, and RESERVE at 170 + 2 = 172.
        return columnX(amountColumn(amount)) + 2;
    }

    private static int amountY(FieldAmount amount) {
        return switch (amount) {
            case HARVEST_LIMIT -> HARVEST_LIMIT_Y;
            case FERTILIZE_BELOW -> FERTILIZE_BELOW_Y;
            // Both reserves share the KEEP row, one under the fertilizer column and one under the
            // anti-corrosion column.
            case RESERVE, ANTI_CORROSION_RESERVE -> KEEP_Y;
        };
    }

    private static String amountKey(FieldAmount amount) {
        return "gui.servus_shuttles.field_head.amount." + amount.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The value a box shows when it is not being edited, taken from the menu's synced state.
     */
    private int headAmount(FieldAmount amount) {
        return switch (amount) {
            case HARVEST_LIMIT -> menu.harvestLimit();
            case FERTILIZE_BELOW -> menu.fertilizeBelow();
            case RESERVE -> menu.reserve();
            case ANTI_CORROSION_RESERVE -> menu.antiCorrosionReserve();
        };
    }

    /**
     * Returns the first focused amount box, or null, which keyPressed, mouseClicked and removed
     * use to tell whether typing is in progress.
     */
    private AmountField focusedField() {
        for (var field : amountFields) {
            if (field.isFocused()) {
                return field;
            }
        }
        return null;
    }

    private void clearFieldFocus() {
        // Clears both the screen's focused child and each box's own focus flag, so no box keeps
        // taking keys after a tab switch or an outside click.
        setFocused(null);
        for (var field : amountFields) {
            field.box().setFocused(false);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        for (var field : amountFields) {
            // Each amount box is ticked with the container.
            field.tick();
        }
    }

    @Override
    public void removed() {
        // Send a value still being typed when the screen closes.
        var focused = focusedField();
        if (focused != null) {
            focused.commit();
        }
        super.removed();
    }

    private Button stepButton(String label, int y, int x, int id) {
        // Step buttons are 14 by 11, placed from panel-relative x and y.
        return addRenderableWidget(Button.builder(Component.literal(label), button -> press(id))
                .bounds(leftPos + x, topPos + y, STEP_W, 11)
                .build());
    }

    private void press(int id) {
        // Every numbered action in this screen goes through here, with ids as listed in init.
        MenuButtons.press(minecraft, menu, id);
    }

    private boolean serving() {
        return menu.status() == FieldStatus.SERVING;
    }

    /**
     * What is wrong on a page, or null when nothing is; it marks the page's
     * tab and is added to the tab's tooltip.
     */
    private Component problem(FieldHeadMenu.Page page) {
        // Drives two things: the red marking on a tab in renderTabs, and the red extra line in
        // that tab's tooltip.
        return switch (page) {
            case FIELD -> {
                if (!serving()) {
                    // On the field page a not-serving status outranks any work problem.
                    yield statusLine();
                }
                var work = menu.work();
                yield work != null && work.problem() ? workLine(work) : null;
            }
            // Stage 4 is checked first and reported even when not serving; "dry" is reported only
            // while serving.
            case WATER -> menu.corrosion() == 4
                    ? Component.translatable("gui.servus_shuttles.field_head.corroded")
                    : serving() && !menu.hydrated()
                    ? Component.translatable("gui.servus_shuttles.field_head.dry")
                    : null;
            case FERTILIZER -> {
                var status = menu.fertilizeStatus();
                yield status != null && status.problem() ? fertilizeLine(status) : null;
            }
            // The stock and upgrade tabs are never marked.
            case STOCK, UPGRADES -> null;
        };
    }

    /** Why the field is not serving, in the player's terms. */
    private Component statusLine() {
        return Component.translatable(
                "gui.servus_shuttles.field_head.status." + menu.status().name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The work line, naming the worker when one is known. */
    private Component workLine(FieldWork work) {
        // The worker's name comes from ClientFieldWorker; an empty name falls back to the generic
        // working line below.
        String worker = ClientFieldWorker.name();
        if (work == FieldWork.WORKING && !worker.isEmpty()) {
            return Component.translatable("gui.servus_shuttles.field_head.work.working_named", worker);
        }
        // A paused harvest shows the produce stock against the limit.
        if (work == FieldWork.HARVEST_PAUSED) {
            return Component.translatable("gui.servus_shuttles.field_head.work.harvest_paused",
                    grouped(menu.produceStock()), grouped(menu.harvestLimit()), menu.produce().getHoverName());
        }
        // Other work values use their lower-cased name as the key suffix, for example
        // ".work.harvest_due" for HARVEST_DUE.
        return Component.translatable("gui.servus_shuttles.field_head.work." + work.name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The fertilizer line, naming the spreader when one is known. */
    private Component fertilizeLine(FertilizeStatus status) {
        String spreader = ClientFieldWorker.spreader();
        if (status == FertilizeStatus.WORKING && !spreader.isEmpty()) {
            return Component.translatable("gui.servus_shuttles.field_head.fertilize.working_named", spreader);
        }
        // NOT_NEEDED explains itself either by the paused harvest or by comparing the produce
        // stock with the fertilize-below amount.
        if (status == FertilizeStatus.NOT_NEEDED) {
            return menu.harvestPaused()
                    ? Component.translatable("gui.servus_shuttles.field_head.fertilize.not_needed_paused")
                    : Component.translatable("gui.servus_shuttles.field_head.fertilize.not_needed",
                            grouped(menu.produceStock()), menu.produce().getHoverName(), grouped(menu.fertilizeBelow()));
        }
        return Component.translatable(
                "gui.servus_shuttles.field_head.fertilize." + status.name().toLowerCase(java.util.Locale.ROOT));
    }

    /** Digits grouped with commas, so large counts stay readable. */
    private static String grouped(long count) {
        // Locale.ROOT groups with commas regardless of the player's locale, so 1234567 becomes
        // "1,234,567".
        return String.format(java.util.Locale.ROOT, "%,d", count);
    }

    private int tabX() {
        // Tabs hang entirely left of the panel, ending at leftPos.
        return leftPos - TAB_WIDTH;
    }

    private int tabY(int index) {
        // For example, the page with ordinal 2 starts at topPos + 10 + 56 = topPos + 66.
        return topPos + TAB_TOP + index * TAB_STRIDE;
    }

    private FieldHeadMenu.Page tabAt(double mouseX, double mouseY) {
        for (var page : FieldHeadMenu.Page.VALUES) {
            int x = tabX();
            int y = tabY(page.ordinal());
            // Uses half-open bounds in absolute screen coordinates, unlike inside(), which takes
            // panel-relative ones.
            if (mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= y && mouseY < y + TAB_HEIGHT) {
                return page;
            }
        }
        return null;
    }

    /** The item drawn on a page's tab. */
    private static ItemStack icon(FieldHeadMenu.Page page) {
        return switch (page) {
            case FIELD -> new ItemStack(Items.WHEAT);
            case WATER -> new ItemStack(Items.WATER_BUCKET);
            case FERTILIZER -> new ItemStack(Items.BONE_MEAL);
            case STOCK -> new ItemStack(Items.CHEST);
            case UPGRADES -> new ItemStack(ServusShuttlesItems.RANGE_UPGRADE.get());
        };
    }

    private void renderTabs(GuiGraphicsExtractor graphics) {
        for (var page : FieldHeadMenu.Page.VALUES) {
            boolean selected = page == menu.page();
            boolean problem = problem(page) != null;
            int x = tabX();
            int y = tabY(page.ordinal());
            // The selected tab is drawn 2 pixels wider than the rest.
            int width = selected ? TAB_WIDTH + 2 : TAB_WIDTH;
            // A dark rim, a face and a light top edge.
            graphics.fill(x, y, x + width, y + TAB_HEIGHT, problem ? COLOUR_PROBLEM : 0xFF373737);
            graphics.fill(x + 1, y + 1, x + width, y + TAB_HEIGHT - 1, selected ? 0xFFC6C6C6 : COLOUR_TAB);
            graphics.fill(x + 1, y + 1, x + width, y + 2, 0xFFFFFFFF);
            if (problem) {
                graphics.fill(x + 1, y + 1, x + 3, y + TAB_HEIGHT - 1, COLOUR_PROBLEM);
            }
            // The 16-pixel icon is inset 6 and 5 into the 28 by 26 tab.
            graphics.fakeItem(icon(page), x + 6, y + 5);
        }
    }

    private void updateWidgets() {
        var page = menu.page();
        boolean serving = serving();
        // Threshold steppers show only on the field page while serving, the same condition under
        // which the threshold text is drawn.
        harvestDown.visible = page == FieldHeadMenu.Page.FIELD && serving;
        harvestUp.visible = page == FieldHeadMenu.Page.FIELD && serving;
        for (var field : amountFields) {
            field.box().visible = page == FieldHeadMenu.Page.STOCK;
        }
        boolean fertilizer = page == FieldHeadMenu.Page.FERTILIZER;
        var mode = menu.fertilizeMode();
        for (int i = 0; i < modeButtons.size(); i++) {
            modeButtons.get(i).visible = fertilizer;
            // The current mode's button is inactive, so it reads as the chosen one and cannot be
            // pressed again.
            modeButtons.get(i).active = mode.ordinal() != i;
        }
        // The fertilize steppers show only in UNTIL_RIPE mode, matching the fertilize_at label
        // drawn in that mode.
        fertilizeDown.visible = fertilizer && mode == FertilizeMode.UNTIL_RIPE;
        fertilizeUp.visible = fertilizer && mode == FertilizeMode.UNTIL_RIPE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widget visibility and picker state are refreshed before super draws them, so a page or
        // menu change shows on the same frame.
        updateWidgets();
        syncPickers();
        var open = openPicker();
        if (open != null) {
            // Passing −1, −1 keeps the widgets behind the popup from showing hover; the popup and
            // its tooltip are then drawn over them, and page tooltips are skipped.
            super.extractRenderState(graphics, -1, -1, partialTick);
            open.renderPopup(graphics, font, mouseX, mouseY, partialTick);
            open.renderTooltip(graphics, font, mouseX, mouseY);
            return;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        var shown = pagePicker();
        // The page picker's own tooltip wins; page tooltips appear only when it showed nothing.
        if (shown == null || !shown.renderTooltip(graphics, font, mouseX, mouseY)) {
            renderPageTooltip(graphics, mouseX, mouseY);
        }
    }

    private void renderPageTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Hovering a tab takes priority over anything on the page.
        var hovered = tabAt(mouseX, mouseY);
        if (hovered != null) {
            var lines = new ArrayList<Component>();
            lines.add(Component.translatable(
                    "gui.servus_shuttles.field_head.tab." + hovered.name().toLowerCase(java.util.Locale.ROOT)));
            var problem = problem(hovered);
            if (problem != null) {
                // The same red as COLOUR_PROBLEM, given as RGB without alpha.
                lines.add(problem.copy().withColor(0xD02020));
            }
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return;
        }
        List<Component> lines = switch (menu.page()) {
            // Ripe tooltip example: 30 ripe of 120 planted shows 25 per cent, next to the
            // threshold the slider currently shows.
            case FIELD -> serving() && onRipeBar(mouseX, mouseY)
                    ? List.of(
                            Component.translatable("gui.servus_shuttles.field_head.ripe_tooltip",
                                    menu.ripe(), menu.planted(),
                                    percent(menu.ripe(), menu.planted()), shownThreshold()),
                            Component.translatable("gui.servus_shuttles.field_head.ripe_slider"))
                    : List.<Component>of();
            // The strip from y 83 to 93 covers the corrosion text at CORROSION_Y and is tested
            // before the water bar.
            case WATER -> inside(mouseX, mouseY, MARGIN, 83, WIDTH, 10)
                    ? corrosionTooltip()
                    : inside(mouseX, mouseY, MARGIN, BAR_Y, WIDTH, BAR_H)
                    ? List.of(
                            Component.translatable("gui.servus_shuttles.field_head.water",
                                    menu.water(), menu.capacity()),
                            menu.hydrated()
                                    ? Component.translatable("gui.servus_shuttles.field_head.water_rate", menu.waterPerMinute())
                                    : Component.translatable("gui.servus_shuttles.field_head.dry"))
                    : List.<Component>of();
            case STOCK -> stockTooltip(mouseX, mouseY);
            // An empty range slot explains what it takes.
            case UPGRADES -> emptySlotHovered(0, mouseX, mouseY)
                    ? List.of(Component.translatable("gui.servus_shuttles.field_head.range_slot", menu.radius()))
                    : List.<Component>of();
            default -> List.<Component>of();
        };
        if (!lines.isEmpty()) {
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }

    /** Every cell answers with what it is, and the value cells with how many. */
    private List<Component> stockTooltip(int mouseX, int mouseY) {
        // Amount boxes are tested first because they lie within column and row areas, then column
        // header, warehouse and head cells, then row labels.
        for (var amount : FieldAmount.values()) {
            if (inside(mouseX, mouseY, amountX(amount), amountY(amount),
                    AMOUNT_BOX_W, AMOUNT_BOX_H)) {
                return amountTooltip(amount);
            }
        }
        for (var column : StockColumn.values()) {
            int x = columnX(column);
            if (inside(mouseX, mouseY, x, HEADER_Y, COLUMN_W, 16)) {
                return columnTooltip(column);
            }
            if (inside(mouseX, mouseY, x, WAREHOUSE_Y - 2, COLUMN_W, ROW_H)) {
                return List.of(warehouseTooltip(column));
            }
            // The head cell of a column without a buffer part gives no tooltip.
            if (column.part != null && inside(mouseX, mouseY, x, HEAD_Y - 2, COLUMN_W, ROW_H)) {
                return bufferTooltip(column.part);
            }
        }
        for (var row : StockRow.values()) {
            // Row label areas span from MARGIN to TABLE_X, left of every column.
            if (inside(mouseX, mouseY, MARGIN, row.textY - 2, TABLE_X - MARGIN, ROW_H)) {
                return rowTooltip(row);
            }
        }
        return List.of();
    }

    private List<Component> columnTooltip(StockColumn column) {
        var item = columnItem(column);
        var role = Component.translatable(column.key());
        if (!item.isEmpty()) {
            return List.of(item.getHoverName(), role);
        }
        // With no item, the column says either that the produce is unknown or that its supply is
        // not set, using the ".none" key.
        return List.of(role, Component.translatable(column == StockColumn.PRODUCE
                ? "gui.servus_shuttles.field_head.produce_unknown"
                : column.key() + ".none"));
    }

    private Component warehouseTooltip(StockColumn column) {
        var item = columnItem(column);
        if (item.isEmpty()) {
            return Component.translatable(column == StockColumn.PRODUCE
                    ? "gui.servus_shuttles.field_head.produce_unknown"
                    : column.key() + ".none");
        }
        var count = warehouseCount(column);
        // A null count means the stock map for that column is absent, which shows as "no
        // warehouse".
        return count == null
                ? Component.translatable("gui.servus_shuttles.field_head.stock.no_warehouse")
                : Component.translatable("gui.servus_shuttles.field_head.stock.in_warehouse",
                        item.getHoverName(), grouped(count));
    }

    private List<Component> rowTooltip(StockRow row) {
        return switch (row) {
            // Rows that hold a produce-level box share that box's tooltip; other rows show their
            // label and its ".tooltip" line.
            case HARVEST_LIMIT -> amountTooltip(FieldAmount.HARVEST_LIMIT);
            case FERTILIZE_BELOW -> amountTooltip(FieldAmount.FERTILIZE_BELOW);
            default -> List.of(Component.translatable(row.key()),
                    Component.translatable(row.key() + ".tooltip"));
        };
    }

    private ItemStack columnItem(StockColumn column) {
        return switch (column) {
            case PRODUCE -> menu.produce();
            case SEEDS -> menu.crop();
            case FERTILIZER -> menu.fertilizer();
            case ANTI_CORROSION -> menu.antiCorrosion();
        };
    }

    /** What the warehouse holds of the column's item, or null when unknown. */
    private Long warehouseCount(StockColumn column) {
        // Returns null for an empty column item or a missing stock map; otherwise it returns the
        // count, which can be 0.
        var item = columnItem(column);
        if (item.isEmpty()) {
            return null;
        }
        if (column == StockColumn.PRODUCE) {
            // Produce uses the menu's dedicated count, widened to long; seeds read the stock map,
            // and the two supplies read the supply map.
            return (long) menu.produceStock();
        }
        var stock = column == StockColumn.SEEDS ? menu.stock() : menu.supplyStock();
        // An item absent from the map counts as 0, by its registry id.
        return stock == null ? null : stock.getOrDefault(BuiltInRegistries.ITEM.getKey(item.getItem()), 0L);
    }

    private List<Component> amountTooltip(FieldAmount amount) {
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable(amountKey(amount)));
        lines.add(Component.translatable(amountKey(amount) + ".tooltip"));
        lines.add(Component.translatable(amountKey(amount) + ".hint"));
        // Amounts that carry a level also show the current produce stock.
        if (amount.level() != null) {
            // Amounts tied to a level also show the produce in stock.
            var produce = menu.produce();
            lines.add(produce.isEmpty()
                    ? Component.translatable("gui.servus_shuttles.field_head.produce_unknown")
                    : Component.translatable("gui.servus_shuttles.field_head.produce_stock",
                            produce.getHoverName(), grouped(menu.produceStock())));
        }
        // Every amount tooltip ends with the typing hint.
        lines.add(Component.translatable("gui.servus_shuttles.field_head.amount.typing"));
        return lines;
    }

    private List<Component> bufferTooltip(SupplyBuffer.Part part) {
        var lines = new ArrayList<Component>();
        String key = "gui.servus_shuttles.field_head.buffer." + part.name().toLowerCase(java.util.Locale.ROOT);
        // Only the anti-corrosion line takes the item's name as its first argument, because that
        // part has no fixed item; the others take just count and level.
        if (part == SupplyBuffer.Part.ANTI_CORROSION) {
            lines.add(Component.translatable(key, antiCorrosionName(),
                    menu.supplyCount(part), menu.supplyLevel(part)));
            lines.add(Component.translatable("gui.servus_shuttles.field_head.buffer.anti_corrosion_tooltip"));
        } else {
            lines.add(Component.translatable(key, menu.supplyCount(part), menu.supplyLevel(part)));
        }
        lines.add(Component.translatable("gui.servus_shuttles.field_head.buffer.filled_by"));
        // Lists every lock on the part, one line each, from LockOverlay.
        for (var lock : menu.locksOf(part)) {
            lines.add(LockOverlay.line(lock));
        }
        return lines;
    }

    private Component antiCorrosionName() {
        var held = menu.antiCorrosion();
        // With nothing chosen, the tag's translated name stands in.
        return held.isEmpty() ? Component.translatable("tag.item.servus_shuttles.anti_corrosion") : held.getHoverName();
    }

    private boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Takes panel-relative x and y, adds the panel's corner, and tests half-open bounds
        // against the mouse.
        int left = leftPos + x;
        int top = topPos + y;
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    private boolean emptySlotHovered(int index, int mouseX, int mouseY) {
        // Slot x and y are panel-relative, so they pass straight into inside().
        var slot = menu.slots.get(index);
        return menu.getCarried().isEmpty() && !slot.hasItem()
                && inside(mouseX, mouseY, slot.x, slot.y, 16, 16);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Tabs are drawn before the panel, so the panel paints over any overlap at its left edge.
        renderTabs(graphics);
        PanelPainter.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        PanelPainter.playerInventory(graphics, leftPos, topPos, 51, 154, 212);
        switch (menu.page()) {
            case FIELD -> {
                cropPicker.renderButton(graphics, font, mouseX, mouseY);
                if (serving()) {
                    renderRipeBar(graphics);
                }
            }
            case WATER -> {
                antiCorrosionPicker.renderButton(graphics, font, mouseX, mouseY);
                renderWaterBar(graphics);
            }
            case FERTILIZER -> fertilizerPicker.renderButton(graphics, font, mouseX, mouseY);
            case STOCK -> renderStockIcons(graphics);
            // The upgrade page draws a sunken 18-pixel frame one pixel outside the 16-pixel spot
            // at MARGIN, HEADER_Y.
            case UPGRADES -> slotFrame(graphics, MARGIN, HEADER_Y);
            default -> {
            }
        }
    }

    /** The column header icons and the rule under the head row. */
    private void renderStockIcons(GuiGraphicsExtractor graphics) {
        for (var column : StockColumn.values()) {
            var item = columnItem(column);
            if (!item.isEmpty()) {
                // Icons are centred in their column: (43 − 16) / 2 = 13 pixels in.
                graphics.fakeItem(item, leftPos + columnX(column) + (COLUMN_W - 16) / 2,
                        topPos + HEADER_Y);
            }
        }
        // A one-pixel rule at y 67 separates the warehouse and head rows from the amount rows
        // below.
        graphics.fill(leftPos + MARGIN, topPos + RULE_Y, leftPos + RIGHT, topPos + RULE_Y + 1, COLOUR_RULE);
    }

    private void slotFrame(GuiGraphicsExtractor graphics, int slotX, int slotY) {
        PanelPainter.sunken(graphics, leftPos + slotX - 1, topPos + slotY - 1, 18, 18);
    }

    /** The ripe share of the planted crop, with the harvest threshold marked. */
    private void renderRipeBar(GuiGraphicsExtractor graphics) {
        int left = leftPos + RIPE_X;
        int top = topPos + RIPE_Y;
        PanelPainter.sunken(graphics, left - 1, top - 1, RIPE_W + 2, RIPE_H + 2);
        // A planted count of 0 or less gives an empty bar, and ripe is capped at planted; for
        // example, 30 of 120 fills 166 × 30 / 120 = 41 pixels.
        int fill = menu.planted() <= 0
                ? 0
                : RIPE_W * Math.min(menu.ripe(), menu.planted()) / menu.planted();
        if (fill > 0) {
            graphics.fill(left, top, left + fill, top + RIPE_H,
                    menu.harvestDue() ? COLOUR_DUE : COLOUR_RIPE);
        }
        // The threshold mark is capped at the bar's last pixel: 100 per cent gives 166, held to
        // 165, while 50 per cent gives 83.
        int mark = left + Math.min(RIPE_W - 1, RIPE_W * shownThreshold() / 100);
        graphics.fill(mark, top - 2, mark + 1, top + RIPE_H + 2, COLOUR_MARK);
    }

    /** The head's water against its capacity. */
    private void renderWaterBar(GuiGraphicsExtractor graphics) {
        int left = leftPos + MARGIN;
        int top = topPos + BAR_Y;
        PanelPainter.sunken(graphics, left - 1, top - 1, WIDTH + 2, BAR_H + 2);
        // A capacity of at least 1 avoids division by zero, and the long product keeps large water
        // values from overflowing int.
        int capacity = Math.max(1, menu.capacity());
        // For example, 750 water of 1000 capacity fills 248 × 750 / 1000 = 186 pixels.
        int filled = (int) ((long) WIDTH * Math.min(menu.water(), capacity) / capacity);
        if (filled > 0) {
            graphics.fill(left, top, left + filled, top + BAR_H,
                    menu.hydrated() ? COLOUR_WATER : COLOUR_DRY);
        }
    }

    /** What the slider is showing, its drag position ahead of the server. */
    private int shownThreshold() {
        // A non-zero sliderPercent means a drag is in progress and is shown in place of the
        // server's threshold.
        return sliderPercent > 0 ? sliderPercent : menu.threshold();
    }

    /** The bar plus a few pixels of grace above and below it. */
    private boolean onRipeBar(double mouseX, double mouseY) {
        // Uses the same area for clicks and for the ripe tooltip.
        return inside((int) mouseX, (int) mouseY,
                RIPE_X, RIPE_Y - SLIDER_GRACE,
                RIPE_W, RIPE_H + 2 * SLIDER_GRACE);
    }

    /** Moves the threshold to the cursor, pressing only when it changes. */
    private void slideTo(double mouseX) {
        // The cursor's fraction along the 166-pixel bar goes to FieldThreshold.fromFraction for
        // the percent.
        int percent = FieldThreshold.fromFraction((mouseX - leftPos - RIPE_X) / (double) RIPE_W);
        if (percent != shownThreshold()) {
            // The id is 8 plus the percent's tens digit, so both 50 and 55 press 13; a press
            // happens only when the shown value changes, which keeps a drag from flooding the
            // menu.
            press(8 + percent / 10);
        }
        // Stored even when unchanged, which marks the drag as active for mouseDragged.
        sliderPercent = percent;
    }

    /** The ripe share in per cent, 0 when nothing is planted. */
    private static int percent(int ripe, int planted) {
        // For example, 30 ripe of 120 gives 3000 / 120 = 25.
        return planted <= 0 ? 0 : 100 * ripe / planted;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        // Labels here use panel-relative coordinates, so bare MARGIN and columnX values are used
        // without leftPos.
        switch (menu.page()) {
            case FIELD -> renderFieldLabels(graphics);
            case WATER -> renderWaterLabels(graphics);
            case FERTILIZER -> renderFertilizerLabels(graphics);
            case STOCK -> renderStockLabels(graphics);
            case UPGRADES -> renderUpgradeLabels(graphics);
            default -> {
            }
        }
    }

    private void renderFertilizerLabels(GuiGraphicsExtractor graphics) {
        // The fertilize percent is shown only in UNTIL_RIPE mode, alongside its steppers.
        if (menu.fertilizeMode() == FertilizeMode.UNTIL_RIPE) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.field_head.fertilize_at",
                    menu.fertilizePercent()), MARGIN, FERTILIZE_Y, COLOUR_TEXT, false);
        }
        // When not serving, the status line replaces the fertilize status.
        if (!serving()) {
            wrapped(graphics, statusLine(), FERTILIZE_STATUS_Y, COLOUR_WARN);
            return;
        }
        var status = menu.fertilizeStatus();
        if (status != null) {
            // Problems use the warn colour, active work the due colour, and anything else plain
            // text.
            int colour = status.problem() ? COLOUR_WARN
                    : status == FertilizeStatus.WORKING ? COLOUR_DUE : COLOUR_TEXT;
            wrapped(graphics, fertilizeLine(status), FERTILIZE_STATUS_Y, colour);
        }
    }

    private void renderFieldLabels(GuiGraphicsExtractor graphics) {
        // When not serving, the status line takes the ripe line's place and nothing else is drawn.
        if (!serving()) {
            wrapped(graphics, statusLine(), RIPE_Y, COLOUR_WARN);
            return;
        }
        graphics.text(font, Component.translatable(
                "gui.servus_shuttles.field_head.ripe", menu.ripe(), menu.planted()),
                MARGIN, RIPE_Y, COLOUR_TEXT, false);
        graphics.text(font, Component.translatable(
                "gui.servus_shuttles.field_head.harvest_at", shownThreshold()),
                MARGIN, THRESHOLD_Y, COLOUR_TEXT, false);
        var work = menu.work();
        if (work != null) {
            // Active and due work is drawn in the due colour, problem work in the warn colour, and
            // other work in plain text.
            int colour = switch (work) {
                case WORKING, HARVEST_DUE, READY -> COLOUR_DUE;
                default -> work.problem() ? COLOUR_WARN : COLOUR_TEXT;
            };
            wrapped(graphics, workLine(work), WORK_Y, colour);
        }
    }

    private void renderStockLabels(GuiGraphicsExtractor graphics) {
        for (var row : StockRow.values()) {
            clipped(graphics, Component.translatable(row.key()),
                    MARGIN, row.textY, TABLE_X - MARGIN - 2, COLOUR_TEXT);
        }
        for (var column : StockColumn.values()) {
            // An empty column shows a placeholder where its icon would be.
            if (columnItem(column).isEmpty()) {
                // PRODUCE shows "?", and an unset supply shows the buffer's "off" text.
                cell(graphics, column == StockColumn.PRODUCE ? "?"
                        : Component.translatable("gui.servus_shuttles.field_head.buffer.off").getString(),
                        column, HEADER_Y + 4, COLOUR_HINT);
            }
            var warehouse = warehouseCount(column);
            // Counts are shortened by CompactCount; a null count shows "-" in the hint colour.
            cell(graphics, warehouse == null ? "-" : CompactCount.of(warehouse),
                    column, WAREHOUSE_Y, warehouse == null ? COLOUR_HINT : COLOUR_TEXT);
            if (column.part == null) {
                cell(graphics, "-", column, HEAD_Y, COLOUR_HINT);
            } else {
                // Tint the head cell with the first lock's colour.
                var locks = menu.locksOf(column.part);
                // Only the first lock's colour is used, washed over the whole head cell behind the
                // text.
                if (!locks.isEmpty()) {
                    int x = columnX(column);
                    graphics.fill(x, HEAD_Y - 2, x + COLUMN_W, HEAD_Y + 10,
                            LockOverlay.wash(locks.get(0).in()));
                }
                // A dash when the buffer is off, the warning colour when it is empty.
                int level = menu.supplyLevel(column.part);
                int held = menu.supplyCount(column.part);
                // For example, 12 held of a level of 64 shows "12/64"; 0 held shows "0/64" in the
                // warn colour, and a level of 0 or less shows "-".
                cell(graphics, level > 0 ? held + "/" + level : "-", column, HEAD_Y,
                        level <= 0 ? COLOUR_HINT : held > 0 ? COLOUR_TEXT : COLOUR_WARN);
            }
        }
    }

    private void cell(GuiGraphicsExtractor graphics, String text, StockColumn column, int y, int colour) {
        // Centred in the column: a 20-pixel text in the column at 170 starts at 170 + 11 = 181.
        graphics.text(font, text,
                columnX(column) + (COLUMN_W - font.width(text)) / 2, y, colour, false);
    }

    private void renderWaterLabels(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable(
                "gui.servus_shuttles.field_head.water", menu.water(), menu.capacity()),
                MARGIN, WATER_Y, COLOUR_TEXT, false);
        if (serving()) {
            // "Dry" replaces the rate only when not hydrated with a positive rate; not hydrated
            // with a rate of 0 still shows the rate, in the warn colour.
            Component rate = !menu.hydrated() && menu.waterPerMinute() > 0
                    ? Component.translatable("gui.servus_shuttles.field_head.dry")
                    : Component.translatable("gui.servus_shuttles.field_head.water_rate", menu.waterPerMinute());
            graphics.text(font, rate, MARGIN, WATER_RATE_Y,
                    menu.hydrated() ? COLOUR_TEXT : COLOUR_WARN, false);
        }
        int stage = menu.corrosion();
        // A negative stage hides the corrosion line, matching the empty corrosion tooltip.
        if (stage >= 0) {
            Component corrosion = stage == 4
                    ? Component.translatable("gui.servus_shuttles.field_head.corroded")
                    : Component.translatable("gui.servus_shuttles.field_head.corrosion",
                            Component.translatable("gui.servus_shuttles.field_head.stage."
                                    + FieldCorrosion.name(stage)),
                            menu.corrosionProgress());
            graphics.text(font, corrosion, MARGIN, CORROSION_Y,
                    stage == 4 ? COLOUR_WARN : COLOUR_TEXT, false);
        }
    }

    /** The corrosion stage and, until fully corroded, when it next ages. */
    private List<Component> corrosionTooltip() {
        int stage = menu.corrosion();
        // Returns an empty list for a negative stage, so no tooltip appears.
        if (stage < 0) {
            return List.of();
        }
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable("gui.servus_shuttles.field_head.stage." + FieldCorrosion.name(stage)));
        var aging = agingLine(stage);
        if (aging != null) {
            lines.add(aging);
        }
        return lines;
    }

    private Component agingLine(int stage) {
        long seconds = menu.secondsToAging();
        // No aging line at stage 4 or when the seconds are negative.
        if (stage == 4 || seconds < 0) {
            return null;
        }
        String in = FieldDuration.of(seconds);
        // With anti-corrosion in the buffer the stage is held.
        return menu.supplyCount(SupplyBuffer.Part.ANTI_CORROSION) > 0
                ? Component.translatable("gui.servus_shuttles.field_head.aging_held",
                        in, menu.antiCorrosion().getHoverName())
                : Component.translatable("gui.servus_shuttles.field_head.aging_in", in);
    }

    private void renderUpgradeLabels(GuiGraphicsExtractor graphics) {
        // The radius is drawn beside the upgrade slot frame at x 30.
        graphics.text(font, Component.translatable("gui.servus_shuttles.field_head.radius", menu.radius()),
                RADIUS_TEXT_X, HEADER_Y + 4, COLOUR_TEXT, false);
        // When not serving, the status line replaces the size line.
        if (!serving()) {
            wrapped(graphics, statusLine(), SIZE_Y, COLOUR_WARN);
            return;
        }
        graphics.text(font, Component.translatable("gui.servus_shuttles.field_head.size",
                menu.rails(), menu.plots()), MARGIN, SIZE_Y, COLOUR_TEXT, false);
    }

    private void wrapped(GuiGraphicsExtractor graphics, Component text, int y, int colour) {
        // Wraps to WIDTH and drops any lines past the third.
        var lines = font.split(text, WIDTH);
        for (int i = 0; i < Math.min(ROWS, lines.size()); i++) {
            graphics.text(font, lines.get(i), MARGIN, y + i * 9, colour, false);
        }
    }

    private void clipped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int colour) {
        // Draws only the first wrapped line, so a longer label is cut at a word break instead of
        // overflowing.
        var lines = font.split(text, width);
        if (!lines.isEmpty()) {
            graphics.text(font, lines.get(0), x, y, colour, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // An open picker consumes every click, including ones outside its popup, so the page
        // behind never reacts.
        var open = openPicker();
        if (open != null) {
            return open.mouseClicked(event, doubleClick);
        }
        var tab = tabAt(event.x(), event.y());
        if (tab != null) {
            // Switching tabs drops box focus first; an uncommitted typed value in a box is then
            // not sent.
            clearFieldFocus();
            menu.setPage(tab);
            return true;
        }
        var focused = focusedField();
        // A click outside the focused box ends editing without committing the value.
        if (focused != null && !focused.box().isMouseOver(event.x(), event.y())) {
            clearFieldFocus();
        }
        var shown = pagePicker();
        if (shown != null && shown.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only a left click on the ripe bar, on the field page while serving, starts the slider.
        if (menu.page() == FieldHeadMenu.Page.FIELD && serving() && event.button() == 0
                && onRipeBar(event.x(), event.y())) {
            slideTo(event.x());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        var open = openPicker();
        // While the slider is active and no picker is open, every drag moves the threshold, even
        // if the cursor has left the bar.
        if (open == null && sliderPercent > 0) {
            slideTo(event.x());
            return true;
        }
        return (open != null && open.mouseDragged(event.x(), event.y()))
                || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends the slider drag, whatever was pressed.
        sliderPercent = 0;
        var open = openPicker();
        return (open != null && open.mouseReleased()) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        var open = openPicker();
        // Scrolling goes to an open picker first, and reaches the screen only if the picker does
        // not use it.
        return (open != null && open.mouseScrolled(scrollY))
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        var open = openPicker();
        if (open != null) {
            // Keys go to an open picker first, then to the screen if the picker does not use them.
            return open.keyPressed(event) || super.keyPressed(event);
        }
        var focused = focusedField();
        // Escape is left to the screen, so it still closes it, and removed() then commits the
        // typed value.
        if (focused != null && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            // Enter commits the typed value and leaves the box.
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                focused.commit();
                clearFieldFocus();
                return true;
            }
            // A box that is taking input swallows every key, so keys such as the inventory key do
            // not reach the screen while typing.
            if (focused.box().keyPressed(event) || focused.box().canConsumeInput()) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        var open = openPicker();
        // Only an open picker takes typed characters here; other characters pass to the default
        // handling.
        return (open != null && open.charTyped(event)) || super.charTyped(event);
    }
}
