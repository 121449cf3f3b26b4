package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gantry.TankRef;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;

import net.minecraft.core.BlockPos;

/**
 * Move an amount of one fluid between two gantry tanks — the fluid twin of the item jobs.
 *
 * @param source     the gantry of the source tank
 * @param sourceTank the source tank of that gantry
 * @param target     the gantry of the target tank
 * @param targetTank the target tank of that gantry
 * @param key        the fluid and its data components
 * @param amount     mB to move
 * @param purpose    why the fluid is moved
 */
public record FluidJob(int id, BlockPos source, int sourceTank, BlockPos target, int targetTank,
                       FluidChannelNetwork.FluidKey key, int amount, Purpose purpose) implements ShuttleJob {

  /**
   * The purpose decides the gantry modes on both ends and whether the shuttle returns to the
   * source.
   */
  public enum Purpose { PUT_AWAY, RESTOCK }

  @Override
  public JobNeeds needs() {
    return JobNeeds.TANKER;
  }

  public TankRef sourceRef() {
    return new TankRef(source, sourceTank);
  }

  public TankRef targetRef() {
    return new TankRef(target, targetTank);
  }

  public GantryMode sourceMode() {
    // A restock draws from a STORAGE-mode gantry, and a put-away draws from an IMPORT one.
    return purpose == Purpose.RESTOCK ? GantryMode.STORAGE : GantryMode.IMPORT;
  }

  public GantryMode targetMode(TankRef tank) {
    // Only the job's own target tank takes EXPORT, and only when restocking. Every other tank, and
    // every put-away target, is STORAGE.
    return purpose == Purpose.RESTOCK && tank.equals(targetRef()) ? GantryMode.EXPORT : GantryMode.STORAGE;
  }

  /** True for put-aways. */
  public boolean returnsToSource() {
    return purpose == Purpose.PUT_AWAY;
  }
}
