/*
 * Tests upgrade slots. A speed slot set takes one speed upgrade per slot and refuses other items.
 * Its multiplier grows with the upgrades it holds, and takeAll empties it. Capacity and anchor
 * slot sets take only their own upgrade, one per slot.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class UpgradeSlotsTest {
    static {
        new MachineWorld();
    }

    @Test
    void speedUpgradesMultiplyOnePerSlotAndEachSlotKindTakesOnlyItsOwn() {
        int[] changes = {0};
        // Each change to the slots runs this callback, which increments changes[0].
        UpgradeSlots speed = new UpgradeSlots(2, () -> changes[0]++);
        ItemStack three = new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get(), 3);
        // A slot takes one speed upgrade out of three and returns the other 2.
        assertEquals(2, speed.insertItem(0, three, false).getCount());
        speed.insertItem(1, three, false);
        // Two slots holding one upgrade each give a multiplier of 4.0, and the callback has run
        // twice.
        assertEquals(4.0, speed.multiplier());
        assertEquals(2, changes[0]);
        for (ItemStack other : List.of(new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()),
                new ItemStack(ServusFoundationItems.HEATING_ELEMENT.get()), new ItemStack(MachineContent.ANCHOR_UPGRADE.get()))) {
            // A speed slot set returns capacity, heating and anchor items whole.
            assertEquals(1, new UpgradeSlots(1, null).insertItem(0, other, false).getCount(), other + " is no speed upgrade");
        }
        // takeAll returns the two stacks, and the empty set is back at a multiplier of 1.0.
        assertEquals(2, speed.takeAll().size());
        assertEquals(1.0, speed.multiplier());

        CapacityUpgradeSlots capacity = new CapacityUpgradeSlots(1, null);
        // The capacity slot refuses all three speed upgrades, then takes one of the two capacity
        // upgrades.
        assertEquals(3, capacity.insertItem(0, three, false).getCount());
        capacity.insertItem(0, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get(), 2), false);
        AnchorUpgradeSlots anchor = new AnchorUpgradeSlots(2, null);
        anchor.insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        assertEquals(1, capacity.count());
        assertEquals(1, anchor.count());
    }
}
