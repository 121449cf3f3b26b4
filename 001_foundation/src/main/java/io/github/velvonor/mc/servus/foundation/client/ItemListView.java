package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.ui.ListScroll;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A scrolling, read-only item list with a small heading: count + name per row, the item's
 * tooltip on hover, and the shared {@link ListScroll} scrollbar whenever the rows overflow. Callers
 * place it ({@link #setArea}), give it its rows ({@link #setRows}), forward the mouse wheel
 * ({@link #mouseScrolled}) and draw it after their own content so tooltips land on top
 * ({@link #render}); clicking stays with the owner of the GUI.
 */
public final class ItemListView {

   /**
    * Row height in pixels; the heading takes the first line and each row after it takes one more.
    */
   public static final int LINE = 9;

   private static final int ICON = 8;

   /**
    * Text starts 2px to the right of the half-scale item icon.
    */
   private static final int TEXT_X = ICON + 2;

   private static final int BAR = 2;

   private static final int TRACK = 0x4000_0000;

   private static final int THUMB = 0xFF70_7070;


   /** One row: the item and the count shown in front of its name. */
   public record Row(ItemStack stack, long count) {
   }


   private final Component heading;

   private List<Row> rows = List.of();

   private int offset;

   private int x;

   private int y;

   private int width;

   private int height;


   public ItemListView(final Component heading) {
      this.heading = heading;
   }

   /** Where the view draws: top-left corner, total width and height (heading included). */
   public void setArea(final int x, final int y, final int width, final int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // Re-clamps the offset, because a new height can change how many rows fit.
      this.offset = ListScroll.clamp(this.offset, this.rows.size(), visible());
   }

   public void setRows(final List<Row> rows) {
      // Copies the rows, so later changes to the caller's list do not show here. List.copyOf also
      // rejects a null list or null rows.
      this.rows = List.copyOf(rows);
      this.offset = ListScroll.clamp(this.offset, this.rows.size(), visible());
   }

   public void scrollToTop() {
      this.offset = 0;
   }

   private int visible() {
      // Whole rows that fit below the heading. For example, height 45 gives (45 - 9) / 9 = 4 rows.
      // Heights under two lines give 0 rather than a negative count.
      return Math.max(0, (height - LINE) / LINE);
   }

   private int listTop() {
      return y + LINE;
   }

   public void render(final GuiGraphicsExtractor g, final Font font, final int colour, final int mouseX,
         final int mouseY) {
      g.text(font, font.plainSubstrByWidth(heading.getString(), width), x, y, colour, false);
      final boolean scrolls = ListScroll.scrolls(rows.size(), visible());
      // While the scrollbar is shown, the text also gives up the bar width plus a 1px gap.
      final int textWidth = width - TEXT_X - (scrolls ? BAR + 1 : 0);
      for (int i = 0; i < visible() && offset + i < rows.size(); i++) {
         final Row row = rows.get(offset + i);
         final int rowY = listTop() + i * LINE;
         // 8x8 icon: draw the 16px item at half scale to keep the line compact
         g.pose().pushMatrix();
         g.pose().translate(x, rowY);
         g.pose().scale(0.5f, 0.5f);
         g.item(row.stack(), 0, 0);
         g.pose().popMatrix();
         final String text = row.count() + " " + row.stack().getHoverName().getString();
         g.text(font, font.plainSubstrByWidth(text, textWidth), x + TEXT_X, rowY, colour, false);
      }
      if (scrolls) {
         final int track = visible() * LINE;
         final int barX = x + width - BAR;
         final int thumbY = listTop() + ListScroll.thumbStart(offset, rows.size(), visible(), track);
         g.fill(barX, listTop(), barX + BAR, listTop() + track, TRACK);
         g.fill(barX, thumbY, barX + BAR, thumbY + ListScroll.thumbLength(rows.size(), visible(), track), THUMB);
      }
      // This is queued after the rows and the bar, so the tooltip is drawn over them.
      rowAt(mouseX, mouseY).ifPresent((row) -> g.setTooltipForNextFrame(font, row.stack(), mouseX, mouseY));
   }


   /** Scrolls one row per wheel click while hovering over the list; returns whether consumed. */
   public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollY) {
      if (!over(mouseX, mouseY) || scrollY == 0) {
         return false;
      }
      // A positive wheel value scrolls up by one row, whatever its size.
      this.offset = ListScroll.scroll(this.offset, scrollY > 0 ? -1 : 1, this.rows.size(), visible());
      return true;
   }


   public Optional<Row> rowAt(final double mouseX, final double mouseY) {
      if (!over(mouseX, mouseY) || mouseY < listTop()) {
         return Optional.empty();
      }
      final int index = offset + (int) ((mouseY - listTop()) / LINE);
      // The area can reach below the last whole row. The second check rejects the partial strip
      // there, so it never maps to a hidden row.
      return index < rows.size() && index - offset < visible() ? Optional.of(rows.get(index)) : Optional.empty();
   }


   private boolean over(final double mouseX, final double mouseY) {
      return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
   }

}
