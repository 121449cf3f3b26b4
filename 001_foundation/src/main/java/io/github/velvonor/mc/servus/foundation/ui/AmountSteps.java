package io.github.velvonor.mc.servus.foundation.ui;

// amount counter arithmetic for menu fields: plain steps, and jumps between multiples of a stack size
public final class AmountSteps {

  public static final int MIN = 1;
  public static final int MAX = 99999;

  // step value marking a jump to the next stack multiple; its negation jumps to the previous one
  public static final int STACK = Integer.MAX_VALUE;

  private AmountSteps() {
  }

  // one step from amount: STACK and -STACK jump between multiples of the stack size,
  // any other step is added as is; the result is clamped to min..max
  public static int step(int amount, int step, int stack, int min, int max) {
    // A stack size of zero or less is treated as 1.
    int size = Math.max(1, stack);
    long next;
    if (step == STACK) {
      // Long arithmetic avoids overflow and negative amounts count as 0. With stack 16, amount 20
      // gives 32 and amount 32 gives 48.
      next = (Math.max(0L, amount) / size + 1) * size;
    } else if (step == -STACK) {
      // With stack 16, amount 32 gives 16 and amount 20 gives 16. Amount 1 gives 0, which the
      // clamp raises to min.
      next = ((long) amount - 1) / size * size;
    } else {
      next = (long) amount + step;
    }
    return (int) Math.max(min, Math.min(max, next));
  }

  // amount plus by, clamped to MIN..MAX
  public static int add(int amount, int by) {
    return clamp((long) amount + by);
  }

  // the next multiple of stack above amount
  public static int plusStack(int amount, int stack) {
    int size = Math.max(1, stack);
    long next = (Math.max(0L, amount) / size + 1) * size;
    return clamp(next);
  }

  // the previous multiple of stack below amount
  public static int minusStack(int amount, int stack) {
    int size = Math.max(1, stack);
    long previous = ((long) amount - 1) / size * size;
    return clamp(previous);
  }

  private static int clamp(long value) {
    return (int) Math.max(MIN, Math.min(MAX, value));
  }
}
