/*
 * Draws a two-tank fluid panel from state it reads off the menu every frame. Clicks become either
 * menu button presses or lock payloads sent to the server. init positions the gauges, pickers,
 * mode button and keep buttons relative to leftPos/topPos, so it must run before anything is
 * drawn. Each frame first copies the mode label, keep-button state and picker selections from the
 * menu. It then either draws an open picker's popup over a screen rendered with the mouse parked
 * at (-1, -1), or draws the normal tooltips. While a picker is open, every mouse and key handler
 * offers input to that picker first.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.FluidGauge;
import io.github.velvonor.mc.servus.foundation.client.ItemPicker;
import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.shuttles.gantry.SetGantryLockPayload;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Screen for the Fluid Gantry: a mode button, two tank gauges with their lock
 * pickers and keep buttons, the upgrade slots and the state line. The player
 * inventory's vertical position comes from the menu.
 */
public class FluidGantryScreen extends AbstractContainerScreen<FluidGantryMenu> {

    private static final int COLOUR_TEXT = 0xFF404040;
    private static final int COLOUR_WARN = 0xFFA03020;

    private static final int STATE_ROWS = 2;
    private static final int MARGIN = 8;

    /**
     * renderKeepMark and gaugeX hardcode the same 18-wide, 52-tall box and the 12/146 x offsets,
     * so a change to the gauge size or position needs matching changes there.
     */
    private final FluidGauge[] gauges = {new FluidGauge(18, 52), new FluidGauge(18, 52)};
    /**
     * Each picker captures its tank index in its callback, so index 0 sends locks for tank 0 and
     * index 1 for tank 1.
     */
    private final ItemPicker[] pickers = {picker(0), picker(1)};
    private Button modeButton;

