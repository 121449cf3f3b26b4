package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.ui.AmountSteps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A numeric amount control: a row of plus buttons, one amount field, and a row
 * of minus buttons, stacked in that order. The host screen adds the widgets
 * and places them with {@link #place(int, int)}.
 *
 * <p>Every change of the value is reported to the change callback; the value is
 * clamped to the configured range.
 */
public final class NumberStepper {

  /** Size of each step button. */
  public static final int BUTTON_WIDTH = 24;
  public static final int BUTTON_HEIGHT = 14;

  /** Width of the amount field. */
  public static final int FIELD_WIDTH = 48;

  private static final int GAP = 1;
  private static final int ROW = 16;

  private final EditBox field;
  private final List<Button> plus = new ArrayList<>();
  private final List<Button> minus = new ArrayList<>();
  private final int[] steps;
  private final IntSupplier stack;
  private final int min;
  private final int max;
  private final IntConsumer changed;

  private int value;
  private boolean wasFocused;

  public NumberStepper(Font font, Component name, int min, int max, IntSupplier stack,
      IntConsumer changed, int... steps) {
    this.min = min;
    this.max = max;
    this.stack = stack;
    this.changed = changed;
    // The steps are copied, so later changes to the caller's array do not affect buttons or
    // labels.
    this.steps = steps.clone();
    // The value starts at min without notifying the callback.
    this.value = min;

    // Our own setValue calls echo through the responder; they parse back to the
    // current value, so they do not notify.
    field = new EditBox(font, 0, 0, FIELD_WIDTH, BUTTON_HEIGHT, name);
    // The field allows one digit more than max has, so typing past max is possible and gets
    // clamped. For example, max 64 allows 3 characters.
    field.setMaxLength(Integer.toString(max).length() + 1);
    // Only digits are accepted, so negative input cannot be typed. Empty text is still allowed.
    field.setFilter(text -> text.chars().allMatch(Character::isDigit));
    field.setValue(Integer.toString(value));
    // The responder is attached after the initial setValue, so the starting text does not reach
    // typed().
    field.setResponder(this::typed);

    for (int step : this.steps) {
      plus.add(Button.builder(Component.empty(), button -> step(step))
          .size(BUTTON_WIDTH, BUTTON_HEIGHT).build());
      minus.add(Button.builder(Component.empty(), button -> step(-step))
          .size(BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }
    relabel();
  }

  /** Every widget the stepper owns, for the screen to add, hide, and drive. */
  public List<AbstractWidget> widgets() {
    // The order is plus row, field, minus row, matching the vertical stacking.
    var all = new ArrayList<AbstractWidget>(plus);
    all.add(field);
    all.addAll(minus);
    return all;
  }

  /** The amount field. */
  public EditBox field() {
    return field;
  }

  public int width() {
    // For example, three steps give 3 * 25 - 1 = 74 pixels.
    return steps.length * (BUTTON_WIDTH + GAP) - GAP;
  }

  public static int height() {
    // This works out to 2 * 16 + 14 = 46 pixels.
    return 2 * ROW + BUTTON_HEIGHT;
  }

  /** Stack: plus row on top, field, minus row — (x, y) is the top-left corner. */
  public void place(int x, int y) {
    for (int i = 0; i < steps.length; i++) {
      int buttonX = x + i * (BUTTON_WIDTH + GAP);
      plus.get(i).setPosition(buttonX, y);
      minus.get(i).setPosition(buttonX, y + 2 * ROW);
    }
    field.setPosition(x, y + ROW);
  }

  public void setVisible(boolean visible) {
    widgets().forEach(widget -> widget.visible = visible);
  }

  public int value() {
    return value;
  }

  /** Host-driven reset. Does not notify. */
  public void setValue(int amount) {
    value = clamp(amount);
    field.setValue(Integer.toString(value));
    relabel();
  }

  /** Rewrites the field with the current value. */
  public void commit() {
    field.setValue(Integer.toString(value));
  }

  /** Call from the host's tick: commits focus loss, relabels against a grown stack. */
  public void tick() {
    boolean focused = field.isFocused();
    if (wasFocused && !focused) {
      // On focus loss the field is rewritten with the clamped value, replacing empty or
      // out-of-range text.
      commit();
    }
    wasFocused = focused;
    relabel();
  }

  /** Scroll wheel steps the amount while hovering the field; true when consumed. */
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
    if (field.visible && field.isMouseOver(mouseX, mouseY) && scrollY != 0.0) {
      // One notch steps by exactly 1 in either direction, whatever the scroll magnitude.
      step(scrollY > 0.0 ? 1 : -1);
      return true;
    }
    return false;
  }

  public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    for (AbstractWidget widget : widgets()) {
      if (widget.visible) {
        widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
      }
    }
  }

  private void step(int step) {
    set(AmountSteps.step(value, step, stack.getAsInt(), min, max));
    // The echo through the responder parses back to the value just set, so the callback is not
    // notified a second time.
    commit();
  }

  private void typed(String text) {
    // Clearing the field leaves the value unchanged until commit() rewrites the text.
    if (text.isEmpty()) {
      return;
    }
    try {
      set(clamp(Long.parseLong(text)));
    } catch (NumberFormatException tooBig) {
      set(max);   // The filter guarantees digits; only overflow lands here.
    }
  }

  private void set(int next) {
    // The callback fires only on a real change, which also makes echoes of our own setValue calls
    // silent.
    if (next != value) {
      value = next;
      changed.accept(value);
    }
  }

  private int clamp(long amount) {
    return (int) Math.max(min, Math.min(max, amount));
  }

  private void relabel() {
    // The stack is floored at 1 so the MAX_VALUE step never shows +0 or a negative number.
    int stack = Math.max(1, this.stack.getAsInt());
    for (int i = 0; i < steps.length; i++) {
      // A MAX_VALUE step is labelled with the current stack size.
      String step = steps[i] == Integer.MAX_VALUE ? Integer.toString(stack) : Integer.toString(steps[i]);
      plus.get(i).setMessage(Component.literal("+" + step));
      minus.get(i).setMessage(Component.literal("-" + step));
    }
  }
}
