/*
 * Multiplies upgrade factors together, treating negatives as zero. An empty collection gives 1.0.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import java.util.Collection;

public final class UpgradeMath {

  private UpgradeMath() {
  }

  public static double multiplier(Collection<Double> multipliers) {
    double product = 1.0;
    for (double m : multipliers) {
      product *= Math.max(0, m);
    }
    return product;
  }
}
