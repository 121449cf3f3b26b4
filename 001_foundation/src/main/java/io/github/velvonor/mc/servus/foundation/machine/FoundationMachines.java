/*
 * Registers default stats for five foundation machines, each under the servus_foundation namespace
 * with a kind and an empty list. The synchronized flag makes repeated calls do nothing.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import java.util.List;

public final class FoundationMachines {

  private static final String NS = "servus_foundation";
  private static boolean registered;

  private FoundationMachines() {
  }

  /**
   * Registers the default stats of the foundation machines. Idempotent.
   */
  public static synchronized void registerDefaults() {
    if (registered) return;
    // Set before the add calls, so a failure part way through is not retried on later calls.
    registered = true;
    add("coal_generator", "generator", MachineStats.generator(40, 16_000, 4));
    add("burner_pump", "burner", MachineStats.burnerPump(20, 250, 4_000, 2));
    add("electric_pump", "powered", MachineStats.poweredPump(20, 20, 8_000, 500, 4_000, 2));
    add("ender_anchor", "powered", MachineStats.powered(1, 10, 20_000));
    add("electric_motor", "powered", MachineStats.powered(1, 20, 8_000));
  }

  private static void add(String path, String kind, MachineStats stats) {
    MachineDefaults.register(NS + ":" + path, kind, List.of(), stats);
  }
}
