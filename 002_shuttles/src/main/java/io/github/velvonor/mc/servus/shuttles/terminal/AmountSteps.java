package io.github.velvonor.mc.servus.shuttles.terminal;

/**
 * Pure value logic behind the craft-count field and its steppers (item or stack steps).
 */
public final class AmountSteps {

  /** The smallest allowed amount. */
  public static final int MIN = 1;
  /** The largest allowed amount. */
  public static final int MAX = 99_999;

  private AmountSteps() {}

  /** Adds an item-step, clamped to the allowed range. */
  public static int add(int amount, int by) {
    // Adds in long so a large step cannot overflow before clamping; add(99_999, Integer.MAX_VALUE)
    // gives MAX.
    return clamp(amount + (long) by);
  }

  /**
   * Advances to the next multiple of {@code stack}, so the fixed amount always represents a
   * clean stack count.
   */
  public static int plusStack(int amount, int stack) {
    // A stack size below 1 counts as 1, which also avoids dividing by zero.
    int size = Math.max(1, stack);
    // Amount 10 and stack 64 give 64, while 64 gives 128; a negative amount counts as 0.
    long next = (Math.max(0, amount) / size + 1L) * size;
    return clamp(next);
  }

  /**
   * Steps back to the previous multiple of {@code stack} that is still below {@code amount},
   * never dropping beneath {@link #MIN}.
   */
  public static int minusStack(int amount, int stack) {
    int size = Math.max(1, stack);
    // Subtracting 1 first moves an exact multiple down a whole stack: 65 gives 64, 64 gives 0,
    // which is clamped to 1.
    long previous = ((amount - 1L) / size) * size;
    return clamp(previous);
  }

  private static int clamp(long value) {
    // Keeps every result within MIN..MAX.
    return (int) Math.max(MIN, Math.min(MAX, value));
  }
}
