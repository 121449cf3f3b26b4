package io.github.velvonor.mc.servus.foundation.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The shared look of popups: a dimmed area behind a bordered panel. */
public final class PopupPanel {

  /** Laid over the area behind an open popup. */
  private static final int DIM = 0x80000000;
  private static final int BORDER = 0xFF000000;
  private static final int FACE = 0xFFC6C6C6;
  private static final int HIGHLIGHT = 0xFFFFFFFF;
  private static final int SHADOW = 0xFF555555;

  private PopupPanel() {}

  /** A one-pixel {@code border} around a {@code face} filling the rest of the box. */
  public static void bordered(GuiGraphicsExtractor g, int x, int y, int w, int h, int border, int face) {
    g.fill(x, y, x + w, y + h, border);
    g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
  }

  /** Dims the area, then draws the panel at x, y (w by h) with a light top-left and dark bottom-right edge. */
  public static void draw(GuiGraphicsExtractor g, int areaLeft, int areaTop, int areaWidth, int areaHeight,
      int x, int y, int w, int h) {
    g.fill(areaLeft, areaTop, areaLeft + areaWidth, areaTop + areaHeight, DIM);
    bordered(g, x, y, w, h, BORDER, FACE);
    g.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
    g.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
    g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
    g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
  }
}
