package io.github.velvonor.mc.servus.foundation.upgrade;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

// upgrade slots that accept only the anchor upgrade
public class AnchorUpgradeSlots extends SingleItemUpgradeSlots {

  public AnchorUpgradeSlots(int slots, Runnable onChanged) {
    // Only the item from MachineContent.ANCHOR_UPGRADE passes isItemValid here.
    super(slots, onChanged, MachineContent.ANCHOR_UPGRADE);
  }
}