    public FluidGantryScreen(FluidGantryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 232);
    }

    private static ItemPicker picker(int tank) {
        ItemPicker picker = new ItemPicker(
                Component.translatable("gui.servus_shuttles.fluid_gantry.lock_picker"),
                entry -> pick(tank, entry));
        picker.setEntries(FluidLockEntries.build());
        return picker;
    }

    /**
     * Lock mode 0 clears the lock, mode 1 selects the content entry and mode 2 carries a fluid id.
     * If tryParse returns null, mode 2 is sent with an empty id.
     */
    private static void pick(int tank, ItemPicker.Entry entry) {
        SetGantryLockPayload payload;
        if (entry.isNone()) {
            payload = new SetGantryLockPayload(tank, 0, Optional.empty());
        } else if (FluidLockEntries.CONTENT_ID.equals(entry.id())) {
            payload = new SetGantryLockPayload(tank, 1, Optional.empty());
        } else {
            payload = new SetGantryLockPayload(tank, 2, Optional.ofNullable(Identifier.tryParse(entry.id())));
        }
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    protected void init() {
        super.init();
        // Moves the player-inventory title down to suit the 232-tall panel; the inventory itself
        // is drawn at y 150.
        inventoryLabelY = 139;
        gauges[0].place(leftPos + 12, topPos + 18);
        gauges[1].place(leftPos + 146, topPos + 18);
        pickers[0].setButton(leftPos + 8, topPos + 98, 78);
        pickers[1].setButton(leftPos + 90, topPos + 98, 78);
        // The pickers get the whole panel as their area, so an open popup is laid out within the
        // screen's bounds.
        for (ItemPicker picker : pickers) picker.setArea(leftPos, topPos, imageWidth, imageHeight);
        // Button id 0 is the mode toggle. Its label is only a starting value; extractRenderState
        // resets it every frame from menu.mode().
        modeButton = addRenderableWidget(Button
                .builder(modeLabel(), button -> MenuButtons.press(minecraft, menu, 0))
                .bounds(leftPos + 44, topPos + 17, 88, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.servus_shuttles.fluid_gantry.mode_button.tooltip")))
                .build());
        for (int tank = 0; tank < 2; tank++) {
            for (int step = 0; step < FluidGantryMenu.KEEP_STEPS.length; step++) {
                // Each lambda captures its own id. For example, tank 1, step 2 sits at x = leftPos
                // + 90 + 40 with width 14.
                int id = FluidGantryMenu.keepButton(tank, step);
                keepButtons[tank][step] = addRenderableWidget(Button
                        .builder(Component.literal(KEEP_LABELS[step]), button -> MenuButtons.press(minecraft, menu, id))
                        .bounds(leftPos + keepX(tank) + KEEP_BUTTON_X[step], topPos + 84,
                                KEEP_BUTTON_WIDTH[step], 11)
                        .build());
            }
        }
    }

    private static final int COLOUR_GREYED = 0xFF8B8B8B;

    private static final int COLOUR_KEEP_MARK = 0xFFFFFFFF;
    private static final int COLOUR_KEEP_MARK_GREYED = 0xFF8B8B8B;
    /**
     * Indexed by step alongside KEEP_BUTTON_X and KEEP_BUTTON_WIDTH. All three must be at least as
     * long as FluidGantryMenu.KEEP_STEPS, or init throws. The row spans 0 to 77, which matches the
     * 78-wide hover box in overKeepLabel.
     */
    private static final String[] KEEP_LABELS = {"-10", "-1", "+1", "+10"};
    private static final int[] KEEP_BUTTON_X = {0, 23, 40, 57};
    private static final int[] KEEP_BUTTON_WIDTH = {20, 14, 14, 20};

    /**
     * Filled by init. updateKeepButtons runs every frame and assumes every slot is already set.
     */
    private final Button[][] keepButtons = new Button[2][FluidGantryMenu.KEEP_STEPS.length];

    /** Left edge of a tank's keep-button/label row, relative to the panel. */
    private static int keepX(int tank) {
        // Same x offsets as the picker buttons placed in init, so each keep row lines up above its
        // picker.
        return tank == 0 ? 8 : 90;
    }

    /** Gauge left edges, relative to the panel. */
    private static int gaugeX(int tank) {
        return tank == 0 ? 12 : 146;
    }

    /** Shows the keep buttons when the menu does, greyed out where the keep doesn't apply. */
    private void updateKeepButtons() {
        for (int tank = 0; tank < 2; tank++) {
            // One tooltip per tank, shared by all of that tank's buttons; the text depends on
            // whether the keep applies.
            Tooltip tooltip = Tooltip.create(Component.translatable(menu.keepApplies(tank)
                    ? "gui.servus_shuttles.fluid_gantry.keep.tooltip"
                    : "gui.servus_shuttles.fluid_gantry.keep.needs_lock"));
            for (Button button : keepButtons[tank]) {
                button.visible = menu.showsKeep();
                button.active = menu.keepApplies(tank);
                button.setTooltip(tooltip);
            }
        }
    }

    /** The tank's keep amount in buckets: whole, or with one decimal. */
    private Component keepLabel(int tank) {
        int keep = menu.keep(tank);
        // keep is counted in thousandths of a bucket. For example, 2000 gives "2" and 1500 gives
        // "1.5"; Locale.ROOT keeps the decimal point a dot.
        String buckets = keep % 1000 == 0
                ? Integer.toString(keep / 1000)
                : String.format(java.util.Locale.ROOT, "%.1f", keep / 1000.0);
        return Component.translatable("gui.servus_shuttles.fluid_gantry.keep", buckets);
    }

    /** Draws the keep mark on the gauge: a line at the keep level, greyed when it doesn't apply. */
    private void renderKeepMark(GuiGraphicsExtractor graphics, int tank) {
        int keep = menu.keep(tank);
        int capacity = menu.capacity();
        // Draws nothing when keep is hidden or not positive. The capacity check also prevents the
        // division below by zero.
        if (!menu.showsKeep() || keep <= 0 || capacity <= 0) return;
        int height = 52;
        int bottom = topPos + 18 + height;
        // Worked example: capacity 8000 and keep 2000 give 2000*52/8000 = 13, so the line is 13 px
        // above the bottom. A keep of 100 gives 0, and the outer min lifts it to bottom-1 so it
        // stays inside the gauge. A keep above capacity clamps to 52. The long cast keeps keep*52
        // from overflowing.
        int y = Math.min(bottom - 1, bottom - (int) Math.min(height, (long) keep * height / capacity));
        int x = leftPos + gaugeX(tank);
        graphics.fill(x, y, x + 18, y + 1,
                menu.keepApplies(tank) ? COLOUR_KEEP_MARK : COLOUR_KEEP_MARK_GREYED);
    }

    private Component modeLabel() {
        return Component.translatable("gui.servus_shuttles.fluid_gantry.mode_button",
                Component.translatable("gui.servus_shuttles.fluid_gantry.mode." + menu.mode().getSerializedName()));
    }

    private ItemPicker openPicker() {
        // Returns the first open picker, or null when none is open. The mouse and key handlers use
        // null to mean normal screen input.
        for (ItemPicker picker : pickers) if (picker.isOpen()) return picker;
        return null;
    }

    /** Bounds of the upgrade slots row. */
    private TerminalLayout.Rect upgradesRow() {
        // x and y are relative to the panel, as used with mouseX - leftPos. The row is 18 px per
        // slot at y 52, just under the label drawn at y 42.
        return new TerminalLayout.Rect(menu.upgradeX(0), 52, menu.upgradeSlots() * 18, 18);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        modeButton.setMessage(modeLabel());
        updateKeepButtons();
        for (int tank = 0; tank < 2; tank++)
            pickers[tank].setSelected(FluidLockEntries.idOf(menu.lock(tank)));
        ItemPicker open = openPicker();
        if (open != null) {
            // Parking the mouse at (-1, -1) stops widgets and slots under the popup from showing
            // hover state. The early return skips every other tooltip.
            super.extractRenderState(graphics, -1, -1, partialTick);
            open.renderPopup(graphics, font, mouseX, mouseY, partialTick);
            open.renderTooltip(graphics, font, mouseX, mouseY);
            return;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (int tank = 0; tank < 2; tank++) {
            gauges[tank].renderTooltip(graphics, font, menu.fluid(tank), menu.capacity(), mouseX, mouseY);
            pickers[tank].renderTooltip(graphics, font, mouseX, mouseY);
            // The hover box is the same 78 px span as the keep button row, placed over the label
            // at y 74.
            if (menu.showsKeep() && overKeepLabel(tank, mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(font, font.split(
                        Component.translatable(menu.keepApplies(tank)
                                ? "gui.servus_shuttles.fluid_gantry.keep.tooltip"
                                : "gui.servus_shuttles.fluid_gantry.keep.needs_lock"), 180),
                        mouseX, mouseY);
            }
        }
        // Upgrade row tooltip, only when nothing is carried and no filled slot is hovered.
        boolean overRow = upgradesRow().coversRow(mouseX - leftPos, mouseY - topPos, 42);
        if (menu.getCarried().isEmpty() && overRow
                && (hoveredSlot == null || !hoveredSlot.hasItem())) {
            graphics.setTooltipForNextFrame(font,
                    font.split(Component.translatable("gui.servus_shuttles.fluid_gantry.upgrades.tooltip"), 180),
                    mouseX, mouseY);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Painted after super, so the panel sits over the default background. The gauges, keep
        // marks and picker buttons are then drawn on top, in loop order.
        PanelPainter.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        for (int tank = 0; tank < 2; tank++) {
            gauges[tank].render(graphics, menu.fluid(tank), menu.capacity());
            renderKeepMark(graphics, tank);
            pickers[tank].renderButton(graphics, font, mouseX, mouseY);
        }
        // Drawn only when the menu reports at least one upgrade slot; otherwise there is no row to
        // paint.
        if (menu.upgradeSlots() > 0)
            PanelPainter.slots(graphics, leftPos, topPos, upgradesRow(), menu.upgradeSlots(), menu.upgradeSlots());
        PanelPainter.playerInventory(graphics, leftPos, topPos, 150, menu.hotbarY());
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        Component upgrades = Component.translatable("gui.servus_shuttles.fluid_gantry.upgrades");
        graphics.text(font, upgrades, (imageWidth - font.width(upgrades)) / 2, 42, COLOUR_TEXT, false);
        if (menu.showsKeep()) {
            for (int tank = 0; tank < 2; tank++)
                graphics.text(font, keepLabel(tank), keepX(tank), 74,
                        menu.keepApplies(tank) ? COLOUR_TEXT : COLOUR_GREYED, false);
        }
        boolean warning = menu.stateWarns();
        // The state line wraps to the panel width minus both margins. Only the first STATE_ROWS
        // rows are drawn, at y 120 and 129, and any further wrapped text is dropped.
        List<FormattedCharSequence> rows = font.split(menu.stateLine(), imageWidth - 2 * MARGIN);
        for (int i = 0; i < Math.min(STATE_ROWS, rows.size()); i++) {
            graphics.text(font, rows.get(i), MARGIN, 120 + i * 9, warning ? COLOUR_WARN : COLOUR_TEXT, false);
        }
    }

    private boolean overKeepLabel(int tank, int mouseX, int mouseY) {
        int x = mouseX - leftPos - keepX(tank);
        int y = mouseY - topPos - 74;
        // The box runs from one pixel above the label's y to 9 below it, roughly one line of text,
        // and is 78 wide.
        return x >= 0 && x < 78 && y >= -1 && y < 9;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        ItemPicker open = openPicker();
        // With a popup open, the click goes only to that picker and never reaches super, so slots
        // underneath cannot be clicked through it.
        if (open != null) return open.mouseClicked(event, doubleClick);
        // When no popup is open, the picker buttons get the click before the slots and widgets.
        for (ItemPicker picker : pickers) if (picker.mouseClicked(event, doubleClick)) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        ItemPicker open = openPicker();
        return (open != null && open.mouseDragged(event.x(), event.y())) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        ItemPicker open = openPicker();
        return (open != null && open.mouseReleased()) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ItemPicker open = openPicker();
        return (open != null && open.mouseScrolled(scrollY)) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        ItemPicker open = openPicker();
        // Keys the open picker does not consume still reach the screen's default handling.
        if (open != null) return open.keyPressed(event) || super.keyPressed(event);
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        ItemPicker open = openPicker();
        return (open != null && open.charTyped(event)) || super.charTyped(event);
    }
}
