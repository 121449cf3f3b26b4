package io.github.velvonor.mc.servus.foundation.upgrade;

import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

// upgrade slots that accept only the capacity upgrade
public class CapacityUpgradeSlots extends SingleItemUpgradeSlots {

  public CapacityUpgradeSlots(int slots, Runnable onChanged) {
    // Only the item from ServusFoundationItems.CAPACITY_UPGRADE passes isItemValid in these slots.
    super(slots, onChanged, ServusFoundationItems.CAPACITY_UPGRADE);
  }
}
