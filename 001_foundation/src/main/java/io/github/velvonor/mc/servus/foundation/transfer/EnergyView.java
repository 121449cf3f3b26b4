package io.github.velvonor.mc.servus.foundation.transfer;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.jspecify.annotations.Nullable;

/** Receive/extract calls with a simulate flag over an {@link EnergyHandler}. */
public final class EnergyView {
  private final EnergyHandler handler;

  public EnergyView(EnergyHandler handler) {
    this.handler = handler;
  }

  /** Null for a null handler, so a missing capability stays a null view. */
  public static @Nullable EnergyView of(@Nullable EnergyHandler handler) {
    return handler == null ? null : new EnergyView(handler);
  }

  public int getEnergyStored() {
    return handler.getAmountAsInt();
  }

  /** Whether any energy can be taken right now. */
  public boolean canExtract() {
    return extractEnergy(1, true) > 0;
  }

  /** Whether any energy can be given right now. */
  public boolean canReceive() {
    return receiveEnergy(1, true) > 0;
  }

  public int receiveEnergy(int amount, boolean simulate) {
    return Transfer.receiveEnergy(handler, amount, simulate);
  }

  public int extractEnergy(int amount, boolean simulate) {
    return Transfer.extractEnergy(handler, amount, simulate);
  }
}
