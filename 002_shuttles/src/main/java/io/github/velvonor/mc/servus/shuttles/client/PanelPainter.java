package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.PopupPanel;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The grey-panel quad vocabulary of the warehouse screens: stone faces,
 * bezel, slot wells, sunken wells, bars, and the pop-up frame.
 * Rect-based methods offset the rect by the given screen-space left/top.
 */
final class PanelPainter {
    private PanelPainter() {
    }

    static final int FACE = 0xFFC6C6C6;
    static final int SLOT = 0xFF8B8B8B;
    static final int DARK = 0xFF373737;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADE = 0xFF555555;
    private static final int OUTLINE = 0xFF000000;

    /** A stone GUI face with a raised bezel, on an outer black hairline. */
    static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x + 1, y, x + w - 1, y + h, OUTLINE);
        graphics.fill(x, y + 1, x + w, y + h - 1, OUTLINE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, FACE);
        graphics.fill(x + 1, y + 1, x + w - 2, y + 3, LIGHT);
        graphics.fill(x + 1, y + 1, x + 3, y + h - 2, LIGHT);
        graphics.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, SHADE);
        graphics.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, SHADE);
    }

    /** The classic slot well: light bottom-right edge, dark top-left. */
    static void inset(GuiGraphicsExtractor graphics, int left, int top, TerminalLayout.Rect rect) {
        int x = left + rect.x() - 1;
        int y = top + rect.y() - 1;
        int r = left + rect.right() + 1;
        int b = top + rect.bottom() + 1;
        graphics.fill(x, y, r, b, LIGHT);
        graphics.fill(x, y, r - 1, b - 1, DARK);
        graphics.fill(x + 1, y + 1, r - 1, b - 1, SLOT);
    }

    /** One slot well per grid cell, in {@code columns}-wide rows. */
    static void slots(GuiGraphicsExtractor graphics, int left, int top, TerminalLayout.Rect rect, int columns,
                      int count) {
        for (int i = 0; i < count; i++) {
            int x = left + rect.x() + (i % columns) * 18 - 1;
            int y = top + rect.y() + (i / columns) * 18 - 1;
            graphics.fill(x, y, x + 18, y + 18, LIGHT);
            graphics.fill(x, y, x + 17, y + 17, DARK);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT);
        }
    }

    /** The vanilla player inventory: 3x9 rows at {@code inventoryY}, hotbar at {@code hotbarY}. */
    static void playerInventory(GuiGraphicsExtractor graphics, int left, int top, int inventoryY, int hotbarY) {
        playerInventory(graphics, left, top, 8, inventoryY, hotbarY);
    }

    /** The same inventory grid at a chosen column instead of column 8. */
    static void playerInventory(GuiGraphicsExtractor graphics, int left, int top, int inventoryX, int inventoryY,
                                int hotbarY) {
        slots(graphics, left, top, new TerminalLayout.Rect(inventoryX, inventoryY, 162, 54), 9, 27);
        slots(graphics, left, top, new TerminalLayout.Rect(inventoryX, hotbarY, 162, 18), 9, 9);
    }

    /** An inverted bevel: a sunken well. */
    static void sunken(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, SLOT);
        graphics.fill(x, y, x + w, y + 1, DARK);
        graphics.fill(x, y, x + 1, y + h, DARK);
        graphics.fill(x, y + h - 1, x + w, y + h, LIGHT);
        graphics.fill(x + w - 1, y, x + w, y + h, LIGHT);
    }

    /** A level bar: {@code colour} filling its well by value/max. */
    static void bar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long value, long max, int colour,
                    int background) {
        graphics.fill(x, y, x + w, y + h, background);
        int filled = max <= 0 ? 0 : (int) Math.min(w - 2, Math.max(0, value) * (w - 2) / max);
        graphics.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, colour);
    }

    /** A bordered face, drawn by {@link PopupPanel}. */
    static void bordered(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int border, int face) {
        PopupPanel.bordered(graphics, x, y, w, h, border, face);
    }
}
