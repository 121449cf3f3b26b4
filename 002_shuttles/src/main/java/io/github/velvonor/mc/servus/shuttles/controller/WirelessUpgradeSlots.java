/*
 * A single-slot upgrade inventory that accepts only the wireless upgrade item; held reports
 * whether that slot is occupied.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import net.minecraft.world.item.ItemStack;

public class WirelessUpgradeSlots extends UpgradeSlots {

    public WirelessUpgradeSlots(Runnable onChanged) {
        super(1, onChanged);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return stack.is(ServusShuttlesItems.WIRELESS_UPGRADE.get());
    }

    public boolean held() {
        return !getStackInSlot(0).isEmpty();
    }
}
