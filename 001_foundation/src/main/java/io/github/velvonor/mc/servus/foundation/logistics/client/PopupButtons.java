package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.PopupPanel;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The bordered button and small icons the popup panels share.
 *
 * <p>A hovered button is lighter, a disabled one goes grey. A label that does
 * not fit is cut to the button's width.</p>
 */
final class PopupButtons {

    /** The border. */
    static final int DARK = 0xFF373737;

    /** The label. */
    static final int TEXT = 0xFF202020;

    /** The face when the button is unavailable. */
    static final int GREY = 0xFF8A8A8A;

    private PopupButtons() {
    }

    /** Whether the cursor is over the {@code w}x{@code h} button at {@code (x, y)}. */
    static boolean over(final double mx, final double my, final int x, final int y, final int w, final int h) {
        // Half-open: the right and bottom edges are outside, so x = 10, w = 20 covers 10 to 29.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Draw a button at {@code (x, y)}.
     *
     * @param focused the cursor is over <em>this</em> button
     * @param active  the button takes input
     */
    static void button(
            final GuiGraphicsExtractor g,
            final Font font,
            final int x,
            final int y,
            final int w,
            final int h,
            final Component label,
            final boolean focused,
            final boolean active) {
        final int face = !active ? GREY
                : focused ? 0xFFDDDDDD
                : 0xFFA0A0A0;
        // The bordered face sits one pixel inside the given rectangle on each side.
        PopupPanel.bordered(g, x + 1, y + 1, w - 2, h - 2, DARK, face);
        if (active) {
            // A one-pixel highlight along the top of the face, on active buttons only.
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xffffffff);
        }

        String text = label.getString();
        // Two pixels of padding on each side of the label.
        final int room = w - 4;
        if (font.width(text) > room) {
            text = font.plainSubstrByWidth(text, room);
        }
        final int nx = x + (w - font.width(text)) / 2;
        // Centres an 8-pixel-high line: h = 20 puts the text 6 down.
        final int ny = y + (h - 8) / 2;

        g.text(font, text, nx, ny, active ? TEXT : 0xFF505050, false);
    }

    /** A pencil, its tip at the lower left. */
    static void pencil(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
        // The barrel.
        for (int i = 0; i < 7; i++) {
            // Each step moves one right and one up, drawing a two-pixel-thick diagonal from lower
            // left to upper right.
            g.fill(x + 2 + i, y + 7 - i, x + 4 + i, y + 9 - i, color);
        }
        // The tip.
        g.fill(x + 1, y + 8, x + 2, y + 10, color);
    }

    /** A trash can, lid, and handle. */
    static void trash(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
        g.fill(x + 3, y, x + 7, y + 1, color); // handle
        g.fill(x + 1, y + 1, x + 9, y + 2, color); // lid
        g.fill(x + 2, y + 3, x + 8, y + 4, color); // rim
        g.fill(x + 2, y + 3, x + 3, y + 10, color); // walls
        g.fill(x + 7, y + 3, x + 8, y + 10, color);
        g.fill(x + 2, y + 9, x + 8, y + 10, color); // base
        // Ribs.
        g.fill(x + 4, y + 5, x + 5, y + 8, color);
        // Two adjacent columns make a two-pixel-wide middle rib.
        g.fill(x + 5, y + 5, x + 6, y + 8, color);
    }

}
