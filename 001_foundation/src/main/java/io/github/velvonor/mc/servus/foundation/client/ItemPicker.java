package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.velvonor.mc.servus.foundation.picker.PickerList;
import io.github.velvonor.mc.servus.foundation.picker.PickerStock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A button that opens a popup to pick one item out of a list.
 * <p>
 * The button shows icon + name (+ optional stock count) of the current entry; the popup has a search field and a scrolling list with
 * icon + name + stock count per entry. The search filters the entries through {@link PickerList#filter}. Hovering an entry shows its
 * tooltip.
 * <p>
 * Driven entirely by its owner: set up via {@link #setEntries}, preselect/react via {@link #setSelected} and the {@code Consumer<Entry>},
 * draw and forward the mouse and key events. The popup scrolls with the mouse wheel or by dragging the bar. Input in the search field is
 * routed to its {@link EditBox}; the list refilters on every edit. Clicking outside while open closes without selecting.
 */
public final class ItemPicker {

   /** One row in the popup; {@code id} is the item id, "" = None. */
   public record Entry(String id,
         ItemStack icon,
         Component name) {

      /** The sentinel "no item" (renders its {@code name}, typically "None"). */
      public static Entry none(final Component name) {
         // The empty id marks None. No item registry key is empty, so it never clashes with a real
         // item.
         return new Entry("", ItemStack.EMPTY, name);
      }

      public boolean isNone() {
         return "".equals(id);
      }

      /** The item behind {@link #id()}, empty for None or an id that does not parse. */
      public Optional<Identifier> itemId() {
         return isNone() ? Optional.empty() : Optional.ofNullable(Identifier.tryParse(id));
      }

      /** The stable, persistable id of a stack: its item id or "" for none. */
      public static String idOf(final ItemStack stack) {
         // This gives the same string that {@link Entry#id()} holds, so a saved value can be
         // matched against entries again.
         return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
      }

   }


   private static final int ROW = 18;

   private static final int ROWS = 7;

   /** Border + padding around the popup contents. */
   private static final int PAD = 6;

   /** Height of the {@link #title} row at the top of the popup. */
   private static final int TITLE_HEIGHT = 12;

   private static final int SEARCH_HEIGHT = 12;

   private static final int SEARCH_GAP = 4;

   private static final int LIST_WIDTH = 140;

   /** Gap between the list and the scrollbar. */
   private static final int BAR_GAP = 3;

   private static final int BAR_WIDTH = 6;

   /**
    * 6 + 140 + 3 + 6 + 6 = 161px wide.
    */
   private static final int WIDTH = PAD + LIST_WIDTH + BAR_GAP + BAR_WIDTH + PAD;

   /** Heading, search field and a full list. */
   private static final int HEIGHT = PAD + TITLE_HEIGHT + PAD + SEARCH_HEIGHT + SEARCH_GAP + ROWS * ROW;

   private static final int BUTTON_HEIGHT = 18;

   private static final int TEXT = 0xFF20_2020;

   private static final int GREY = 0xFF70_7070;

   private static final int SELECTED = 0xFF8F_C08F;

   private static final int HOVERED = 0x60FF_FFFF;

   private static final int DARK = 0xFF37_3737;

   private static final int SLOT = 0xFF8B_8B8B;

   private final Component title;

   private final Consumer<Entry> onPick;

   private final Map<String, Entry> byId = new HashMap<>();

   private List<PickerList.Item> sorted = List.of();

   private List<Entry> shown = List.of();

   /** The preselected {@code id} ("" = none). */
   private String selected = "";

   /** Item id -> available count ({@link PickerStock}); {@code null} hides the counts. */
   private Map<String, Long> stock;

   /** Appended as a coloured second line to the hover tooltip of an entry with a {@code 0} count. */
   private Component zeroHint = Component.empty();

   private int buttonX;

   private int buttonY;

   private int buttonWidth;

   private int areaLeft;

   private int areaTop;

   private int areaWidth;

   private int areaHeight;

   private boolean open;

   private int x;

   private int y;

   private int scroll;

   private boolean dragging;

   private EditBox search;


   public ItemPicker(final Component title, final Consumer<Entry> onPick) {
      this.title = title;
      this.onPick = onPick;
   }


   /** Replaces the full set of items: indexes them by {@code id} and sorts them via {@link PickerList#sorted}. */
   public void setEntries(final List<Entry> entries) {
      byId.clear();
      final List<PickerList.Item> items = new ArrayList<>();
      for (final var entry : entries) {
         // With duplicate ids the later entry wins in byId. Both still appear in the sorted list,
         // and each resolves to that later entry.
         byId.put(entry.id(), entry);
         items.add(new PickerList.Item(entry.id(), entry.name().getString()));
      }
      sorted = PickerList.sorted(items);
      refilter();
   }

   /** The preselected/current item id, drawn highlighted in the popup. */
   public void setSelected(final String id) {
      selected = id == null ? "" : id;
   }

   /** Item id -> available ({@code 0} = shown greyed out); {@code null} hides the counts. */
   public void setStock(final Map<String, Long> counts) {
      stock = counts;
   }

   /** Text added to the tooltip of an entry with a {@code 0} count. */
   public void setZeroHint(final Component hint) {
      zeroHint = hint;
   }

   /** Where {@link #renderButton} draws. */
   public void setButton(final int x, final int y, final int width) {
      buttonX = x;
      buttonY = y;
      buttonWidth = width;
   }

   /** The popup centres itself in this area. */
   public void setArea(final int left, final int top, final int width, final int height) {
      areaLeft = left;
      areaTop = top;
      areaWidth = width;
      areaHeight = height;
      // Integer centring. If the area is smaller than the popup, x or y falls before the area's
      // left or top edge.
      this.x = left + (width - WIDTH) / 2;
      this.y = top + (height - HEIGHT) / 2;
      // The search field only exists while the popup is open.
      if (search != null) {
         search.setPosition(this.x + PAD, searchY());
      }
   }


   public boolean isOpen() {
      return open;
   }

   /** Open and preselect {@code selectedId} in one go. */
   public void open(final String selectedId) {
      setSelected(selectedId);
      open();
   }

   public void open() {
      open = true;
      dragging = false;
      // A fresh field on every open, so the query starts empty each time.
      search = new EditBox(Minecraft.getInstance().font,
            this.x + PAD,
            searchY(),
            LIST_WIDTH + BAR_GAP + BAR_WIDTH,
            SEARCH_HEIGHT,
            Component.translatable("gui.servus_foundation.picker.search"));
      search.setHint(Component.translatable("gui.servus_foundation.picker.search"));
      search.setMaxLength(50);
      search.setResponder((query) -> refilter());
      search.setFocused(true);
      refilter();
      final int index = indexOf(selected);
      // Scrolls so the selected row sits mid-list: index - 3. For example, with index 10 of 20
      // entries, scroll = min(13, 7) = 7. An unknown id gives -1 and clamps to 0.
      scroll = Math.max(0, Math.min(maxScroll(), index - ROWS / 2));
   }

   public void close() {
      open = false;
      dragging = false;
      search = null;
      // With the field gone, the query is "", so shown goes back to the full sorted list.
      refilter();
   }


   private void refilter() {
      final var query = search == null ? "" : search.getValue();
      final List<Entry> entries = new ArrayList<>();
      for (final var item : PickerList.filter(sorted, query)) {
         // Maps filtered ids back to entries. Every id in sorted came from byId in setEntries.
         entries.add(byId.get(item.id()));
      }
      shown = entries;
      // Only the upper bound needs clamping here. No other path sets scroll below 0.
      scroll = Math.min(scroll, maxScroll());
   }

   private int indexOf(final String id) {
      for (var i = 0; i < shown.size(); i++) {
         if (shown.get(i).id().equals(id)) {
            return i;
         }
      }
      return -1;
   }

   /** The {@code entry}'s available count, or {@code -1} when no counts are shown ({@link #setStock}). */
   private long count(final Entry entry) {
      // None never shows a count. An id missing from the stock map counts as 0 and is greyed out.
      return stock == null || entry.isNone() ? -1 : stock.getOrDefault(entry.id(), 0L);
   }

   private Entry current() {
      final var entry = byId.get(selected);
      // Falls back to the None entry. This is null if the entries have no "" id, which is why the
      // callers check for null.
      return entry != null ? entry : byId.get("");
   }


   /** Draws the button (icon + current name + optional count + chevron); call on every frame. */
   public void renderButton(final GuiGraphicsExtractor g, final Font font, final int mouseX, final int mouseY) {
      // No hover highlight while the popup is open, since the popup covers the button.
      final var hovered = !open && overButton(mouseX, mouseY);
      final var right = buttonX + buttonWidth;
      // bordered face with a white highlight along its top edge
      PopupPanel.bordered(g, buttonX + 1, buttonY + 1, buttonWidth - 2, BUTTON_HEIGHT - 2, DARK, hovered ? 0xFFDD_DDDD : 0xFFA0_A0A0);
      g.fill(buttonX + 1, buttonY + 1, right - 1, buttonY + 2, 0xFFFF_FFFF);
      final var entry = current();
      var textX = buttonX + 4;
      if (entry != null && !entry.icon().isEmpty()) {
         g.item(entry.icon(), buttonX + 1, buttonY + 1);
         // Text starts after the 16px icon, with 2px on each side.
         textX = buttonX + 2 + 16 + 2;
      }
      // The right end keeps 8px clear for the chevron.
      var textRight = right - 2 - 8;
      if (entry != null) {
         final var count = count(entry);
         if (count >= 0) {
            final var shown = PickerStock.shortCount(count);
            // The name must end 4px before the count, which is right-aligned against the chevron
            // space.
            textRight -= font.width(shown) + 4;
            g.text(font, shown, right - 2 - 8 - font.width(shown), buttonY + 5, count == 0 ? GREY : TEXT, false);
         }
         final var name = font.plainSubstrByWidth(entry.name().getString(), textRight - textX);
         g.text(font, name, textX, buttonY + 5, count == 0 ? GREY : TEXT, false);
      }
      g.text(font, "v", right - 2 - 6, buttonY + 5, TEXT, false);
   }

   /** Draws nothing while closed; while open the popup incl. search field, list (icon + name + count) and scrollbar. */
   public void renderPopup(final GuiGraphicsExtractor g, final Font font, final int mouseX, final int mouseY, final float partialTick) {
      if (!open) {
         return;
      }
      PopupPanel.draw(g, areaLeft, areaTop, areaWidth, areaHeight, x, y, WIDTH, HEIGHT);
      g.text(font, title, x + PAD, y + PAD - 1, 0xFF40_4040, false);
      search.extractRenderState(g, mouseX, mouseY, partialTick);
      final var lx = listX();
      final var ly = listY();
      PopupPanel.bordered(g, lx, ly, LIST_WIDTH, ROWS * ROW, DARK, SLOT);
      final var hovered = indexAt(mouseX, mouseY);
      for (var row = 0; row < ROWS; row++) {
         final var index = scroll + row;
         if (index >= shown.size()) {
            break;
         }
         final var entry = shown.get(index);
         final var top = ly + row * ROW;
         if (entry.id().equals(selected)) {
            g.fill(lx, top, lx + LIST_WIDTH, top + ROW, SELECTED);
         }
         if (!entry.icon().isEmpty()) {
            g.item(entry.icon(), lx + 1, top + 1);
         }
         final var count = count(entry);
         final var colour = count == 0 ? GREY : TEXT;
         var nameRight = lx + LIST_WIDTH - 3;
         if (count >= 0) {
            final var shown = PickerStock.shortCount(count);
            nameRight -= font.width(shown) + 4;
            g.text(font, shown, lx + LIST_WIDTH - 3 - font.width(shown), top + 5, colour, false);
         }
         final var textX = lx + 20;
         g.text(font, font.plainSubstrByWidth(entry.name().getString(), nameRight - textX), textX, top + 5, colour, false);
         if (index == hovered) {
            // The hover wash is drawn last so it tints the icon and the text already drawn.
            g.fill(lx, top, lx + LIST_WIDTH, top + ROW, HOVERED); // translucent over icon, name + count
         }
      }
      final var max = maxScroll();
      if (max > 0) {
         final var bx = barX();
         g.fill(bx, ly, bx + BAR_WIDTH, ly + ROWS * ROW, DARK);
         final var knob = knobHeight();
         // The knob moves over the track minus its own height. With 20 entries: knob 44, max 13,
         // so ky = ly + 82 * scroll / 13.
         final var ky = ly + (ROWS * ROW - knob) * scroll / max;
         g.fill(bx + 1, ky + 1, bx + BAR_WIDTH - 1, ky + knob - 1, 0xFFDD_DDDD);
      }
   }

   /**
    * Draws the hover tooltip (name, plus the zero hint on an entry with a {@code 0} count) of the button or a row; returns whether one
    * was drawn, and always {@code true} while open.
    */
   public boolean renderTooltip(final GuiGraphicsExtractor g, final Font font, final int mouseX, final int mouseY) {
      final Entry hovered;
      if (open) {
         final var index = indexAt(mouseX, mouseY);
         hovered = index < 0 ? null : shown.get(index);
      } else {
         hovered = overButton(mouseX, mouseY) ? current() : null;
      }
      if (hovered == null) {
         // While open, report a tooltip anyway, so the owner does not draw tooltips for what lies
         // under the popup.
         return open; // the open popup still covers the screen below
      }
      final List<Component> lines = new ArrayList<>();
      lines.add(hovered.name());
      if (count(hovered) == 0) {
         // Copies the hint first, because withColor changes the component it is called on.
         lines.add(zeroHint.copy().withColor(0xA04000));
      }
      g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
      return true;
   }


   /** Feeds a mouse click; opens the popup from the button, picks a row while open; whether consumed. */
   public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
      final var mouseX = event.x();
      final var mouseY = event.y();
      final var button = event.button();
      if (!open) {
         if (button == 0 && overButton(mouseX, mouseY)) {
            open();
            return true;
         }
         return false;
      }
      // The search field gets the click first and keeps focus after it.
      if (search.mouseClicked(event, doubleClick)) {
         search.setFocused(true);
         return true;
      }
      final var clicked = indexAt(mouseX, mouseY);
      if (clicked >= 0) {
         final var picked = shown.get(clicked);
         // selected is set and the popup closed before the callback runs. The callback therefore
         // sees a closed picker and can reopen it or change the selection.
         selected = picked.id();
         close();
         onPick.accept(picked);
         return true;
      }
      if (clickBar(mouseX, mouseY)) {
         return true;
      }
      if (!contains(mouseX, mouseY)) {
         close();
      }
      // While open every click is consumed, so nothing below reacts. A click outside the popup
      // closes it without a pick.
      return true; // swallow clicks while open
   }

   public boolean mouseDragged(final double mouseX, final double mouseY) {
      if (!open) {
         return false;
      }
      // drag returns at once unless a bar drag was started by clickBar.
      drag(mouseY);
      return true;
   }

   public boolean mouseReleased() {
      if (!open) {
         return false;
      }
      dragging = false;
      return true;
   }

   /** The wheel scrolls the popup (not the page below) while open. */
   public boolean mouseScrolled(final double amount) {
      if (!open) {
         return false;
      }
      // signum moves exactly one row per event, whatever the wheel delta. A positive delta scrolls
      // up.
      scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(amount)));
      return true;
   }


   /** Escape closes without selecting; everything else goes to the search field. */
   public boolean keyPressed(final KeyEvent event) {
      final var keyCode = event.key();
      if (!open) {
         return false;
      }
      if (keyCode == InputConstants.KEY_ESCAPE) {
         close();
         return true;
      }
      // Every key counts as consumed while open, so the screen below never acts on typing in the
      // search.
      search.keyPressed(event);
      return true;
   }


   public boolean charTyped(final CharacterEvent event) {
      if (!open) {
         return false;
      }
      search.charTyped(event);
      return true;
   }


   private boolean overButton(final double mouseX, final double mouseY) {
      return mouseX >= buttonX && mouseX < buttonX + buttonWidth
            && mouseY >= buttonY
            && mouseY < buttonY + BUTTON_HEIGHT;
   }

   private boolean contains(final double mouseX, final double mouseY) {
      return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
   }

   /** The entries index under {@code (mouseX, mouseY)}, or {@code -1} outside the list. */
   private int indexAt(final double mouseX, final double mouseY) {
      final var lx = listX();
      final var ly = listY();
      if (!open || mouseX < lx || mouseX >= lx + LIST_WIDTH || mouseY < ly || mouseY >= ly + ROWS * ROW) {
         return -1;
      }
      // The row under the cursor, offset by the scroll. Positions past the last entry give -1.
      final var index = scroll + (int) ((mouseY - ly) / ROW);
      return index < shown.size() ? index : -1;
   }

   /** Starts a bar drag on the bar/track. */
   private boolean clickBar(final double mouseX, final double mouseY) {
      final var bx = barX();
      final var ly = listY();
      if (maxScroll() > 0 && mouseX >= bx && mouseX < bx + BAR_WIDTH && mouseY >= ly && mouseY < ly + ROWS * ROW) {
         dragging = true;
         // Applies the drag position at once, so a click on the track jumps there.
         drag(mouseY);
         return true;
      }
      return false;
   }

   private void drag(final double mouseY) {
      if (!dragging) {
         return;
      }
      final var max = maxScroll();
      final var track = ROWS * ROW - knobHeight();
      // Centres the knob on the cursor and maps that to a 0..1 fraction of the free track, then to
      // a row. With 20 entries: track 82, so a cursor 41px below the knob's half-height gives t =
      // 0.5, and scroll = round(6.5) = 7.
      final var t = track <= 0 ? 0.0 : (mouseY - listY() - knobHeight() / 2.0) / track;
      scroll = Math.max(0, Math.min(max, (int) Math.round(t * max)));
   }

   private int knobHeight() {
      // The knob size is the visible share of the list, at least 8px. With 20 entries: 126 * 126 /
      // 360 = 44. With 7 or fewer entries it fills the whole 126px track.
      return Math.max(8, (ROWS * ROW) * (ROWS * ROW) / Math.max(ROWS * ROW, shown.size() * ROW));
   }

   private int maxScroll() {
      return Math.max(0, shown.size() - ROWS);
   }


   private int listX() {
      return x + PAD;
   }

   private int listY() {
      // y + 40: heading, padding, the search field and its gap.
      return y + PAD + TITLE_HEIGHT + PAD + SEARCH_HEIGHT + SEARCH_GAP;
   }

   private int barX() {
      return listX() + LIST_WIDTH + BAR_GAP;
   }

   private int searchY() {
      // y + 18: directly below the heading row.
      return this.y + TITLE_HEIGHT + PAD;
   }

}
